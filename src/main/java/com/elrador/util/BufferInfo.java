/*
 * Describes a slice of a byte array, given as a start offset and a length, so the slice's size can
 * be logged and just that slice can be Base64-encoded.
 */
package com.elrador.util;

public class BufferInfo {

	private byte[] buffer;
	private long positionInBuffer;
	private long size;
	
	public BufferInfo(byte[] buffer, long positionInBuffer, long size) {
		this.buffer = buffer;
		this.positionInBuffer = positionInBuffer;
		this.size = size;
	}

	public String encodeBuffer() {
		return Base64.encodeBytes(buffer, (int) positionInBuffer, (int) size);
	}

	public boolean hasData() {
		// A null array means there is no data, even though size is stored and reported separately.
		return (buffer != null);
	}

	public byte[] getData() {
		return buffer;
	}

	public long getSize() {
		return size;
	}
}
