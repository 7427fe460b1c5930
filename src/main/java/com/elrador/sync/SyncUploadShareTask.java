/*
 * Works through the stored queue of share actions and applies each one to the server. Each
 * action's file is looked up; an action whose file no longer exists is dropped. An action whose
 * file has no remote id yet is left for a later run. Otherwise the action creates a share, removes
 * one, or sends a notification, then tells the user and deletes the action. An exception from any
 * server call leaves runTask before runComplete(), so SyncTask backs off and the remaining actions
 * stay queued.
 */
package com.elrador.sync;

import com.versionate.share.ShareAction;
import com.elrador.file.RemoteFile;
import com.elrador.notification.NotificationManager;
import com.elrador.notification.NotificationType;
import com.elrador.remote.ServerAPI;

import java.util.List;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SyncUploadShareTask extends SyncTask {

	protected static I18n i18n = I18nFactory.getI18n(SyncUploadShareTask.class, "com.elrador.i18n.Messages");

	@Override
	public TaskType getType() {
		return TaskType.UPLOAD_SHARE;
	}

	@Override
	public void runTask() throws Exception {

		List<ShareAction> shareActions = ShareAction.getShareActions();

		if (shareActions != null) {
			ServerAPI api = ServerAPI.getInstance();
			RemoteFile file;

			for (ShareAction sa : shareActions) {
				file = RemoteFile.getById(sa.getFileId());

				if (file != null) {

					// Skipped without delete, so the action is retried once the file has a remote
					// id.
					if (!file.hasRemoteId())
						continue;

					switch (sa.getShareOp()) {
					case CREATE_SHARE:
						log.info(String.format("Creating share for: %s , adding users: %s at level %d ", file
								.getRemotePath(), sa.getUsers(), sa.getLevel()));
						api.createUserShare(file, sa.getUsers(), sa.getLevel(), sa.getRequireSignin(), sa
								.getAllowShare(), sa.getSubject(), sa.getMessage());
						break;
					case DELETE_SHARE:
						log.info(String.format("Removing share for %s, removing users %s", file.getRemotePath(), sa
								.getUsers()));
						api.removeUserShare(file, sa.getUsers());
						NotificationManager.notifyUser(i18n.tr("Shares removed"), i18n.tr(
								"Successfully removed shares for {0}", file.getName()));
						break;
					case SEND_NOTIFICATION:
						log.info(String.format("Sending comment for %s", file.getRemotePath()));
						api.sendNotificationAndComment(file, sa.getSubject(), sa.getMessage(), sa.getUsers());
						NotificationManager.infoDialogOrNotify(NotificationType.Notification, i18n.tr("Message sent"), i18n
								.tr("Successfully sent your message for {0}", file.getName()), sa.getIsRetry());
						break;
					}

					// Reached only after the server call returned, so a failed operation keeps its
					// action.
					sa.delete();
				} else
					sa.delete(); // Delete actions on removed files.
			}
		}

		// Runs only when no action threw, which clears the backoff count.
		runComplete();
	}

}
