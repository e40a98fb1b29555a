/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.core;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.ContentPermissionSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A piece of content: its current body and title, its version and its comments and attachments. */
public abstract class ContentEntityObject extends ConfluenceEntityObject implements Searchable {
    public static final String CURRENT = "current";
    public static final String DELETED = "deleted";
    public static final String DRAFT = "draft";

    private String title;
    private String bodyAsString = "";
    private int version = 1;
    private String contentStatus = CURRENT;
    /** for an old version, the id of the content it is a version of */
    private Long originalVersionId;
    private final List<Comment> comments = new ArrayList<>();
    private final List<Attachment> attachments = new ArrayList<>();
    /** View and Edit restrictions by type (kept by ContentPermissionManager) */
    final Map<String, ContentPermissionSet> contentPermissionSets = new HashMap<>();

    public abstract String getType();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return getTitle();
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getContentStatus() {
        return contentStatus;
    }

    public void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus;
    }

    public boolean isCurrent() {
        return CURRENT.equals(contentStatus) && originalVersionId == null;
    }

    public boolean isDeleted() {
        return DELETED.equals(contentStatus);
    }

    public Long getOriginalVersionId() {
        return originalVersionId;
    }

    public void setOriginalVersionId(Long originalVersionId) {
        this.originalVersionId = originalVersionId;
    }

    public boolean isLatestVersion() {
        return originalVersionId == null;
    }

    public long getLatestVersionId() {
        return originalVersionId == null ? getId() : originalVersionId;
    }

    public String getIdAsString() {
        return String.valueOf(getId());
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void addComment(Comment comment) {
        comments.add(comment);
        comment.setContainer(this);
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
        attachment.setContainer(this);
    }

    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getLatestVersionId();
    }

    public ContentPermissionSet getContentPermissionSet(String type) {
        return contentPermissionSets.get(type);
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentEntityObject && getClass() == o.getClass() && ((ContentEntityObject) o).getId() == getId();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getId());
    }

    @Override
    public String toString() {
        return getType() + ":" + getId() + ":" + getTitle();
    }
}
