/*
 * Deletes a source user's personal space as part of anonymizing that user. isAffected and
 * getAffectedContent find the personal space through SpaceManager. changeIssues removes the space
 * when one exists and reports its key in the result strings.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.content;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PersonalSpaceChanger extends BasicContentChanger {

  private static final String NAME = "removePersonalSpace";
  public static final String GROUP = "common";

  @ComponentImport
  private SpaceManager spaceManager;

  @ComponentImport
  private TransactionTemplate transactionTemplate;

  @Autowired
  public PersonalSpaceChanger(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                              SpaceManager spaceManager,
                              TransactionTemplate transactionTemplate) {
    super(pluginSettingsFactory, transactionTemplate);
    this.spaceManager = spaceManager;
    this.transactionTemplate = transactionTemplate;
  }

  /**
   * The entity argument is ignored: only whether the user has a personal space counts, and any
   * exception from the lookup is printed and treated as false.
   */
  @Override
  public boolean isAffected(EntityObject issue, ConfluenceUser user) {
    try {
      Space space = spaceManager.getPersonalSpace(user);
      return space != null;
    } catch(Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public String getAffectedContent(EntityObject issue, ConfluenceUser user) {
    if (isAffected(issue, user)) {
      return spaceManager.getPersonalSpace(user).getKey();
    }
    return "";
  }

  @Override
  public ContentChangerResult changeIssues(String currentJobId, EntityObject issue, ConfluenceUser sourceUser, ConfluenceUser targetUser) {
    setJobMessage(currentJobId, "Removing personal space creator...");

    String changesTotal = "";
    String changesSuccess = "";
    String changesFail = "";

    // Any exception in the check, the lookup or the removal is caught here, and the user's name
    // prefixed with "~" goes into the fail string.
    try {
      if (isAffected(issue, sourceUser)) {
        Space personalSpace = spaceManager.getPersonalSpace(sourceUser);
        changesTotal += personalSpace.getKey() + ", ";
        setJobMessage(currentJobId, "Removing personal space " + personalSpace.getKey());
        if (personalSpace != null) {
          // The success string gets the key without the trailing ", " that the total string uses.
          changesSuccess += personalSpace.getKey();
          spaceManager.removeSpace(personalSpace);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      changesFail += "~" + sourceUser.getName();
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
