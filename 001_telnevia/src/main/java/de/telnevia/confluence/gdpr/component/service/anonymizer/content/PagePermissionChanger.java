/*
 * Replaces a source user with a target user in a page's View and Edit content permissions.
 * isAffected loads the page by id in its own transaction and reports whether either permission set
 * lists the user's key. changeIssues calls isAffected first. Only when it returns true does
 * changeIssues rebuild both permission lists in a second transaction and save them one type at a
 * time. The outcome is a ContentChangerResult whose total, success and fail strings each hold the
 * page id followed by ", ", so an unaffected page yields three empty strings.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ChangeIndexer;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PagePermissionChanger extends BasicContentChanger {

  private final static Logger log = LoggerFactory.getLogger(PagePermissionChanger.class);

  /**
   * The space permission changer uses the same name; the GROUP value "page" is what tells this
   * changer apart.
   */
  public static final String NAME = "changeUserPermissions";
  public static final String GROUP = "page";

  @ComponentImport
  private PermissionManager permissionManager;
  @ComponentImport
  private PageManager pageManager;
  @ComponentImport
  private TransactionTemplate transactionTemplate;
  @ComponentImport
  private ContentPermissionManager contentPermissionManager;
  @ComponentImport
  private ChangeIndexer changeIndexer;

  /**
   * The transaction template is passed to the base class and also stored in this class's own
   * field, which isAffected and changeIssues use to open their transactions.
   */
  @Autowired
  protected PagePermissionChanger(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                  PermissionManager permissionManager,
                                  PageManager pageManager,
                                  TransactionTemplate transactionTemplate,
                                  ContentPermissionManager contentPermissionManager,
                                  ChangeIndexer changeIndexer) {
    super(pluginSettingsFactory, transactionTemplate);
    this.permissionManager = permissionManager;
    this.pageManager = pageManager;
    this.transactionTemplate = transactionTemplate;
    this.contentPermissionManager = contentPermissionManager;
    this.changeIndexer = changeIndexer;
  }

  /**
   * Looks the page up again by id instead of reading the passed entity, then checks View before
   * Edit and returns true at the first set whose user keys contain the user's key. If no page is
   * found, the call on the null page throws inside the try and the method returns false; any other
   * exception is logged and also gives false, so nothing is thrown to the caller.
   */
  @Override
  public boolean isAffected(EntityObject entity, ConfluenceUser user) {
    return transactionTemplate.execute(() -> {
      try {
        log.debug(">> pagePermissionChanger (isAffected) > trying to get page with id = " + entity.getId());
        ContentEntityObject issue = pageManager.getById(entity.getId());
        log.debug(">> pagePermissionChanger (isAffected) > found page=" + (issue != null));
        String[] permissionType = {"View", "Edit"};

        for (String type : permissionType) {
          ContentPermissionSet contentPermissions = issue.getContentPermissionSet(type);
          log.debug(">> pagePermissionChanger (change) > getting content permissions of type=" + type + ", found=" + (contentPermissions != null));
          if (contentPermissions != null && hasUserPermissions(contentPermissions.getUserKeys(), user)) {
            return true;
          }
        }
      } catch (Exception e){
        log.error(e.getMessage());
        log.error(e.getStackTrace().toString());
        e.printStackTrace();
      }
      return false;
    });
  }

  /**
   * For page 42 with the source user in its Edit set, total becomes "42, " and either success or
   * fail gets "42, ", depending on the value the second transaction returns.
   */
  @Override
  public ContentChangerResult changeIssues(String currentJobId, EntityObject issue, ConfluenceUser sourceUser, ConfluenceUser targetUser) {
    setJobMessage(currentJobId, "Updating user permissions...");

    String changesTotal = "";
    String changesSuccess = "";
    String changesFail = "";

    String[] permissionType = {"View", "Edit"};

    log.debug(">> pagePermissionChanger (change) > isAffected?");
    if (isAffected(issue, sourceUser)) {
      changesTotal += issue.getId() + ", ";
      log.debug(">> pagePermissionChanger (change) > foundAffectedPage with page=" + issue.getId());

      // A fresh transaction loads the page again; any exception while rebuilding or saving is
      // logged and turns into false, which puts the id in the fail string.
      boolean transactionResult = transactionTemplate.execute(() -> {
        try {
          ContentEntityObject entity = pageManager.getById(issue.getId());

          for (String type : permissionType) {
            // Each type gets a new list, so View and Edit are saved separately; for a type whose
            // set is null the list stays empty, and that empty list is still saved for the type.
            List<ContentPermission> newPermissionList = Lists.<ContentPermission>newArrayList();
            ContentPermissionSet contentPermissions = entity.getContentPermissionSet(type);
            log.debug(">> pagePermissionChanger (change) > getting content permissions of type=" + type + ", found=" + (contentPermissions != null));
            setJobMessage(currentJobId, "Updating user permissions for page " + entity.getId());

            if (contentPermissions != null) {

              // Excluding an empty list returns every permission in the set, so the loop sees all
              // of them.
              Collection<ContentPermission> contentPermissionList = contentPermissions.getAllExcept(Lists.<ContentPermission>newArrayList());
              log.debug(">> pagePermissionChanger (change) > getting contentPermissionList > notNull=" + (contentPermissionList != null) + ", sizeExists=" + (contentPermissionList != null && contentPermissionList.size() > 0));

              for (ContentPermission permission : contentPermissionList) {
                log.debug(">> pagePermissionChanger (change) > isPermissionEqualsSourceUser = " + ((permission.getUserSubject() != null) ? permission.getUserSubject().equals(sourceUser) : "no-user"));
                // Only entries whose user subject equals the source user are replaced, each by a
                // new user permission of the same type for the target user, who is also set as
                // creator and last modifier. Entries with no user subject, or with another user,
                // are copied over unchanged and keep their order.
                if (permission.getUserSubject() != null && permission.getUserSubject().equals(sourceUser)) {
                  ContentPermission newPermission = ContentPermission.createUserPermission(type, targetUser);
                  newPermission.setCreator(targetUser);
                  newPermission.setLastModifier(targetUser);
                  newPermissionList.add(newPermission);
                } else {
                  newPermissionList.add(permission);
                }
              }
            }
            log.debug(">> pagePermissionChanger (change) > trying to save new permissionList");
            // The rebuilt list is passed as the complete set of permissions of this type for the
            // page.
            contentPermissionManager.setContentPermissions(newPermissionList, entity, type);
            log.debug(">> pagePermissionChanger (change) > saved");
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
        changesSuccess += issue.getId() + ", ";
      } else {
        changesFail += issue.getId() + ", ";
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

  /**
   * Matches on UserKey rather than on the user object, comparing each entry with user.getKey(); an
   * empty key list gives false.
   */
  private boolean hasUserPermissions(List<UserKey> userKeys, ConfluenceUser user) {
    for (UserKey userKey : userKeys) {
      if (userKey.equals(user.getKey())) {
        return true;
      }
    }
    return false;
  }
}
