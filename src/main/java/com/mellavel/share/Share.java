/*
 * Models access to a remote file as a list of shares, each carrying a Level, and turns server ACL
 * maps into PublicShare and UserShare objects. parseAndSetAcls builds that list from server data
 * and also records the current user's own permissions on the RemoteFile. createUserShares and
 * removeShares edit the file's explicit share list in memory and save a ShareAction describing the
 * change. They then save the file, adjust the shared-folder quota and force a share upload through
 * SyncManager. The static helpers pick out the public share, the user shares, or the levels a
 * sharer may offer.
 */
package com.mellavel.share;

import com.elrador.configuration.UserSettings;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.notification.NotificationManager;
import com.elrador.notification.NotificationType;
import com.elrador.remote.ConnectionHandler;
import com.elrador.sync.SyncManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Base Share class <br>
 * Represent the common data members of a public share and user share. So,
 * a user share (to a user/an email) doesn't have a url member
 *
 */
public abstract class Share implements Serializable {
	/**
	 * <P>
	 * The access level of user shares/public shares. HIDE (-1) marks a share
	 * that is being removed.
	 * </P>
	 */
	public enum Level {
		/**
		 * Numbers run from -1 to 3 and are matched against the ACL level field. HIDE has empty
		 * labels, and none of the getAvailableLevels lists include it.
		 */
		HIDE("", "", -1), READ(i18n.tr("View Only"),
				i18n.tr("View online, no download"), 0), DOWNLOAD(i18n
				.tr("Download"), i18n.tr("View and download"), 1), WRITE(i18n
				.tr("Edit"), i18n.tr("View and edit"), 2), OWNER(i18n
				.tr("Owner"), i18n.tr("Owner"), 3);

		/**
		 * Returns the <code>Level</code> for an integer.
		 * 
		 * @param level
		 *            The ord
		 */
		public static Level get(int level) {
			// Linear scan by number, so get(2) returns WRITE. Any number outside -1..3, such as 7,
			// falls through to DOWNLOAD instead of failing.
			Level[] levels = Level.values();
			for (Level l : levels) {
				if (l.getNumber() == level)
					return l;
			}
			return DOWNLOAD; // Return a reasonable default level, if it is not
								// found
		}

		private int levelNumber;
		private String name;
		private String description;

		private Level(String name, String description, int i) {
			levelNumber = i;
			this.name = name;
			this.description = description;
		}

		/**
		 * Returns the ord
		 * 
		 * @return The number
		 */
		public int getNumber() {
			return levelNumber;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}
	}

	protected static I18n i18n = I18nFactory.getI18n(Share.class, "com.elrador.i18n.Messages");
	private static final long serialVersionUID = 7213160872709716613L;
	private Level level;

	public Share(int levelNumber) {
		// Unknown numbers become DOWNLOAD through Level.get, so a share built from a number always
		// has a non-null level.
		level = Level.get(levelNumber);
	}

	public Share(Level level) {
		this.level = level;
	}

