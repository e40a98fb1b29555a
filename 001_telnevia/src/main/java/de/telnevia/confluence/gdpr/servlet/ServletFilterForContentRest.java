/*
 * Records a page-access statistic for each request whose URL ends in a nonzero numeric ID, then
 * always hands the request on down the filter chain. The last URL segment is parsed as the page
 * ID. The client address comes from a forwarded-for header or else the socket address. The current
 * user's name is converted to a key, and all of it is stored through the statistics service tagged
 * "rest". Requests without a usable ID are passed on unrecorded.
 */
package de.telnevia.confluence.gdpr.servlet;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import de.telnevia.confluence.gdpr.component.manager.UserNameConvertManager;
import de.telnevia.confluence.gdpr.component.service.AccessStatisticsService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServletFilterForContentRest implements Filter {
    private final AccessStatisticsService accessStatisticsService;
    private final UserNameConvertManager userNameConvertManager;

    @Autowired
    public ServletFilterForContentRest(AccessStatisticsService accessStatisticsService, UserNameConvertManager userNameConvertManager) {
        this.accessStatisticsService = accessStatisticsService;
        this.userNameConvertManager = userNameConvertManager;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;

        String url = httpServletRequest.getRequestURL().toString();

        // getRequestURL excludes the query string, so ".../content/12345?expand=body" yields
        // "12345". A URL ending in "/" yields an empty string, and nothing is recorded.
        String pageIdAsString = url.substring(url.lastIndexOf('/') + 1);

        if (StringUtils.isNotBlank(pageIdAsString)) {
            long pageId = 0;

            try {
                // A non-numeric segment such as "search" throws NumberFormatException, which is
                // swallowed so the request still reaches the rest of the chain.
                pageId = Long.parseLong(pageIdAsString);

                if (pageId != 0) {
                    // The forwarded-for header is tried first, in two spellings, so a proxied
                    // request is recorded with the client address rather than the proxy's.
                    String remoteIpAddress = httpServletRequest.getHeader("X-FORWARDED-FOR");
                    if (StringUtils.isBlank(remoteIpAddress)) {
                        remoteIpAddress = httpServletRequest.getHeader("x-forwarded-for");
                    }
                    if (StringUtils.isBlank(remoteIpAddress)) {
                        remoteIpAddress = httpServletRequest.getRemoteAddr();
                    }
                    ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
                    // Anonymous requests are recorded under the "[anonymous]" name after the same
                    // key conversion.
                    String userName = applicationUser == null ? "[anonymous]" : applicationUser.getName();
                    String userKey = userNameConvertManager.convertUserNameToUserKey(userName);

                    accessStatisticsService.addAccessStatisticsEntity(userKey, remoteIpAddress, pageId, "rest");
                }
            }
            catch (NumberFormatException ignored) {
            }
        }

        //allow the following filter in the filter chain to execute
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
