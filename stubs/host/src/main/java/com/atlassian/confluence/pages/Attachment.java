/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Attachment extends ContentEntityObject {
    public static final String CONTENT_TYPE = "attachment";

    private ContentEntityObject container;
    private String mediaType = "application/octet-stream";
    private long fileSize;

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public String getFileName() {
        return getTitle();
    }

    public void setFileName(String fileName) {
        setTitle(fileName);
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