	public boolean hide() {
		// HIDE marks a share queued for removal; removeShares sets it on shares it cannot remove
		// from the list directly.
		return level == Level.HIDE;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public boolean canEdit() {
		// True for every level except OWNER; UserShare narrows this further with its canChange
		// flag.
		return level != Level.OWNER;
	}

	public static String getDescriptionByNumber(int levelNumber) {
		for (Level level : Level.values()) {
			if (level.getNumber() == levelNumber) {
				return level.getDescription();
			}
		}
		// Unlike Level.get there is no fallback here: an unknown number yields null.
		return null;
	}

	/**
	 * The File argument is not consulted, so a local file always offers DOWNLOAD and WRITE.
	 */
	public static List<Level> getAvailableLevels(File file) {
		List<Level> levels = getBasicList();
		levels.add(Level.WRITE);
		return levels;
	}

	public static List<Level> getBasicList() {
		// Returns a new mutable list on each call, so callers can append WRITE without touching
		// shared state.
		List<Level> levels = new ArrayList<Level>();
		levels.add(Level.DOWNLOAD);
		return levels;
	}

	public static List<Level> getAvailableLevels(RemoteFile file) {
		List<Level> levels = getBasicList();
		// WRITE is offered only when the current user may write the remote file, a flag
		// parseAndSetAcls sets from that user's own ACL.
		if (file.getIsWritable())
			levels.add(Level.WRITE);
		return levels;
	}

	public static PublicShare getPublicShare(List<Share> shares) {
		// Returns the first PublicShare in list order, or null for a null list or one without any.
		if (shares == null) {
			return null;
		}
		for (Share share : shares) {
			if (share instanceof PublicShare) {
				return (PublicShare) share;
			}
		}
		return null;
	}

	public static List<UserShare> getUserShares(List<Share> shares) {
		// A null input gives null, while a list without user shares gives an empty list, so
		// callers must handle both.
		if (shares == null) {
			return null;
		}
		List<UserShare> userShares = new ArrayList<UserShare>();
		for (Share share : shares) {
			if (share instanceof UserShare) {
				userShares.add((UserShare) share);
			}
		}
		return userShares;
	}

	/**
	 * Converts the share acls from the server into public/user shares. This
	 * should be the only module using the share acl map directly.
	 * 
	 * @param remoteFile
	 * @param acls
	 */
	@SuppressWarnings("unchecked")
	public static List<Share> parseAndSetAcls(RemoteFile remoteFile,
			List<Map<String, Object>> acls) {
		// Never null: a null acls list yields an empty result.
		List<Share> parsedAcls = new ArrayList<Share>();
		if (acls != null) {
			for (Map<String, Object> acl : acls) {
				// The level arrives as a Long, and a missing one defaults to 1, which Level.get
				// maps to DOWNLOAD.
				Long level = (Long) acl.get("level");
				if (level == null) {
					level = 1L; // default when the acl has no level
				}
				Share share;
				if (acl.get("url") != null) {
					// Any ACL with a url becomes the public share at level 0 (READ); its own level
					// field is ignored.
					share = new PublicShare(0, (String) acl.get("url"),
							(String) acl.get("embed"),
							(String) acl.get("photo_url"));
				} else {
					String name = (String) acl.get("name");
					String email = (String) acl.get("email");
					// Looks up or registers the contact by email. findUserByEmail returns null
					// when the address has no '@' after its first character, and such ACLs are
					// dropped.
					User user = User.findUserByEmail(email, true);
					if (user == null) {
						continue;
					}
					// missing fields default to true
					boolean requireSignin = acl.get("require_signin") == null ? true
							: (Boolean) acl.get("require_signin");
					boolean allowShare = acl.get("allow_share") == null ? true
							: (Boolean) acl.get("allow_share");
					boolean canChange = acl.get("can_change") == null ? true
							: (Boolean) acl.get("can_change");
					if (email.equals(UserSettings.getEmail())) {
						// The acl is for the current user: record their
						// permissions on this file
						remoteFile.setIsMovable(true);
						// Levels 2 (WRITE) and 3 (OWNER) make the file writable; for example,
						// level 1 leaves it read-only while still marking it movable.
						remoteFile.setIsWritable(level >= 2);
						remoteFile.setCanShare(allowShare);
						remoteFile.setPermChanged(true);
					}
					user.setName(name);
					share = new UserShare(level.intValue(), user,
							requireSignin, allowShare, canChange);
				}
				parsedAcls.add(share);
			}
		}
		return parsedAcls;
	}

	public static void createUserShares(RemoteFile file, String recipients,
			int level, boolean requireSignin, boolean allowShare, String subject,
			String message) {
		// Whether the file had no shares before this call decides both the quota check here and
		// the quota increment after saving, so it is read before any share is added.
		boolean emptyShares = file.getShares().isEmpty();
		// A folder that becomes shared for the first time needs quota room; when there is none the
		// method returns before anything is saved.
		if (file.getIsDir() && emptyShares && !Quota.canAddSharedFolder()) {
			// we failed to add this shared folder, we are in over quota
			return;
		}
		boolean offline = ConnectionHandler.isOffline();
		// The action is saved before the local list changes and records the request together with
		// whether the client was offline at the time.
		ShareAction shareCreate = new ShareAction(
				ShareAction.SHARE_OP.CREATE_SHARE, file.getId(), level,
				subject, message, recipients, requireSignin, allowShare, offline);
		shareCreate.save();
		String[] shares = recipients.split("[\\s,\\;]+");
		boolean updateShares = false;
		User sharee = null;
		HashSet<String> createdShares = new HashSet<String>();
		List<Share> explicitShares = file.getExplicitShares();
		List<UserShare> currentShares = getUserShares(explicitShares);
		for (String recipient : shares) {
			recipient = recipient.trim();
			sharee = User.findByUniqueName(recipient, true);
			boolean isExisting = false;
			if (currentShares != null) {
				for (UserShare existingSharee : currentShares) {
					// User equality compares unique names, so an existing share for the recipient
					// is updated in place with the new flags and level instead of being
					// duplicated.
					if (existingSharee.getUser().equals(sharee)) {
						createdShares.add(recipient);
						isExisting = true;
						existingSharee.setAllowShare(allowShare);
						existingSharee.setRequireSignin(requireSignin);
						existingSharee.setLevel(Level.get(level));
						break;
					}
				}
			}
			// Only new recipients set updateShares, which later decides whether a notification is
			// shown. New shares start with canChange true.
			if (!isExisting) {
				updateShares = true;
				UserShare share = new UserShare(level, sharee, requireSignin,
						allowShare, true);
				// Adds under the same lock that removeShares takes on the file's explicit share
				// list.
				synchronized (explicitShares) {
					explicitShares.add(share);
				}
			}
		}
		file.setShares(explicitShares);
		file.save();
		// Counts the folder as shared only after saving and only when it had no shares beforehand.
		if (file.getIsDir() && emptyShares) {
			Quota.addSharedFolder();
		}
		if (file != null && updateShares) {
			if (offline) {
				NotificationManager
						.infoDialogOrNotify(
								NotificationType.NewShare,
								i18n.tr("Files will be shared"),
								i18n.tr(
										"{0} will be shared the next time you connect to the internet",
										file.getName()));
			} else {
				String summary = null;
				// The count is the number of recipient tokens, including ones that already had a
				// share; with one token the summary names that recipient's email.
				if (shares.length > 1) {
					summary = i18n.tr("Successfully shared {0} with {1} recipients", file.getName(), shares.length);
				} else {
					summary = i18n.tr("Successfully shared {0} with {1}", file.getName(), sharee.getEmail());
				}
				NotificationManager.infoDialogOrNotify(
						NotificationType.NewShare,
						i18n.tr("Files shared"), summary, shareCreate.getIsRetry());
			}
		}
		// Runs on every path that gets past the quota check, even when only existing shares were
		// updated.
		SyncManager.getInstance().forceShareUpload();
	}

	public static void removeShares(RemoteFile file, List<UserShare> shares) {
		StringBuffer sb = new StringBuffer();
		String prepend = "";
		for (UserShare uShare : shares) {
			sb.append(prepend);
			sb.append(uShare.getUser().getUniqueName());
			prepend = ",";
		}
		boolean offline = ConnectionHandler.isOffline();
		new ShareAction(ShareAction.SHARE_OP.DELETE_SHARE, file.getId(),
				sb.toString(), offline).save();
		List<Share> currentShares = file.getExplicitShares();
		synchronized (currentShares) {
			for (UserShare uShare : shares) {
        // contains and remove match by user through UserShare.equals. A share absent from the
        // explicit list is instead added with level HIDE, marking it for removal.
        if (currentShares.contains(uShare)) {
          currentShares.remove(uShare);
        } else {
          uShare.setLevel(Level.HIDE);
          currentShares.add(uShare);
        }
      }
    }
		if (offline) {
			NotificationManager
					.notifyUser(
							i18n.tr("Shares will be removed"),
							i18n.tr(
									"The users you specified will have their shares removed from {0} the next time you connect to the internet",
									file.getName()));
		}
		if (file != null) {
			file.setShares(currentShares);
			file.save();
		}
		// Releases the shared-folder quota only once the folder has no shares left. HIDE entries
		// added above still count as shares here.
		if (file.getIsDir() && file.getShares().isEmpty()) {
			Quota.removeSharedFolder();
		}
		SyncManager.getInstance().forceShareUpload();
	}
}
