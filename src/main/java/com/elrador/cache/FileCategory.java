/*
 * Maps file categories to fixed int values and back; getFileType scans all categories and returns
 * null for an unmatched value such as 5.
 */
package com.elrador.cache;

public enum FileCategory {
	Music(0),
	Other(1),
	Photo(2),
	Document(3),
	Video(4);

	private final int value;
	
	FileCategory(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}

	public static FileCategory getFileType(int value) {
		for (FileCategory fileType : FileCategory.values()) {
			if (fileType.getValue() == value)
				return fileType;
		}

		return null;
	}
}
