/* Stand-in host core (stubs/): loads the seed file (users, groups, spaces, content) into the store. */
package standin;

import com.atlassian.audit.entity.AuditAuthor;
import com.atlassian.audit.entity.AuditEntity;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.internal.relations.dao.User2ContentRelationEntity;
import com.atlassian.confluence.like.Like;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys beyond users, groups, spaces and pages: users[].profile {field: value}; spaces[].permissions and
 * globalPermissions [{type, user | group}]; spaces[].watchers [user names]; pages[].type may also be
 * "attachment" (title = file name, in its container); pages[].labels, pages[].likes and pages[].watchers
 * [names]; pages[].status ("deleted" = in the trash); pages[].versions [{title, body, creator}], the older
 * versions, oldest first; audit [{category, action, author, timestamp (ISO instant), affected [{type,
 * name, id}], changed [{key, from, to}]}]; pluginSettings {namespace: {key: value}}. A space's first
 * top-level page is its home page, and the creators of a page's versions are its collaborators
 * (user-to-content relations).
 */
public final class Seed {
    private Seed() {
    }

    public static void load(HostStore store, Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            load(store, JsonParser.parseReader(reader).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("seed file " + file + " can't be read", e);
        }
    }

    public static void load(HostStore store, JsonObject seed) {
        for (JsonElement group : array(seed, "groups")) {
            store.addGroup(group.getAsString());
        }
        for (JsonElement element : array(seed, "users")) {
            JsonObject user = element.getAsJsonObject();
            String name = string(user, "name");
            ConfluenceUserImpl added = store.addUser(name, string(user, "fullName"), string(user, "email"), string(user, "password"));
            if (user.has("key")) {
                added.setKey(new com.atlassian.sal.api.user.UserKey(string(user, "key")));
            }
            for (JsonElement group : array(user, "groups")) {
                store.addMember(group.getAsString(), name);
            }
            if (user.has("profile")) {
                user.getAsJsonObject("profile").entrySet().forEach(e ->
                        store.userProperties.computeIfAbsent(name, n -> new ConcurrentHashMap<>()).put(e.getKey(), e.getValue().getAsString()));
            }
        }
        for (JsonElement element : array(seed, "spaces")) {
            JsonObject space = element.getAsJsonObject();
            Space added = store.addSpace(string(space, "key"), string(space, "name"), store.user(string(space, "creator")));
            for (JsonElement permission : array(space, "permissions")) {
                added.addPermission(permission(store, permission.getAsJsonObject(), added));
            }
            for (JsonElement watcher : array(space, "watchers")) {
                store.notifications.add(new Notification(store.user(watcher.getAsString()), null, added));
            }
        }
        for (JsonElement permission : array(seed, "globalPermissions")) {
            store.globalPermissions.add(permission(store, permission.getAsJsonObject(), null));
        }
        for (JsonElement element : array(seed, "pages")) {
            JsonObject json = element.getAsJsonObject();
            String type = json.has("type") ? string(json, "type") : Page.CONTENT_TYPE;
            ContentEntityObject content = create(type);
            if (content instanceof Comment) {
                store.content(json.get("container").getAsLong()).addComment((Comment) content);
            } else if (content instanceof Attachment) {
                store.content(json.get("container").getAsLong()).addAttachment((Attachment) content);
            } else {
                SpaceContentEntityObject page = (SpaceContentEntityObject) content;
                page.setSpace(store.space(string(json, "space")));
                if (json.has("parent") && page instanceof Page) {
                    ((Page) page).setParentPage((Page) store.content(json.get("parent").getAsLong()));
                } else if (page instanceof Page && page.getSpace().getHomePage() == null) {
                    page.getSpace().setHomePage((Page) page);
                }
            }
            if (json.has("id")) {
                content.setId(json.get("id").getAsLong());
            }
            content.setTitle(string(json, "title"));
            content.setBodyAsString(json.has("body") ? string(json, "body") : "");
            content.setCreator(store.user(string(json, "creator")));
            if (json.has("status")) {
                content.setContentStatus(string(json, "status"));
            }
            store.addContent(content);
            versions(store, json, type, content);
            for (JsonElement label : array(json, "labels")) {
                store.labels.computeIfAbsent(content.getId(), id -> ConcurrentHashMap.newKeySet()).add(label.getAsString());
            }
            for (JsonElement like : array(json, "likes")) {
                store.likes.add(new Like(content.getId(), like.getAsString()));
            }
            for (JsonElement watcher : array(json, "watchers")) {
                store.notifications.add(new Notification(store.user(watcher.getAsString()), content, null));
            }
        }
        for (JsonElement element : array(seed, "audit")) {
            store.audit.add(audit(store, element.getAsJsonObject()));
        }
        if (seed.has("pluginSettings")) {
            seed.getAsJsonObject("pluginSettings").entrySet().forEach(ns -> ns.getValue().getAsJsonObject().entrySet()
                    .forEach(e -> store.pluginSettings.put(ns.getKey() + "\u0000" + e.getKey(), e.getValue().getAsString())));
        }
    }

