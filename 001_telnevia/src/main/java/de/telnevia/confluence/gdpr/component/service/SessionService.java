/*
 * Asks for the session with getSession(false), so a request without a session gets null and
 * nothing is created or invalidated.
 */
package de.telnevia.confluence.gdpr.component.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

/**
 * Ends the HTTP session of the current user
 */
@Component
public class SessionService {

	public void deleteUserSession(HttpServletRequest httpServletRequest) {
		HttpSession session = httpServletRequest.getSession(false);
		if (session != null) {
			session.invalidate();
		}
	}
}
