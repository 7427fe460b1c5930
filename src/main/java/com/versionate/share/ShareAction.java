/*
 * Each instance is one row of the ShareAction table, read and written through its getter and
 * setter pairs. getShareActions reads every row in id order, and getShareOp turns the stored
 * integer back into its enum constant. The no-argument constructor lets an instance be created
 * before its setters are called.
 */
package com.versionate.share;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;

import java.util.List;

import net.sf.zalbetec.annotations.NoColumn;

/**
 * A share change the user made on a file, stored until it has been sent to the service
 * (table ShareAction).
 */
public class ShareAction extends IdentifiableDatabaseObject {

	/**
	 * getShareOp indexes values() by the stored ordinal, so new ops must go at the end and the
	 * existing ones keep their order, or stored rows change meaning.
	 */
	public enum ShareOp {
		// stored as the ordinal
		CREATE_SHARE, DELETE_SHARE, SEND_NOTIFICATION
	}

	private long fileId;
	/**
	 * Ordinal of the ShareOp: 0 create, 1 delete, 2 send notification.
	 */
	private int shareOpInternal;
	private int level;
	private String users;
	private String subject;
	private String message;
	private boolean requireSignin;
	private boolean allowShare;
	private boolean isRetry;

	public ShareAction() {
	}

	/** The stored actions, oldest first, or null when there are none. */
	public static List<ShareAction> getShareActions() {
		List<ShareAction> actions = DBServer.getInstance().readList(ShareAction.class,
				"SELECT * FROM ShareAction ORDER BY id", "Could not get share actions");
		// An empty result also becomes null, so callers test for null and not for emptiness.
		return actions == null || actions.isEmpty() ? null : actions;
	}

	@NoColumn
	public ShareOp getShareOp() {
		// A stored value outside 0 to 2, such as 3, throws ArrayIndexOutOfBoundsException.
		return ShareOp.values()[shareOpInternal];
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public int getShareOpInternal() {
		return shareOpInternal;
	}

	public void setShareOpInternal(int shareOpInternal) {
		this.shareOpInternal = shareOpInternal;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getUsers() {
		return users;
	}

	public void setUsers(String users) {
		this.users = users;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean getRequireSignin() {
		return requireSignin;
	}

	public void setRequireSignin(boolean requireSignin) {
		this.requireSignin = requireSignin;
	}

	public boolean getAllowShare() {
		return allowShare;
	}

	public void setAllowShare(boolean allowShare) {
		this.allowShare = allowShare;
	}

	public boolean getIsRetry() {
		return isRetry;
	}

	public void setIsRetry(boolean isRetry) {
		this.isRetry = isRetry;
	}
}
