/*
 * Upgrades the ActiveObjects data to model version 1 by migrating four entity tables, then
 * replacing every stored user name in them with the user key the converter returns. The tables are
 * processed one after another, each inside its own try, so a failure in one pass is logged and the
 * next pass still runs. Only the AccessStatistics pass catches errors per row and carries on with
 * the remaining rows. In the other passes the first exception ends that pass, leaving rows already
 * saved converted and later rows unchanged.
 */
package de.telnevia.confluence.gdpr.upgrade.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import de.telnevia.confluence.gdpr.ao.AccessStatisticsEntity;
import de.telnevia.confluence.gdpr.ao.AnnouncingEntity;
import de.telnevia.confluence.gdpr.ao.AnnouncingHistoryEntity;
import de.telnevia.confluence.gdpr.ao.DataRuleEntity;
import de.telnevia.confluence.gdpr.component.manager.UserNameConvertManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTask001 implements ActiveObjectsUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(UpgradeTask001.class);
    private final UserNameConvertManager userNameConvertManager;

    public UpgradeTask001(UserNameConvertManager userNameConvertManager) {
        this.userNameConvertManager = userNameConvertManager;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        // Migration runs before any find so that the four tables have the current schema when rows
        // are read and saved.
        activeObjects.migrate(
                AccessStatisticsEntity.class
                , AnnouncingEntity.class
                , AnnouncingHistoryEntity.class
                , DataRuleEntity.class
        );

        log.info("Start updating 'AccessStatistics' entities");
        try {
            int count = 0;
            // All rows are loaded at once, and entities.length is the total shown in each progress
            // line, e.g. "[3: 10]: success".
            final AccessStatisticsEntity[] entities = activeObjects.find(AccessStatisticsEntity.class);
            for (AccessStatisticsEntity entity : entities) {
                try {
                    String userName = entity.getUserName();
                    String userKey = userNameConvertManager.convertUserNameToUserKey(userName);

                    entity.setUserName(userKey);
                    // The key is written back into the userName column itself, so after this pass
                    // that column holds keys, not names.
                    entity.save();
                } catch (Exception e) {
                    log.error("AccessStatistics entity failed. Error: " + e.getLocalizedMessage(), e);
                    // A failing row is skipped without counting, so count lags the row position
                    // afterwards. With 10 rows and the second one failing, the last progress line
                    // reads "[9: 10]".
                    continue;
                }

                count++;

                log.info(String.format("[%d: %d]: %s", count, entities.length, "success"));
            }
            log.info("AccessStatistics entities updated.");
        } catch (Exception e) {
            log.error("AccessStatistics entities failed. Error: " + e.getLocalizedMessage(), e);
        }

        log.info("Start updating 'Announcing' entities");
        try {
            int count = 0;
            final AnnouncingEntity[] entities = activeObjects.find(AnnouncingEntity.class);
            for (AnnouncingEntity entity : entities) {
                String creatorUserName = entity.getCreator();
                String lastModifierUserName = entity.getLastModifier();
                // Creator and last modifier are converted independently and written together with
                // one save per row.
                String creatorUserKey = userNameConvertManager.convertUserNameToUserKey(creatorUserName);
                String lastModifierUserKey = userNameConvertManager.convertUserNameToUserKey(lastModifierUserName);

                entity.setCreator(creatorUserKey);
                entity.setLastModifier(lastModifierUserKey);

                entity.save();

                count++;

                log.info(String.format("[%d: %d]: %s", count, entities.length, "success"));
            }
            log.info("Announcing entities updated.");
        } catch (Exception e) {
            // This failure is logged at info level and without the stack trace, unlike in the
            // AccessStatistics pass.
            log.info("Announcing entities failed. Error: " + e.getLocalizedMessage());
        }

        log.info("Start updating 'AnnouncingHistory' entities");
        try {
            int count = 0;
            final AnnouncingHistoryEntity[] entities = activeObjects.find(AnnouncingHistoryEntity.class);
            for (AnnouncingHistoryEntity entity : entities) {
                // AnnouncingHistory keeps a single user column, which is converted the same way.
                String userName = entity.getUser();
                String userKey = userNameConvertManager.convertUserNameToUserKey(userName);

                entity.setUser(userKey);
                entity.save();

                count++;

                log.info(String.format("[%d: %d]: %s", count, entities.length, "success"));
            }
            log.info("AnnouncingHistory entities updated.");
        } catch (Exception e) {
            log.info("AnnouncingHistory entities failed. Error: " + e.getLocalizedMessage());
        }

        log.info("Start updating 'DataRule' entities");
        try {
            int count = 0;
            final DataRuleEntity[] entities = activeObjects.find(DataRuleEntity.class);
            // DataRule rows get the same two-column conversion as Announcing rows.
            for (DataRuleEntity entity : entities) {
                String creatorUserName = entity.getCreator();
                String lastModifierUserName = entity.getLastModifier();
                String creatorUserKey = userNameConvertManager.convertUserNameToUserKey(creatorUserName);
                String lastModifierUserKey = userNameConvertManager.convertUserNameToUserKey(lastModifierUserName);

                entity.setCreator(creatorUserKey);
                entity.setLastModifier(lastModifierUserKey);

                entity.save();

                count++;

                log.info(String.format("[%d: %d]: %s", count, entities.length, "success"));
            }
            log.info("DataRule entities updated.");
        } catch (Exception e) {
            log.info("DataRule entities failed. Error: " + e.getLocalizedMessage());
        }

    }
}
