/*
 * Sends pending share actions to the server. For a file that is still known and already on the
 * server, it creates a share, removes one, or sends a message with a comment, then deletes the
 * action. Actions whose file id no longer resolves are deleted without a server call. Actions
 * whose file is not yet on the server stay queued for a later run. A server call that throws ends
 * the loop before that action is deleted, leaving it and later actions queued, and skips
 * runComplete.
 */
package com.elrador.sync;

import com.mellavel.share.ShareAction;
import com.elrador.file.RemoteFile;
import com.elrador.notification.NotificationManager;
import com.elrador.notification.NotificationType;
import com.elrador.remote.ServerAPI;

import java.util.List;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Task to upload pending share actions
 */
public class SyncUploadShareTask extends SyncTask 
{
	/**
	 * tr looks up text in the com.elrador.i18n.Messages bundle and fills {0} with the file name.
	 */
	protected  static I18n i18n = I18nFactory.getI18n(SyncUploadShareTask.class, "com.elrador.i18n.Messages");
	
	public TaskType getType()
	{
		return TaskType.UPLOAD_SHARE;
	}

	public void runTask() throws Exception
	{
		List<ShareAction> shareActions = ShareAction.getShareActions();
		// A null list means nothing is pending, and the pass still counts as complete.
		if (shareActions != null)
		{
			ServerAPI serverApi = ServerAPI.getInstance();
			for (ShareAction action : shareActions)
			{
				RemoteFile owner = RemoteFile.getById(action.getFileId());
				if (owner != null)
				{
					if (owner.isOnServer())
					{
						// An operation that matches no case sends nothing, yet the action is still
						// deleted below.
						switch (action.getShareOp())
						{
						case CREATE_SHARE:
							log.info(String.format("Creating share for: %s , adding users: %s at level %d ", owner.getRemotePath(), action.getUsers(), action.getLevel()));
							serverApi.createUserShare(owner, action.getUsers(), action.getLevel(), action.getRequireSignin(), 
									action.getAllowShare(), action.getSubject(), action.getMessage());
							break;
						case DELETE_SHARE:
							log.info(String.format("Removing share for %s, removing users %s", owner.getRemotePath(), action.getUsers()));
							serverApi.removeUserShare(owner, action.getUsers());
							NotificationManager.notifyUser(i18n.tr("Shares removed"), 
									i18n.tr("Successfully removed shares for {0}",  owner.getName())); 
							break;
						case SEND_NOTIFICATION:
							log.info(String.format("Sending comment for %s", owner.getRemotePath()));
							serverApi.sendNotificationAndComment(owner, action.getSubject(), action.getMessage(), action.getUsers());
							// notify user we successfully sent the message
							NotificationManager.infoDialogOrNotify(NotificationType.Notification, i18n.tr("Message sent"), 
								i18n.tr("Successfully sent your message for {0}",  owner.getName()), action.getIsRetry());
							break;
						}
						// all was good
						action.delete();
					}
				}
				else
				{
					// no longer exists
					action.delete();
				}
			}
		}
		runComplete();
	}
}
