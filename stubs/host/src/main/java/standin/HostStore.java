/* Stand-in host core (stubs/): the in-memory store behind the host API stand-ins. */
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.sal.api.user.UserKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/** Users, groups and the other data the host keeps; every stand-in manager reads and writes here. */
public class HostStore {
    /** Members of this group are Confluence (system) administrators. */
    public static final String ADMIN_GROUP = "confluence-administrators";

    public final Map<String, ConfluenceUserImpl> users = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    public final Set<String> deactivated = ConcurrentHashMap.newKeySet();
    /** group name to the names of its members */
    public final Map<String, Set<String>> groups = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<Object> audit = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Object> bandana = new ConcurrentHashMap<>();
    public final Map<String, Object> pluginSettings = new ConcurrentHashMap<>();
    public final Map<String, Space> spaces = Collections.synchronizedMap(new LinkedHashMap<>());
    /** every piece of content by id, old versions included */
    public final Map<Long, ContentEntityObject> contents = new ConcurrentSkipListMap<>();
    /** content id to its label names */
    public final Map<Long, Set<String>> labels = new ConcurrentHashMap<>();
    /** likes, watches (notifications), user-to-content relations, global permissions, sent mails: host objects */
    public final List<Object> likes = Collections.synchronizedList(new ArrayList<>());
    public final List<Object> notifications = Collections.synchronizedList(new ArrayList<>());
    public final List<Object> relations = Collections.synchronizedList(new ArrayList<>());
    public final List<Object> globalPermissions = Collections.synchronizedList(new ArrayList<>());
    public final List<Object> mails = Collections.synchronizedList(new ArrayList<>());
    /** user name to the user's profile properties */
    public final Map<String, Map<String, String>> userProperties = new ConcurrentHashMap<>();
    /** "content id:key" to the content's string properties */
    public final Map<String, String> contentProperties = new ConcurrentHashMap<>();
    /** complete keys of the plug-in's modules that are disabled */
    public final Set<String> disabledModules = ConcurrentHashMap.newKeySet();
    private final AtomicLong ids = new AtomicLong(100000);

    public long nextId() {
        return ids.incrementAndGet();
    }

    /** Gives the content an id (unless it has one) and the current time, then keeps it. */
    public <T extends ContentEntityObject> T addContent(T content) {
        if (content.getId() == 0) {
            content.setId(nextId());
        } else {
            ids.accumulateAndGet(content.getId(), Math::max);
        }
        Date now = new Date();
        if (content.getCreationDate() == null) {
            content.setCreationDate(now);
        }
        if (content.getLastModificationDate() == null) {
            content.setLastModificationDate(content.getCreationDate());
        }
        if (content.getLastModifier() == null) {
            content.setLastModifier(content.getCreator());
        }
        contents.put(content.getId(), content);
        return content;
    }

    public ContentEntityObject content(long id) {
        return contents.get(id);
    }

    /** Keeps the content; where the save says so, the signed-in user becomes its last modifier. */
    public void save(ContentEntityObject content, boolean updateLastModifier) {
        if (updateLastModifier) {
            content.setLastModifier(AuthenticatedUserThreadLocal.get());
            content.setLastModificationDate(new Date());
        }
        addContent(content);
    }

    /** The version before this one (old versions are kept with their original's id), or null. */
    public ContentEntityObject previousVersion(ContentEntityObject content) {
        return contents.values().stream().filter(c -> c.getLatestVersionId() == content.getLatestVersionId() && c.getVersion() < content.getVersion()
                && !ContentEntityObject.DRAFT.equals(c.getContentStatus())).max(Comparator.comparingInt(ContentEntityObject::getVersion)).orElse(null);
    }

    /** The current (latest, not an old version) content of the given class. */
    public <T extends ContentEntityObject> List<T> current(Class<T> type) {
        return contents.values().stream().filter(type::isInstance).map(type::cast)
                .filter(ContentEntityObject::isLatestVersion).collect(Collectors.toList());
    }

    public Space addSpace(String key, String name, ConfluenceUser creator) {
        Space space = new Space(key);
        space.setId(nextId());
        space.setName(name);
        space.setCreator(creator);
        space.setLastModifier(creator);
        space.setCreationDate(new Date());
        space.setLastModificationDate(space.getCreationDate());
        SpaceDescription description = new SpaceDescription();
        description.setTitle(name);
        description.setCreator(creator);
        space.setDescription(addContent(description));
        spaces.put(key, space);
        return space;
    }

    public Space space(String key) {
        return key == null ? null : spaces.get(key);
    }

    public ConfluenceUserImpl addUser(String name, String fullName, String email, String password) {
        ConfluenceUserImpl user = new ConfluenceUserImpl(name, fullName, email);
        users.put(name.toLowerCase(), user);
        if (password != null) {
            passwords.put(name.toLowerCase(), password);
        }
        return user;
    }

    public ConfluenceUserImpl user(String name) {
        return name == null ? null : users.get(name.toLowerCase());
    }

    public ConfluenceUserImpl user(UserKey key) {
        if (key == null) {
            return null;
        }
        synchronized (users) {
            return users.values().stream().filter(u -> key.equals(u.getKey())).findFirst().orElse(null);
        }
    }

    public List<ConfluenceUser> allUsers() {
        synchronized (users) {
            return new ArrayList<>(users.values());
        }
    }

    public void addGroup(String group) {
        groups.computeIfAbsent(group, g -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    public void addMember(String group, String userName) {
        addGroup(group);
        groups.get(group).add(userName.toLowerCase());
    }

    public boolean isMember(String group, String userName) {
        Set<String> members = group == null ? null : groups.get(group);
        return members != null && userName != null && members.contains(userName.toLowerCase());
    }

    public List<String> groupsOf(String userName) {
        synchronized (groups) {
            return groups.keySet().stream().filter(g -> isMember(g, userName)).collect(Collectors.toList());
        }
    }

    public boolean isAdmin(String userName) {
        return isMember(ADMIN_GROUP, userName);
    }

    /** The user whose name and password match, or null. */
    public ConfluenceUserImpl authenticate(String name, String password) {
        if (name == null || password == null || deactivated.contains(name.toLowerCase())) {
            return null;
        }
        return password.equals(passwords.get(name.toLowerCase())) ? user(name) : null;
    }
}
