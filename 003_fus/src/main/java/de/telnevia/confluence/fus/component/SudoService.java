/*
 * Switches the logged-in user of the current HTTP session to another user and back again. sudo
 * checks the permission and the target, writes an audit record, and remembers the target in the
 * recent-user list. It then stores a switch marker, the original user and the target's principal
 * in the session. unSudo reads the original user back, clears the markers, restores that user's
 * principal and audits the return. doSudoAction and doUnSudoAction wrap these two methods and
 * compute a redirect, while isSudoSession reads the marker that both depend on.
 */
package de.telnevia.confluence.fus.component;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.seraph.ConfluenceUserPrincipal;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import de.telnevia.confluence.fus.exception.SudoForbiddenException;
import de.telnevia.confluence.fus.util.SudoAccessUtils;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service class to work with HTTP session and user objects
 */
@Component
public class SudoService {
    /**
     * Holds the Integer returned by SudoAuditManager.openSession; any non-zero Integer stored here
     * marks an active switch.
     */
    public static final String SUDO_SESSION_ID_ATTRIBUTE = "sudo-session-id";
    private static final Logger logger = LoggerFactory.getLogger(SudoService.class);
    /**
     * Holds the ConfluenceUser who started the switch, which unSudo needs to restore the login.
     */
    private static final String SUDO_SESSION_ORIGINAL_USER_ATTRIBUTE = "sudo-session-original-user";

    private final SudoAuditManager sudoSessionManager;
    private final SudoAccessUtils sudoAccessUtils;
    private final LastUserKeyManager lastUserKeyManager;
    private final UserAccessor userAccessor;
    private final PageManager pageManager;
    private final SettingsManager settingsManager;
    private final I18nResolver i18n;

    @Autowired
    public SudoService(SudoAuditManager sudoSessionManager, SudoAccessUtils sudoAccessUtils, LastUserKeyManager lastUserKeyManager,
                       @ComponentImport UserAccessor userAccessor, @ComponentImport PageManager pageManager,
                       @ComponentImport SettingsManager settingsManager, @ComponentImport I18nResolver i18n) {
        this.sudoSessionManager = sudoSessionManager;
        this.sudoAccessUtils = sudoAccessUtils;
        this.lastUserKeyManager = lastUserKeyManager;
        this.userAccessor = userAccessor;
        this.pageManager = pageManager;
        this.settingsManager = settingsManager;
        this.i18n = i18n;
    }

    private HttpSession getSession() {
        // Uses the request bound to the current thread and creates a session when none exists yet.
        return new StaticHttpContext().getRequest().getSession(true);
    }

    public void sudo(String targetUser) {
        // Switches are not nested: while one is active, a second sudo call returns without any
        // change.
        if (isSudoSession()) {
            logger.warn("There isn't any active sudo session!");
            return;
        }

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        if (!sudoAccessUtils.canSudo(currentUser)) {
            logger.warn("User {} doesn't have permissions to use sudo!", StringUtils.join(currentUser.getFullName(), " (", currentUser.getName(), ")"));
            return;
        }

        ConfluenceUser targetUserObject = userAccessor.getUserByName(targetUser);

        if (targetUserObject == null) {
            logger.warn("User with name {} doesn't exist or can't be a target for sudo!", targetUser);
            return;
        }

        // The audit record is written before the session changes, so a null result leaves the
        // session untouched.
        Integer sudoSession = sudoSessionManager.openSession(currentUser.getName(), targetUserObject.getName());

        if (sudoSession == null) {
            logger.error("Can't create sudo session from user {} to user {}!", currentUser.getName(), targetUserObject.getName());
            return;
        }

        // Records the target as the newest entry of the recent-user list shown on the switch form.
        lastUserKeyManager.push(targetUserObject.getKey().getStringValue());

        HttpSession session = getSession();
        session.setAttribute(SUDO_SESSION_ID_ATTRIBUTE, sudoSession);
        // These are stored before the principal is swapped, so that unSudo can later find the user
        // to switch back to.
        session.setAttribute(SUDO_SESSION_ORIGINAL_USER_ATTRIBUTE, currentUser);

        ConfluenceUserPrincipal targetUserPrincipal = new ConfluenceUserPrincipal(targetUserObject);

        // Seraph reads the logged-in user from this session attribute
        session.setAttribute("seraph_defaultauthenticator_user", targetUserPrincipal);
    }

    public void unSudo() {
        if (!isSudoSession()) {
            logger.warn("There isn't any active sudo session!");
            return;
        }

        HttpSession session = getSession();
        // During a switch, the thread's authenticated user is the switched-to user, while the
        // session still holds the original user.
        ConfluenceUser targetUser = AuthenticatedUserThreadLocal.get();
        ConfluenceUser originalUser = (ConfluenceUser) session.getAttribute(SUDO_SESSION_ORIGINAL_USER_ATTRIBUTE);

        // Removing the marker makes isSudoSession return false, so a repeated unSudo call only
        // logs a warning.
        session.removeAttribute(SUDO_SESSION_ID_ATTRIBUTE);
        session.removeAttribute(SUDO_SESSION_ORIGINAL_USER_ATTRIBUTE);
        ConfluenceUserPrincipal originalUserPrincipal = new ConfluenceUserPrincipal(originalUser);

        session.setAttribute("seraph_defaultauthenticator_user", originalUserPrincipal);

        sudoSessionManager.closeSession(originalUser.getName(), targetUser.getName());
    }

    /**
     * Checks the permission itself and throws SudoForbiddenException with the localized denial
     * text when the check fails. sudo can still return early without switching, for example when a
     * switch is already active or the target is unknown, and the redirect is returned anyway. The
     * redirect is the base URL unless pageId names an existing page, in which case that page's URL
     * path is used.
     */
    public String doSudoAction(String targetUser, Integer pageId) throws SudoForbiddenException {
        String redirect = settingsManager.getGlobalSettings().getBaseUrl();

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        if (sudoAccessUtils.canSudo(currentUser)) {
            sudo(targetUser);

            if (pageId != null) {
                Page page = pageManager.getPage(pageId);

                if (page != null) {
                    redirect = page.getUrlPath();
                }
            }

            return redirect;
        }

        throw new SudoForbiddenException(i18n.getText("sudo-access-denied-page.message"));
    }

    /**
     * Needs no permission check: it ends a switch only when one is active. It then redirects like
     * doSudoAction, to the page's URL path when pageId finds a page and to the base URL otherwise.
     */
    public String doUnSudoAction(Integer pageId) {
        String redirect = settingsManager.getGlobalSettings().getBaseUrl();

        if (isSudoSession()) {
            unSudo();
        }

        if (pageId != null) {
            Page page = pageManager.getPage(pageId);

            if (page != null) {
                redirect = page.getUrlPath();
            }
        }

        return redirect;
    }

    public boolean isSudoSession() {
        Object object = getSession().getAttribute(SUDO_SESSION_ID_ATTRIBUTE);
        // Null, a non-Integer value or 0 mean no switch; the 1 returned by openSession counts as
        // an active switch.
        return (object instanceof Integer && (Integer)object != 0);
    }
}