    private static ContentEntityObject create(String type) {
        switch (type) {
            case Comment.CONTENT_TYPE: return new Comment();
            case Attachment.CONTENT_TYPE: return new Attachment();
            case BlogPost.CONTENT_TYPE: return new BlogPost();
            default: return new Page();
        }
    }

    /** Keeps the older versions, oldest first, and makes the creators of all versions collaborators. */
    private static void versions(HostStore store, JsonObject json, String type, ContentEntityObject content) {
        Set<ConfluenceUser> collaborators = new LinkedHashSet<>();
        collaborators.add(content.getCreator());
        for (JsonElement element : array(json, "versions")) {
            JsonObject version = element.getAsJsonObject();
            ContentEntityObject old = create(type);
            if (old instanceof SpaceContentEntityObject) {
                ((SpaceContentEntityObject) old).setSpace(((SpaceContentEntityObject) content).getSpace());
            }
            old.setTitle(version.has("title") ? string(version, "title") : content.getTitle());
            old.setBodyAsString(version.has("body") ? string(version, "body") : "");
            old.setCreator(version.has("creator") ? store.user(string(version, "creator")) : content.getCreator());
            old.setVersion(content.getVersion());
            old.setOriginalVersionId(content.getId());
            store.addContent(old);
            collaborators.add(old.getCreator());
            content.setVersion(content.getVersion() + 1);
        }
        collaborators.stream().filter(u -> u != null && !(content instanceof Comment || content instanceof Attachment))
                .forEach(u -> store.relations.add(new User2ContentRelationEntity(u, content, "collaborator")));
    }

    private static SpacePermission permission(HostStore store, JsonObject json, Space space) {
        return json.has("user") ? SpacePermission.createUserSpacePermission(string(json, "type"), space, store.user(string(json, "user")))
                : SpacePermission.createGroupSpacePermission(string(json, "type"), space, string(json, "group"));
    }

    private static AuditEntity audit(HostStore store, JsonObject json) {
        ConfluenceUser author = store.user(string(json, "author"));
        List<AuditResource> affected = new ArrayList<>();
        for (JsonElement element : array(json, "affected")) {
            JsonObject resource = element.getAsJsonObject();
            affected.add(new AuditResource(string(resource, "name"), string(resource, "type"), string(resource, "id")));
        }
        List<ChangedValue> changed = new ArrayList<>();
        for (JsonElement element : array(json, "changed")) {
            JsonObject value = element.getAsJsonObject();
            changed.add(new ChangedValue(string(value, "key"), string(value, "from"), string(value, "to")));
        }
        String category = string(json, "category");
        return new AuditEntity((long) store.audit.size() + 1, json.has("timestamp") ? Instant.parse(string(json, "timestamp")) : Instant.now(),
                author == null ? new AuditAuthor("-1", "Anonymous", "user") : new AuditAuthor(author.getKey().getStringValue(), author.getName(), "user"),
                new AuditType("Permissions".equals(category) ? CoverageArea.PERMISSIONS : CoverageArea.USER_MANAGEMENT, CoverageLevel.BASE, category, string(json, "action")),
                affected, changed);
    }

    private static Iterable<JsonElement> array(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonArray(name) : new com.google.gson.JsonArray();
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }
}
