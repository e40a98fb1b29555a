/*
 * Active Objects upgrade task that brings stored announcement rows and announcement history rows
 * to model version 5. It first migrates the schema of both entity types, then walks every
 * announcement: it fills version, type, contributors, style and the show-in-period flag, renames
 * it through GDPRNamingUtils.generateUniqueName, and replaces a null spaces value with an empty
 * string. Afterwards it stamps version 1 on every history row that lacks one. Each pass sits in
 * its own try block, so a failure in the announcement pass is only logged and the history pass
 * still runs.
 */
package de.telnevia.gdpr.announcement.upgrade.v4;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.google.common.collect.Sets;

import de.telnevia.gdpr.announcement.ao.AnnouncementEntity;
import de.telnevia.gdpr.announcement.ao.AnnouncementHistoryEntity;
import de.telnevia.gdpr.shared.general.model.GDPRVersionType;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.general.util.GDPRNamingUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("Duplicates")
public class UpgradeTask004 implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(UpgradeTask004.class);

    @Override
    public ModelVersion getModelVersion() {
        // Target model version of this task; Active Objects runs it only for stores whose recorded
        // version is below 5.
        return ModelVersion.valueOf("5");
    }

    @Override
    public void upgrade(final ModelVersion modelVersion, final ActiveObjects ao) {
        // The schema migration has to come before the find calls, so that the columns the loops
        // read and write exist when the rows are loaded.
        ao.migrate(AnnouncementEntity.class, AnnouncementHistoryEntity.class);

        log.info("UPGRADE TASK 004 STARTED");

        //Update Announcement entities
        log.info("Start updating 'Announcement' entities");
        try {
            int count = 0;
            AnnouncementEntity[] announcingEntities = ao.find(AnnouncementEntity.class);
            // Handed to the naming helpers as the names to compare against; this method never adds
            // to the list itself.
            List<String> entityNames = new ArrayList<>();

            for (AnnouncementEntity entity : announcingEntities) {
                // A null version marks a row this task has not touched yet, so rows that already
                // carry a version keep their name, style and contributors on a rerun.
                if (entity.getVersion() == null) {
                    log.info("Entity name is already exist: " + GDPRNamingUtils.isContains(entity.getName(), entityNames));

                    entity.setVersion(1);
                    entity.setAnnouncementType(GDPRVersionType.CURRENT.getType());
                    // The creator becomes the only contributor, stored as a JSON array of one
                    // element.
                    entity.setContributors(
                            GDPRJsonUtils.toJson(Sets.newHashSet(entity.getCreator()))
                    );

                    setAnnouncementStyle(entity);
                    setIsShowInPeriod(entity);

                    String newName = GDPRNamingUtils.generateUniqueName(entity.getName(), entityNames);
                    entity.setName(newName);
                    entity.save();
                    count++;
                    log.info("Final entity name: " + newName);
                }

                // This check is independent of the version check, so even rows that were already
                // versioned end up with a non-null spaces value.
                if (entity.getSpaces() == null) {
                    log.info("Spaces is empty. Setting empty space.");
                    entity.setSpaces("");
                    entity.save();
                }

                // count grows only for rows that got a version, so the first number is migrated
                // rows so far, not the loop position; with 3 rows where only the first lacks a
                // version, this logs "1 of 3" three times.
                log.info(String.format("entity %d of %d, result: %s", count, announcingEntities.length, "success"));
            }
            log.info("Announcement entities updated.");
        } catch (Exception e) {
            log.info("Announcement entities failed. Error: " + e.getLocalizedMessage());
        }

        //Update AnnouncementHistory entities
        log.info("Start updating 'AnnouncementHistory' entities");
        try {
            int count = 0;
            AnnouncementHistoryEntity[] announcingHistoryEntities = ao.find(AnnouncementHistoryEntity.class);

            for (AnnouncementHistoryEntity entity : announcingHistoryEntities) {
                if (entity.getVersion() == null) {
                    entity.setVersion(1);
                    entity.save();
                    count++;

                    // Unlike the announcement loop, this logs only for rows that were actually
                    // migrated.
                    log.info(String.format("entity %d of %d, result: %s", count, announcingHistoryEntities.length, "success"));
                }
            }
            log.info("AnnouncementHistory entities updated.");
        } catch (Exception e) {
            log.info("AnnouncementHistory entities failed. Error: " + e.getLocalizedMessage());
        }

        log.info("UPGRADE TASK 004 FINISHED");
    }

    /**
     * Pinned announcements get the pinned variant of their style, e.g. "bottom" becomes
     * "pin-bottom" and "none" becomes "pin". Any other style is left alone. The checks run one
     * after another, but no new value matches a later test, so at most one rewrite happens. In the
     * unpinned block each branch writes back the value it tested, so unpinned styles end up
     * unchanged.
     */
    private void setAnnouncementStyle(AnnouncementEntity entity) {
        if (entity.getIsPinned()) {
            if ("none".equals(entity.getStyle())) {
                entity.setStyle("pin");
            }
            if ("center".equals(entity.getStyle())) {
                entity.setStyle("pin-center");
            }
            if ("bottom".equals(entity.getStyle())) {
                entity.setStyle("pin-bottom");
            }
            if ("block-login-form".equals(entity.getStyle())) {
                entity.setStyle("pin-block-login-form");
            }
        }

        if (!entity.getIsPinned()) {
            if ("center".equals(entity.getStyle())) {
                entity.setStyle("center");
            }
            if ("bottom".equals(entity.getStyle())) {
                entity.setStyle("bottom");
            }
            if ("block-login-form".equals(entity.getStyle())) {
                entity.setStyle("block-login-form");
            }
        }
    }

    /**
     * Turns the flag on when either date is set; when neither date is set the flag is left as it
     * was, not set to false.
     */
    private void setIsShowInPeriod(AnnouncementEntity entity) {
        if (entity.getStartDate() != null || entity.getEndDate() != null) {
            entity.setIsShowInPeriod(true);
        }
    }
}
