/*
 * Moves a source user's space permissions to a target user. isAffected looks the given Space up
 * again by key and reports whether any of its permissions has the user as its user subject. Only
 * when that is true does changeIssues replace each such permission with one of the same type
 * granted to the target user and save the space, in a second transaction. Each result string holds
 * the space key followed by ", ", or is empty.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.content;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpacePermissionChanger extends BasicContentChanger {

  private final static Logger log = LoggerFactory.getLogger(SpacePermissionChanger.class);

  /**
   * The page permission changer has the same name; the GROUP value "space" tells the two apart.
   */
  public static final String NAME = "changeUserPermissions";
  public static final String GROUP = "space";

  @ComponentImport
  private PermissionManager permissionManager;
  @ComponentImport
  private PageManager pageManager;
  @ComponentImport
  private SpaceManager spaceManager;
  @ComponentImport
  private TransactionTemplate transactionTemplate;
  @ComponentImport
  private ContentPermissionManager contentPermissionManager;

  @Autowired
  protected SpacePermissionChanger(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                   PermissionManager permissionManager,
                                   PageManager pageManager,
                                   SpaceManager spaceManager,
                                   TransactionTemplate transactionTemplate,
                                   ContentPermissionManager contentPermissionManager) {
    super(pluginSettingsFactory, transactionTemplate);
    this.permissionManager = permissionManager;
    this.pageManager = pageManager;
    this.spaceManager = spaceManager;
    this.transactionTemplate = transactionTemplate;
    this.contentPermissionManager = contentPermissionManager;
  }

  /**
   * Null permissions and permissions without a user subject are skipped, and the first match
   * returns true. A missing space, a null permission collection, or any exception, such as a
   * non-Space entity failing the cast, gives false.
   */
  @Override
  public boolean isAffected(EntityObject issue, ConfluenceUser user) {
    return transactionTemplate.execute(() -> {
      try {
        log.debug(">> spacePermissionChanger (isAffected) > trying to get space with spaceKey=" + ((Space) issue).getKey());
        Space space = spaceManager.getSpace(((Space) issue).getKey());
        if (space != null && space.getPermissions() != null) {
          log.debug(">> spacePermissionChanger (isAffected) > space found");

          for (SpacePermission permission : space.getPermissions()) {
            if (permission != null && permission.getUserSubject() != null && permission.getUserSubject().equals(user)) {
              log.debug(">> spacePermissionChanger (isAffected) > affectedPermissions found");
              return true;
            }
          }
          log.debug(">> spacePermissionChanger (isAffected) > affectedPermissions NOT found");
        }
      } catch (Exception e) {
        log.error(e.getMessage());
        log.error(e.getStackTrace().toString());
        e.printStackTrace();
      }
      return false;
    });
  }

  /**
   * As in the space creator changer, the cast in the debug line runs outside a try, so the entity
   * must be a Space or a ClassCastException reaches the caller.
   */
  @Override
  public ContentChangerResult changeIssues(String currentJobId, EntityObject issue, ConfluenceUser sourceUser, ConfluenceUser targetUser) {
    setJobMessage(currentJobId, "Updating user permissions...");

    String changesTotal = "";
    String changesSuccess = "";
    String changesFail = "";

    log.debug(">> spacePermissionChanger (change) > executing for space=" + ((Space) issue).getKey());
    log.debug(">> spacePermissionChanger (change) > isAffected?");
    if (isAffected(issue, sourceUser)) {

      changesTotal += ((Space) issue).getKey() + ", ";

      boolean transactionResult = transactionTemplate.execute(() -> {
        try {
          log.debug(">> spacePermissionChanger (change) > trying to get spacePermissions");
          Space space = spaceManager.getSpace(((Space) issue).getKey());
          // The permissions are copied into a separate list before the loop, so the loop iterates
          // the copy while removePermission and addPermission change the space's own collection.
          List<SpacePermission> spacePermissionList = Lists.<SpacePermission>newArrayList();
          log.debug(">> spacePermissionChanger (change) > spaceFound=" + (space != null) + ", permissionsHaveSize=" + (space != null && space.getPermissions() != null && space.getPermissions().size() > 0));
          if (space != null && space.getPermissions() != null) {
            spacePermissionList.addAll(space.getPermissions());
            log.debug(">> spacePermissionChanger (change) > trying to change spacePermisions");
            for (SpacePermission permission : spacePermissionList) {
              // isUserPermission is checked before the subject is compared. If the source user
              // holds two permission types on the space, both are removed and two new permissions
              // of those same types are added for the target user.
              if (permission.isUserPermission() && permission.getUserSubject().equals(sourceUser)) {
                SpacePermission newPermission = SpacePermission.createUserSpacePermission(permission.getType(), space, targetUser);
                space.removePermission(permission);
                space.addPermission(newPermission);
              }
            }
            log.debug(">> spacePermissionChanger (change) > trying to save space");
            // The space is saved even when no permission matched in this pass. A space that cannot
            // be found skips the save, yet the method still returns true.
            spaceManager.saveSpace(space);
            log.debug(">> spacePermissionChanger (change) > success");
          }
          return true;
        } catch (Exception e) {
          log.error(e.getMessage());
          log.error(e.getStackTrace().toString());
          e.printStackTrace();
          return false;
        }
      });

      if (transactionResult) {
        changesSuccess += ((Space) issue).getKey() + ", ";
      } else {
        changesFail += ((Space) issue).getKey() + ", ";
      }
    }

    return new ContentChangerResult(getChangerName(), changesTotal, changesSuccess, changesFail);
  }

  @Override
  public String getChangerName() {
    return NAME;
  }

  @Override
  public String getChangerGroup() {
    return GROUP;
  }
}
