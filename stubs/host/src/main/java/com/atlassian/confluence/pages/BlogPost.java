/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.pages;

import java.util.Calendar;

public class BlogPost extends AbstractPage {
    public static final String CONTENT_TYPE = "blogpost";

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }

    public Calendar getPostingCalendarDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getCreationDate());
        return calendar;
    }

    @Override
    public String getUrlPath() {
        return "/pages/viewblogpost.action?pageId=" + getLatestVersionId();
    }
}
