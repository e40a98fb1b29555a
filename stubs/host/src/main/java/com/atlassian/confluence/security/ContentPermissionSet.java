/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.user.UserKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** The restrictions of one type (View or Edit) on a piece of content. */
public class ContentPermissionSet implements Iterable<ContentPermission> {
    private final String type;
    private final ContentEntityObject owningContent;
    private final List<ContentPermission> permissions = new ArrayList<>();

    public ContentPermissionSet(String type, ContentEntityObject owningContent) {
        this.type = type;
        this.owningContent = owningContent;
    }

    public String getType() {
        return type;
    }

    public ContentEntityObject getOwningContent() {
        return owningContent;
    }

    public void addContentPermission(ContentPermission permission) {
        permissions.add(permission);
        permission.setOwningSet(this);
    }

    public void removeContentPermission(ContentPermission permission) {
        permissions.remove(permission);
        permission.setOwningSet(null);
    }

    public boolean isEmpty() {
        return permissions.isEmpty();
    }

    public List<UserKey> getUserKeys() {
        return permissions.stream().map(ContentPermission::getUserSubject).filter(Objects::nonNull).map(u -> u.getKey()).collect(Collectors.toList());
    }

    public Collection<ContentPermission> getAllExcept(Collection<ContentPermission> except) {
        return permissions.stream().filter(p -> !except.contains(p)).collect(Collectors.toList());
    }

    public Iterator<ContentPermission> iterator() {
        return new ArrayList<>(permissions).iterator();
    }
}
