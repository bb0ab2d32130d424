/*
 * Lists the cache policies with stored int values and builds localized labels for them, indexed by
 * value.
 */
package com.elrador.cache;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public enum CachePolicy {
	NeverKeep(0),
	Automatic(1),
	AlwaysKeep(2);
	
	protected static I18n i18n = I18nFactory.getI18n(CachePolicy.class, "com.elrador.i18n.Messages");

	private final int value;

	CachePolicy(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static CachePolicy getPolicy(int value) {
		for (CachePolicy policy : CachePolicy.values()) {
			if (policy.getValue() == value)
				return policy;
		}

		return null;
	}

	public static String[] getPolicyDescriptions() {
		String[] descriptions = new String[CachePolicy.values().length];

		for (int i = 0; i < CachePolicy.values().length; i++) {
			// Looks up by value, not ordinal, so descriptions[i] labels the policy whose value is
			// i; the values 0 to 2 have no gaps, e.g. descriptions[2] is AlwaysKeep's label.
			CachePolicy policy = getPolicy(i);
			String description = "";

			switch (policy) {
			case Automatic:
				description = i18n.tr("Automatic");
				break;
			case AlwaysKeep:
				description = i18n.tr("Always keep local");
				break;
			case NeverKeep:
				description = i18n.tr("Never keep local");
				break;
			}

			descriptions[i] = description;
		}

		return descriptions;
	}
}
