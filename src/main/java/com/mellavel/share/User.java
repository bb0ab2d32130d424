/*
 * Keeps a process-wide registry of contacts and groups, each identified by a unique name: the
 * group name for groups and the email address for contacts. Email lookups search the registry and
 * can create and register a missing contact. add refuses a second entry with the same unique name,
 * and equality and hashing follow that name.
 */
package com.mellavel.share;

import com.elrador.configuration.UserSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * User model class: a contact (by email address) or a group that files can
 * be shared with.
 * 
 */
public class User implements Serializable {
	protected static I18n i18n = I18nFactory.getI18n(User.class, "com.elrador.i18n.Messages");
	private static final long serialVersionUID = 107563924444269436L;
	/**
	 * userSet holds the same unique names as users for quick duplicate checks, and add updates
	 * both together.
	 */
	protected static List<User> users = new ArrayList<User>();
	protected static Set<String> userSet = new HashSet<String>();
	protected static int lastModified = 0;

	public static boolean showImport = false;

	public static void updateContacts() {
	}

	public static List<User> getUsers() {
		return getUsers(false);
	}

	public static List<User> getUsers(boolean refresh) {
		if (refresh) {
			updateContacts();
		}
		// Returns the registry list itself, so changes made by a caller affect every later lookup.
		return users;
	}

	public static synchronized User findUserByEmail(String unique,
			boolean add) {

		// Rejects strings with no '@' or with '@' first, such as "@x.com"; these never reach the
		// registry.
		if (unique.indexOf('@') <= 0)
			return null;

		User u = null;
		for (User user : users) {
			if (!user.isGroup() && user.getEmail().equals(unique)) {
				u = user;
				break;
			}
		}
		// A new contact starts with its email as its name; parseAndSetAcls overwrites the name
		// from ACL data.
		if (u == null && add) {
			u = new User();
			u.setEmail(unique);
			u.setName(unique);
			u.setGroup(false);
		}
		// add ignores users already registered, so calling it for found users changes nothing.
		if (u != null)
			add(u);
		return u;
	}

	public static User findByUniqueName(String unique, boolean add) {
		User u = null;
		u = findUserByEmail(unique, add);
		return u;
	}

	protected static synchronized void add(User u) {
		if (u == null || userSet.contains(u.getUniqueName())) {
			return;
		}
		userSet.add(u.getUniqueName());
		users.add(u);
	}

	private boolean group;
	private String id;
	private String name;
	private String email;
	private float frequency;

	public String getUniqueName() {
		return isGroup() ? getName() : getEmail();
	}

	public String getNameAndEmail() {
		if (isGroup())
			return getName();
		// The signed-in user's own entry shows the translated "Me" followed by the address.
		String name = getEmail().equals(UserSettings.getEmail()) ? i18n.tr("Me")
				: getName();
		name = name + " <" + getEmail() + ">";
		return name;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public float getFrequency() {
		return frequency;
	}

	public void setFrequency(float frequency) {
		this.frequency = frequency;
	}

	public boolean equals(User user) {
		return getUniqueName().equals(user.getUniqueName());
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof User) {
			User user = (User) other;
			result = this.equals(user);
		}
		return result;
	}

	@Override
	public String toString() {
		if (isGroup()) {
			return getName();
		}
		return getName() + " <" + getEmail() + ">";
	}
	
	@Override
	public int hashCode() {
		String s;
		if (isGroup()) {
			s = "G" + getName();
		} else {
			s = "U" + getEmail();
		}
		return s.hashCode();
	}
}
