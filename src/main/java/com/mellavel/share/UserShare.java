/*
 * Links one User to a Share level with three sharing flags, and holds static mail subject
 * templates read from a server map. Equality and hashing use only the user, so two shares for the
 * same person match whatever their level or flags. removeShares relies on this when it looks
 * shares up in a file's list.
 */
package com.mellavel.share;

import java.util.Map;

/**
 * User share
 *
 */
public class UserShare extends Share {
	private static final long serialVersionUID = 7970619972864385369L;
	public static String shareSubjectFile = "";
	public static String shareSubjectFolder = "";
	public static String noteSubjectFile = "";
	public static String noteSubjectFolder = "";

	public static void setSubjects(Map<String, String> map) {
		// Each subject is replaced only when its key is present, so a partial map keeps the
		// earlier values.
		String subject = map.get("share_subject_file");
		if (subject != null) shareSubjectFile = subject;
		subject = map.get("share_subject_folder");
		if (subject != null) shareSubjectFolder = subject;
		subject = map.get("note_subject_file");
		if (subject != null) noteSubjectFile = subject;
		subject = map.get("note_subject_folder");
		if (subject != null) noteSubjectFolder = subject;
	}

	private User user;
	private boolean requireSignin;
	private boolean allowShare;
	private boolean canChange;

	public UserShare(int level, User user, boolean requireSignin, boolean allowShare, boolean canChange) {
		super(level);
		this.requireSignin = requireSignin;
        this.allowShare = allowShare;
 		this.user = user;
 		this.canChange = canChange;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public int hashCode() {
		return getUser().hashCode();
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof UserShare) {
			UserShare user = (UserShare) other;
			// Compares users by unique name, so shares with different levels or flags for the same
			// email are equal.
			result = user.getUser().equals(this.getUser());
		}
		return result;
	}

	public boolean isRequireSignin() {
		return requireSignin;
	}

	public void setRequireSignin(boolean requireSignin) {
		this.requireSignin = requireSignin;
	}

	public boolean isAllowShare() {
		return allowShare;
	}
	public boolean getCanChange() {
		return canChange;
	}

	@Override
	public boolean canEdit() {
		// Editable only when the level is not OWNER and the canChange flag is set; parseAndSetAcls
		// sets canChange to true when the ACL omits it.
		return super.canEdit() && getCanChange();
	}

	public void setAllowShare(boolean allowShare) {
		this.allowShare = allowShare;
	}
}
