/*
 * Tells whether the user bound to the current request thread is an administrator or a system
 * administrator, checking both by user key through the SAL user manager. The thread-local user is
 * read on each call, so this must run inside a request with an authenticated user.
 */
package de.telnevia.confluence.ctipe.shared.component;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecurityCheckManager {

	@ComponentImport
	private final UserManager userManager;

	@Autowired
	public SecurityCheckManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public Boolean isUserHasPermissions() {
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		return this.userManager.isAdmin(user.getKey()) || this.userManager.isSystemAdmin(user.getKey());
	}
}
