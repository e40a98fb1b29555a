/*
 * Writes audit records for starting and ending a user switch. Both methods look up the two users
 * by login name and describe the change using their full names and login names. Each then submits
 * a user-management event to the audit service. openSession returns a fixed marker that
 * SudoService stores in the HTTP session as its switch indicator.
 */
package de.telnevia.confluence.fus.component;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SudoAuditManager {
    @ComponentImport
    private final AuditService auditService;
    @ComponentImport
    private final UserAccessor userAccessor;
    private static final String SUDO_CATEGORY_KEY = "de.telnevia.confluence.fast-user-switcher";

    @Autowired
    public SudoAuditManager(AuditService auditService, UserAccessor userAccessor) {
        this.auditService = auditService;
        this.userAccessor = userAccessor;
    }

    /**
     * Both names must belong to existing users, because the full names of the looked-up users are
     * read directly. The method always returns 1, a non-zero value that isSudoSession treats as an
     * active switch.
     */
    public Integer openSession(String currentUser, String targetUser) {
        ConfluenceUser currentConfUser = userAccessor.getUserByName(currentUser);
        ConfluenceUser targetConfUser = userAccessor.getUserByName(targetUser);

        ChangedValue changedValue = new ChangedValue.Builder(String.format("User switched from %s to %s", currentConfUser.getFullName(), targetConfUser.getFullName())).from(currentUser).to(targetUser).build();

        AuditEvent event = AuditEvent
                .builder(AuditType
                        .fromI18nKeys(CoverageArea.USER_MANAGEMENT, CoverageLevel.BASE, SUDO_CATEGORY_KEY, "User switch").build())
                .affectedObject(AuditResource.builder(String.format("%s (%s)", targetConfUser.getFullName(), targetConfUser.getName()), "user").build())
                .changedValue(changedValue)
                .build();
        auditService.audit(event);

        return 1;
    }

    /**
     * Mirrors openSession with the direction reversed: the change runs from the switched-to user
     * back to the original user, and the switched-to user is the affected object.
     */
    public void closeSession(String originalUser, String sudoedUser) {
        ConfluenceUser originalConfUser = userAccessor.getUserByName(originalUser);
        ConfluenceUser sudoedConfUser = userAccessor.getUserByName(sudoedUser);

        ChangedValue changedValue = new ChangedValue.Builder(String.format("User switched from %s to %s", sudoedConfUser.getFullName(), originalConfUser.getFullName())).from(sudoedUser).to(originalUser).build();

        AuditEvent event = AuditEvent
                .builder(AuditType
                        .fromI18nKeys(CoverageArea.USER_MANAGEMENT, CoverageLevel.BASE, SUDO_CATEGORY_KEY, "User unswitch").build())
                .affectedObject(AuditResource.builder(String.format("%s (%s)", sudoedConfUser.getFullName(), sudoedConfUser.getName()), "user").build())
                .changedValue(changedValue)
                .build();
        auditService.audit(event);
    }
}
