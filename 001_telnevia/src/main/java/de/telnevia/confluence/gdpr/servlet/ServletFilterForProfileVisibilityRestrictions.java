/*
 * Blocks viewing of a user profile unless the profile visibility service allows it, redirecting
 * denied requests to a forbidden page. When the service state equals "enabledForAll", ignoring
 * case, every request passes straight through. Otherwise the target profile name is read from a
 * "~name" path or from the "username" parameter. Only plain profile links are checked, not pages
 * under the personal space.
 */
package de.telnevia.confluence.gdpr.servlet;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import de.telnevia.confluence.gdpr.component.service.ProfileVisibilityService;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Filter, guarding access to user profile's
 *
 */
@Component
public class ServletFilterForProfileVisibilityRestrictions implements Filter {
    private ProfileVisibilityService profileVisibilityService;
    /**
     * Compiled once and shared, while each request gets its own Matcher. Group 1 is the name after
     * "~", and group 2 is the next path segment, which is empty for a bare profile link.
     */
    private final Pattern pattern = Pattern.compile("~([^\\/]+)\\/*([^\\/]*)");

    @Autowired
    public ServletFilterForProfileVisibilityRestrictions(ProfileVisibilityService profileVisibilityService) {
        this.profileVisibilityService = profileVisibilityService;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

        if (!StringUtils.equalsIgnoreCase(profileVisibilityService.getState(), "enabledForAll")) {
            boolean isUserProfileLink = true;

            ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
            String profileName = "";

            // Decoding first lets percent-encoded paths match. "/display/%7Esomeuser/My+Page"
            // becomes "/display/~someuser/My Page", giving name "someuser" and page "My Page", so
            // it counts as a page, not a profile.
            String searchString = URLDecoder.decode(httpServletRequest.getRequestURI(), "UTF-8");
            Matcher matcher = pattern.matcher(searchString);

            if (matcher.find()) {
                profileName = matcher.group(1);
                String pageTitle = matcher.group(2);
                if (StringUtils.isNotBlank(pageTitle)) {
                    isUserProfileLink = false;
                }
            }
            else {
                profileName = URLDecoder.decode(httpServletRequest.getParameter("username"), "UTF-8");
            }

            if (isUserProfileLink && !profileVisibilityService.canUserSeeProfile(applicationUser, profileName)) {
                String redirectString = httpServletRequest.getContextPath() + "/plugins/telnevia-gdpr/forbidden.action";
                httpServletResponse.sendRedirect(redirectString);

                // Returning here means the chain never runs once the redirect has been sent.
                return;
            }
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
