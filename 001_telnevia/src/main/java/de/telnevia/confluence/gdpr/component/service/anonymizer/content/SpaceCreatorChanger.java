/*
 * Hands the creator role of a space from a source user to a target user. The entity passed in must
 * be a Space. isAffected looks it up again by key in a transaction and compares its stored creator
 * with the user. Only when that is true does changeIssues set the target user as creator and save
 * the space in a second transaction. The results carry the space key followed by ", " in the total
 * string and in either the success or the fail string.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.content;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpaceCreatorChanger extends BasicContentChanger {

  private static final Logger log = LoggerFactory.getLogger(SpaceCreatorChanger.class);

  private static final String NAME = "changeSpaceCreator";
  public static final String GROUP = "space";

  @ComponentImport
  private TransactionTemplate transactionTemplate;

  @ComponentImport
  private SpaceManager spaceManager;

  @ComponentImport
  private PageManager pageManager;

  @Autowired
  public SpaceCreatorChanger(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                             PageManager pageManager,
                             TransactionTemplate transactionTemplate,
                             SpaceManager spaceManager) {
    super(pluginSettingsFactory, transactionTemplate);
    this.transactionTemplate = transactionTemplate;
    this.pageManager = pageManager;
    this.spaceManager = spaceManager;
  }

  /**
   * A space with no creator, a key that finds no space, or any exception, such as a failed cast,
   * gives false.
   */
  @Override
  public boolean isAffected(EntityObject issue, ConfluenceUser user) {
    return transactionTemplate.execute(() -> {
      try {
        log.debug(">> spaceCreatorChanger (isAffected) > trying to get space with spaceKey=" + ((Space) issue).getKey());
        Space space = spaceManager.getSpace(((Space) issue).getKey());
        log.debug(">> spaceCreatorChanger (isAffected) > spaceFound=" + (space != null) + ", hasSpaceCreator=" + (space != null && space.getCreator() != null));
        if (space != null && space.getCreator() != null) {
          log.debug(">> spaceCreatorChanger (isAffected) > affectedPermissions found");
          return space.getCreator().equals(user);
        }
        log.debug(">> spaceCreatorChanger (isAffected) > affectedPermissions NOT found");
      } catch (Exception e) {
        log.error(e.getMessage());
        log.error(e.getStackTrace().toString());
        e.printStackTrace();
      }
      return false;
    });
  }

  /**
   * Uses the same "KEY, " form as the result strings that changeIssues builds.
   */
  @Override
  public String getAffectedContent(EntityObject issue, ConfluenceUser user) {
    if (isAffected(issue, user)) {
      return ((Space) issue).getKey() + ", ";
    }
    return "";
  }

  /**
   * The cast in the first debug line sits outside any try, and its argument is built whatever the
   * log level, so an entity that is not a Space throws ClassCastException to the caller.
   */
  @Override
  public ContentChangerResult changeIssues(String currentJobId, EntityObject issue, ConfluenceUser sourceUser, ConfluenceUser targetUser) {
    setJobMessage(currentJobId, "Updating space creator...");

    String changesTotal = "";
    String changesSuccess = "";
    String changesFail = "";

    log.debug(">> spaceCreatorChanger (change) > executing for space=" + ((Space) issue).getKey());
    log.debug(">> spaceCreatorChanger (change) > isAffected?");
    if (isAffected(issue, sourceUser)) {
      changesTotal += ((Space) issue).getKey() + ", ";
      setJobMessage(currentJobId, "Updating creator for space " + ((Space) issue).getKey());

      // The copy fetched fresh inside this transaction is the one that gets modified and saved. If
      // the space can no longer be found after the check, nothing is saved, but the method still
      // returns true, so the key lands in the success string.
      boolean transactionResult = transactionTemplate.execute(() -> {
        try {
          log.debug(">> spaceCreatorChanger (change) > trying to get space");
          Space space = spaceManager.getSpace(((Space) issue).getKey());
          if (space != null) {
            log.debug(">> spaceCreatorChanger (change) > trying to update spaceCreator");
            space.setCreator(targetUser);
            spaceManager.saveSpace(space);
            log.debug(">> spaceCreatorChanger (change) > success");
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
