/* Stand-in host core (stubs/): loads the seed file (users, groups, spaces, content) into the store. */
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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
        }
        for (JsonElement element : array(seed, "spaces")) {
            JsonObject space = element.getAsJsonObject();
            store.addSpace(string(space, "key"), string(space, "name"), store.user(string(space, "creator")));
        }
        for (JsonElement element : array(seed, "pages")) {
            JsonObject json = element.getAsJsonObject();
            String type = json.has("type") ? string(json, "type") : Page.CONTENT_TYPE;
            ContentEntityObject content;
            if (Comment.CONTENT_TYPE.equals(type)) {
                Comment comment = new Comment();
                store.content(json.get("container").getAsLong()).addComment(comment);
                content = comment;
            } else {
                SpaceContentEntityObject page = BlogPost.CONTENT_TYPE.equals(type) ? new BlogPost() : new Page();
                page.setSpace(store.space(string(json, "space")));
                if (json.has("parent") && page instanceof Page) {
                    ((Page) page).setParentPage((Page) store.content(json.get("parent").getAsLong()));
                }
                content = page;
            }
            if (json.has("id")) {
                content.setId(json.get("id").getAsLong());
            }
            content.setTitle(string(json, "title"));
            content.setBodyAsString(json.has("body") ? string(json, "body") : "");
            content.setCreator(store.user(string(json, "creator")));
            store.addContent(content);
        }
    }

    private static Iterable<JsonElement> array(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonArray(name) : new com.google.gson.JsonArray();
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }
}
