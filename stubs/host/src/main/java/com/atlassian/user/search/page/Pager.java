/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.user.search.page;

import java.util.Iterator;
import java.util.List;

/** Pages of a result list; iterating it goes over every item. */
public class Pager<T> implements Iterable<T> {
    private static final int PAGE_SIZE = 100;
    private final List<T> items;
    private int start;

    public Pager(List<T> items) {
        this.items = items;
    }

    public boolean onLastPage() {
        return start + PAGE_SIZE >= items.size();
    }

    public List<T> getCurrentPage() {
        return items.subList(Math.min(start, items.size()), Math.min(start + PAGE_SIZE, items.size()));
    }

    public void nextPage() {
        start += PAGE_SIZE;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
