/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultDeleteContext;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;

import standin.HostStore;

public class PageManager {
    protected final HostStore store;

    public PageManager(HostStore store) {
        this.store = store;
    }

    public Page getPage(long id) {
        ContentEntityObject content = store.content(id);
        return content instanceof Page ? (Page) content : null;
    }

    public AbstractPage getAbstractPage(long id) {
        ContentEntityObject content = store.content(id);
        return content instanceof AbstractPage ? (AbstractPage) content : null;
    }

    public ContentEntityObject getById(long id) {
        return store.content(id);
    }

    /** Keeps the current state as an old version (a new store entry), then applies the change as the next version. */
    public <T extends ContentEntityObject> void saveNewVersion(T current, Modification<T> modification, SaveContext saveContext) {
        try {
            ContentEntityObject old = current.getClass().getDeclaredConstructor().newInstance();
            BeanUtils.copyProperties(current, old, "id");
            old.setOriginalVersionId(current.getId());
            store.addContent(old);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        modification.modify(current);
        current.setVersion(current.getVersion() + 1);
        current.setLastModificationDate(new Date());
        current.setLastModifier(AuthenticatedUserThreadLocal.get());
    }

    public <T extends ContentEntityObject> void saveNewVersion(T current, Modification<T> modification) {
        saveNewVersion(current, modification, DefaultSaveContext.DEFAULT);
    }

    public Page getPage(String spaceKey, String title) {
        return store.current(Page.class).stream().filter(p -> p.isCurrent() && same(p, spaceKey, title)).findFirst().orElse(null);
    }

    /** The blog post with this title posted on the given day. */
    public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
        return store.current(BlogPost.class).stream().filter(b -> b.isCurrent() && same(b, spaceKey, title)
                && b.getPostingCalendarDate().get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && b.getPostingCalendarDate().get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)).findFirst().orElse(null);
    }

    private static boolean same(AbstractPage page, String spaceKey, String title) {
        return Objects.equals(page.getSpaceKey(), spaceKey) && Objects.equals(page.getTitle(), title);
    }

    public List<Page> getPages(Space space, boolean currentOnly) {
        return inSpace(Page.class, space, currentOnly);
    }

    public List<BlogPost> getBlogPosts(Space space, boolean currentOnly) {
        return inSpace(BlogPost.class, space, currentOnly);
    }

    private <T extends AbstractPage> List<T> inSpace(Class<T> type, Space space, boolean currentOnly) {
        return store.current(type).stream().filter(p -> Objects.equals(p.getSpace(), space) && (p.isCurrent() || !currentOnly)
                && !ContentEntityObject.DRAFT.equals(p.getContentStatus())).collect(Collectors.toList());
    }

    /** The page's children, their children and so on. */
    public List<Page> getDescendants(Page page) {
        List<Page> descendants = new ArrayList<>();
        for (Page child : page.getChildren()) {
            descendants.add(child);
            descendants.addAll(getDescendants(child));
        }
        return descendants;
    }

    /** The version before this one (old versions are kept with their original's id), or null. */
    public ContentEntityObject getPreviousVersion(ContentEntityObject content) {
        return store.previousVersion(content);
    }

    public void moveChildrenToNewParent(Page page, Page newParent) {
        new ArrayList<>(page.getChildren()).forEach(child -> child.setParentPage(newParent));
    }

    /** Keeps the content (new content gets an id); the object itself is the stored state. */
    public void saveContentEntity(ContentEntityObject content, SaveContext saveContext) {
        store.save(content, saveContext.isUpdateLastModifier());
    }

    /** Moves the page to the trash; its children move up to its parent. */
    public void trashPage(AbstractPage page, DefaultDeleteContext deleteContext) {
        if (page instanceof Page) {
            moveChildrenToNewParent((Page) page, ((Page) page).getParent());
        }
        page.setContentStatus(ContentEntityObject.DELETED);
    }
}
