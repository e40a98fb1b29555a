/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.velocity.htmlsafe;

/** Markup that a view writes as it is. */
public class HtmlFragment {
    private final Object fragment;

    public HtmlFragment(Object fragment) {
        this.fragment = fragment;
    }

    @Override
    public String toString() {
        return String.valueOf(fragment);
    }
}
