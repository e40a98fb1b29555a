/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.web.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.HttpContext;

public class StaticHttpContext {
    public HttpServletRequest getRequest() {
        return HttpContext.request();
    }

    public HttpServletResponse getResponse() {
        return HttpContext.response();
    }
}
