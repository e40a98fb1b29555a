/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchSort;

import java.util.Comparator;

public class ModifiedSort implements SearchSort {
    private final Order order;

    public ModifiedSort(Order order) {
        this.order = order;
    }

    public Comparator<Object> comparator() {
        Comparator<Object> ascending = Comparator.comparing(item -> ((ContentEntityObject) item).getLastModificationDate(),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        return order == Order.DESCENDING ? ascending.reversed() : ascending;
    }
}
