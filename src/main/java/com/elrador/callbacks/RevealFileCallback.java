/*
 * Reveals a remote file, storing only its numeric id and looking the file up again with
 * RemoteFile.getById in getDescription and safeRun. getUrl writes the id as "fileID", and the Map
 * constructor reads that key back.
 */
package com.elrador.callbacks;

import com.elrador.file.RemoteFile;
import com.elrador.util.FileUtility;

import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class RevealFileCallback extends NotificationCallback {
    protected static I18n i18n = I18nFactory.getI18n(RevealFileCallback.class, "com.elrador.i18n.Messages");

    private static final long serialVersionUID = 1717842187850315783L;
    private long fileID;

    public RevealFileCallback(RemoteFile remoteFile) {
        super();
        // A null file leaves fileID at its default of 0.
        if (remoteFile != null) {
            fileID = remoteFile.getId();
        }
    }

    protected RevealFileCallback(Map<String, String> params) {
        // If "fileID" is missing, Long.parseLong gets null and throws NumberFormatException; a
        // non-numeric value throws it too.
        this(RemoteFile.getById(Long.parseLong(params.get("fileID"))));
    }

    @Override
    public boolean shouldUseUIThread() {
        // Runs on the caller's thread; execute does not queue it on the UI.
        return false;
    }

    @Override
    public String getUrl() {
        return baseUrl() + urlParameter("fileID", fileID);
    }

    @Override
    public String getDescription() {
        // Falls back to a generic description when the id no longer resolves to a file, as safeRun
        // does nothing in that case.
        RemoteFile file =  RemoteFile.getById(fileID);
        if (file == null) {
            return i18n.tr("A file was revealed.");
        }
        return i18n.tr("{0} was revealed.", file.getName());
    }

    @Override
    public void safeRun() {
        RemoteFile file = RemoteFile.getById(fileID);
        if (file != null) {
            FileUtility.reveal(file);
        }
    }

    @Override
    public NotificationCallback.CallbackType getCallbackType() {
        return NotificationCallback.CallbackType.RevealFile;
    }
}
