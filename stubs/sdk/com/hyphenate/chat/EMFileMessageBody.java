// Stand-in for Hyphenate IM's EMFileMessageBody: a file attached to a message, with its download state.
package com.hyphenate.chat;

import java.io.File;

public abstract class EMFileMessageBody extends EMMessageBody {
    public enum EMDownloadStatus {
        DOWNLOADING, SUCCESSED, FAILED, PENDING
    }

    private final String localUrl;
    private EMDownloadStatus downloadStatus = EMDownloadStatus.PENDING;

    protected EMFileMessageBody(File file) {
        localUrl = file.getAbsolutePath();
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getFileName() {
        return new File(localUrl).getName();
    }

    public EMDownloadStatus downloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(EMDownloadStatus status) {
        downloadStatus = status;
    }
}
