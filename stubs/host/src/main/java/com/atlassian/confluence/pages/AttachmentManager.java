/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import standin.HostStore;

public class AttachmentManager {
    private final HostStore store;

    public AttachmentManager(HostStore store) {
        this.store = store;
    }

    public Attachment getAttachment(long id) {
        ContentEntityObject content = store.content(id);
        return content instanceof Attachment ? (Attachment) content : null;
    }

    /** The content's attachments with all their old versions. */
    public List<Attachment> getAllVersionsOfAttachments(ContentEntityObject content) {
        return content.getAttachments().stream().flatMap(a -> versions(a).stream()).collect(Collectors.toList());
    }

    /** The attachment's older versions, newest first. */
    public List<Attachment> getPreviousVersions(Attachment attachment) {
        return versions(attachment).stream().filter(a -> a.getVersion() < attachment.getVersion()).collect(Collectors.toList());
    }

    private List<Attachment> versions(Attachment attachment) {
        return store.contents.values().stream().filter(c -> c instanceof Attachment && c.getLatestVersionId() == attachment.getLatestVersionId())
                .map(Attachment.class::cast).sorted(Comparator.comparingInt(Attachment::getVersion).reversed()).collect(Collectors.toList());
    }
}
