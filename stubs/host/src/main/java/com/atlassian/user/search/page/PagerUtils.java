/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.user.search.page;

import java.util.ArrayList;
import java.util.List;

public final class PagerUtils {
    private PagerUtils() {
    }

    /** Every item of the pager. */
    public static <T> List<T> toList(Pager<T> pager) {
        List<T> list = new ArrayList<>();
        pager.forEach(list::add);
        return list;
    }
}
