package de.telnevia.gdpr.shared.general.util;

import com.google.common.base.Strings;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class GDPRHttpServletRequestUtils {
    public static String getRealIpAddress(HttpServletRequest httpServletRequest) {
        // Get the real user IP address
        String remoteIpAddress = httpServletRequest.getHeader("X-FORWARDED-FOR");
        if (Strings.isNullOrEmpty(remoteIpAddress)) {
            remoteIpAddress = httpServletRequest.getHeader("x-forwarded-for");
        }
        // If there is no proxy server, there is no X-FORWARDED-FOR value
        if (Strings.isNullOrEmpty(remoteIpAddress)) {
            remoteIpAddress = httpServletRequest.getRemoteAddr();
        }
        return remoteIpAddress;
    }
}
