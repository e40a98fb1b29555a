/*
 * Gathers diagnostic counts and settings for the GDPR app from its ActiveObjects tables and the
 * settings manager, and moves its configuration and announcements out of and back into an
 * instance. getTroubleshootingData builds five sections (global, access statistics, announcements,
 * data rules, sensitive data), each from a public method that runs its own count and find queries.
 * getExportData and uploadImportData form a round trip: export reads the settings and every
 * announcement with user keys turned into names, and import writes the settings back and creates
 * announcements through AnnouncingService. The only state held is the injected collaborators.
 */
package de.telnevia.confluence.gdpr.component.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import de.telnevia.confluence.gdpr.ao.AccessStatisticsEntity;
import de.telnevia.confluence.gdpr.ao.AnnouncingEntity;
import de.telnevia.confluence.gdpr.ao.AnnouncingHistoryEntity;
import de.telnevia.confluence.gdpr.ao.DataRuleEntity;
import de.telnevia.confluence.gdpr.ao.DataRuleHistoryEntity;
import de.telnevia.confluence.gdpr.ao.SensitiveDataMonitoringHistoryEntity;
import de.telnevia.confluence.gdpr.ao.SensitiveDataMonitoringMetaEntity;
import de.telnevia.confluence.gdpr.component.manager.AbstractEntityDao;
import de.telnevia.confluence.gdpr.model.AnnouncingModel;
import de.telnevia.confluence.gdpr.model.DataRuleModel;
import de.telnevia.confluence.gdpr.model.TroubleshootingModel;
import de.telnevia.confluence.gdpr.model.troobleshooting.AccessStatistics;
import de.telnevia.confluence.gdpr.model.troobleshooting.Announcements;
import de.telnevia.confluence.gdpr.model.troobleshooting.ConfigurationModel;
import de.telnevia.confluence.gdpr.model.troobleshooting.DataRules;
import de.telnevia.confluence.gdpr.model.troobleshooting.ExportModel;
import de.telnevia.confluence.gdpr.model.troobleshooting.Global;
import de.telnevia.confluence.gdpr.model.troobleshooting.SensitiveData;
import de.telnevia.confluence.gdpr.model.troobleshooting.Troubleshooting;
import de.telnevia.confluence.gdpr.model.troobleshooting.access.Configuration;
import de.telnevia.confluence.gdpr.model.troobleshooting.announcing.CustomAnnouncingEntity;
import com.google.common.collect.Lists;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The ActiveObjects handle passed to the superclass is the inherited ao field that every query in
 * this class uses.
 */
@Component
public class TroubleshootingService extends AbstractEntityDao {

    /**
     * Used only on export, to turn stored user keys into user names.
     */
    @ComponentImport
    private final UserAccessor userManager;

    private final GDPRSettingsManager GDPRSettingsManager;
    /**
     * Used only on import, to check that the configured run-tasks user name exists.
     */
    @ComponentImport
    private final UserAccessor userAccessor;
    private final DataRuleService dataRuleService;
    private final AnnouncingService announcingService;

    @Autowired
    public TroubleshootingService(ActiveObjects ao,
                                  GDPRSettingsManager GDPRSettingsManager,
                                  UserAccessor userAccessor,
                                  DataRuleService dataRuleService,
                                  AnnouncingService announcingService,
                                  UserAccessor userManager) {
        super(ao);

        this.GDPRSettingsManager = GDPRSettingsManager;
        this.userAccessor = userAccessor;
        this.dataRuleService = dataRuleService;
        this.announcingService = announcingService;
        this.userManager = userManager;
    }

    /**
     * The sections are built one after another, and each reads the clock on its own, so the
     * time-window counts in different sections refer to instants a few milliseconds apart.
     */
    public TroubleshootingModel getTroubleshootingData() {
        return TroubleshootingModel.builder()
                .global(getGlobalData())
                .accessStatistics(getAccessStatistics())
                .announcements(getAnnouncementData())
                .dataRules(getDataRulesData())
                .sensitiveData(getSensitiveData())
                .build();
    }

    /**
     * Carries the same five settings that setConfiguration writes, plus the full announcement
     * list, so this output can be passed straight back to uploadImportData.
     */
    public ExportModel getExportData() {
        return ExportModel.builder()
                .configuration(getConfiguratonData())
                .announcements(getAccouncements())
                .build();
    }

    /**
     * Settings are applied before announcements. The configuration and the announcement list are
     * dereferenced without checks, so both must be non-null.
     */
    public void uploadImportData(ExportModel exportModel) {
        setConfiguration(exportModel.getConfiguration());
        createAnnouncements(exportModel.getAnnouncements());
    }

    private void setConfiguration(ConfigurationModel configuration) {
        GDPRSettingsManager.setRowsPerPage(configuration.getRowsPerPage());
        GDPRSettingsManager.setTrackPageAccessStatistics(configuration.isTrackPageAccessStatistics());
        GDPRSettingsManager.setPurgeAccessStatisticsAfter(configuration.getPurgeAccessStatisticsAfter());

        // A name that resolves to no user leaves the stored run-tasks user as it was. A name that
        // resolves is stored as the user's own name.
        ConfluenceUser user = userAccessor.getUserByName(configuration.getRunTasksFromUser());
        if(user != null) {
            GDPRSettingsManager.setRunTasksFromUser(user.getName());
        }

        // The group is written as given, with no lookup, whether it is blank, null or names an
        // existing group.
        GDPRSettingsManager.setAllowedGroup(configuration.getRunGdprGroup());
    }

    private ConfigurationModel getConfiguratonData() {
        return ConfigurationModel.builder()
                .rowsPerPage(GDPRSettingsManager.getRowsPerPage())
                .purgeAccessStatisticsAfter(GDPRSettingsManager.getPurgeAccessStatisticsAfter())
                .runTasksFromUser(GDPRSettingsManager.getRunTasksFromUser())
                .runGdprGroup(GDPRSettingsManager.getAllowedGroup())
                .trackPageAccessStatistics(GDPRSettingsManager.getTrackPageAccessStatistics())
                .build();
    }

    private void createAnnouncements(List<CustomAnnouncingEntity> customAnnouncingEntities) {
        // The importing user from the request thread becomes the creator of every imported
        // announcement. The creator and last-modifier names in the export are not passed on.
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        // Each entry is handed to createAnnouncing on its own. Nothing here compares entries with
        // announcements that already exist.
        customAnnouncingEntities.forEach(entity -> {
            announcingService.createAnnouncing(confluenceUser,
                    entity.getIsActive(),
                    entity.getStartDate(),
                    entity.getEndDate(),
                    entity.getName(),
                    entity.getType(),
                    entity.getStyle(),
                    entity.getGroup(),
                    entity.getQuestionnaire(),
                    entity.getAnonymous(),
                    entity.getWindowSize(),
                    entity.getAccept(),
                    entity.getDecline(),
                    entity.getPinned(),
                    entity.getTitle(),
                    entity.getContent(),
                    entity.getPageId(),
                    entity.getBody());
        });
    }

    private List<CustomAnnouncingEntity> getAccouncements() {
        // Every announcement row is loaded, with no filter.
        List<AnnouncingEntity> entities = Lists.newArrayList(ao.find(AnnouncingEntity.class));
        List<CustomAnnouncingEntity> announcements = Lists.newArrayList();

        entities.forEach(entity -> {
            // The creator key is replaced on the loaded entity object before it is wrapped. A null
            // key, or a key that matches no user, becomes "unknown"; otherwise the key becomes the
            // user's name.
            if(entity.getCreator() == null) {
                entity.setCreator("unknown");
            } else {
                ConfluenceUser creator = userManager.getUserByKey(new UserKey(entity.getCreator()));
                if(creator == null) {
                    entity.setCreator("unknown");
                } else {
                    entity.setCreator(creator.getName());
                }
            }

            // The last modifier gets the same key-to-name rule as the creator above.
            if(entity.getLastModifier() == null) {
                entity.setLastModifier("unknown");
            } else {
                ConfluenceUser lastModifier = userManager.getUserByKey(new UserKey(entity.getLastModifier()));
                if(lastModifier == null) {
                    entity.setLastModifier("unknown");
                } else {
                    entity.setLastModifier(lastModifier.getName());
                }
            }

            announcements.add(new CustomAnnouncingEntity(entity));
        });

        return announcements;
    }

    public Global getGlobalData() {
        final Global data = Global.builder()
                .rowsPerPage(GDPRSettingsManager.getRowsPerPage())
                .purgeAccessStatisticsAfter(GDPRSettingsManager.getPurgeAccessStatisticsAfter())
                .isServiceUserDefined(StringUtils.isNotBlank(GDPRSettingsManager.getRunTasksFromUser()) ? Boolean.TRUE : Boolean.FALSE)
                .isRestrictedGroupDefined(StringUtils.isNotBlank(GDPRSettingsManager.getAllowedGroup()) ? Boolean.TRUE : Boolean.FALSE)
                .build();

        return data;
    }

    private Integer getUniqueUsersSize(Date timeStamp) {
        // A row with a null user name adds one null entry to the set, so it counts as one user.
        HashSet<String> results = new HashSet<>();
        // Every row newer than the cutoff is loaded into memory and de-duplicated by user name, so
        // the cost grows with the number of rows. For example, rows by alice, bob and alice give a
        // size of 2.
        List<AccessStatisticsEntity> data = Lists.newArrayList(ao.find(AccessStatisticsEntity.class, Query.select()
                .where("TIME_STAMP > ?", timeStamp)));
        data.forEach(d -> results.add(d.getUserName()));

        return results.size();
    }

    public AccessStatistics getAccessStatistics() {

        // This counts every access row whatever its age, expired rows included.
        final Integer totalEntitiesCount = ao.count(AccessStatisticsEntity.class, Query.select());

        // The windows use a strict "greater than", so a row stamped exactly at the cutoff falls
        // outside it. The int products stay small here (the day is 86,400,000 ms).
        final Date lastMinute = new Date(System.currentTimeMillis() - 60 * 1000);
        final Integer lastMinuteEntitiesCount = ao.count(AccessStatisticsEntity.class, Query.select()
                .where("TIME_STAMP > ?", lastMinute));

        final Date lastHour = new Date(System.currentTimeMillis() - 60 * 60 * 1000);
        final Integer lastHourEntitiesCount = ao.count(AccessStatisticsEntity.class, Query.select()
                .where("TIME_STAMP > ?", lastHour));

        final Date lastDay = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        final Integer lastDayEntitiesCount = ao.count(AccessStatisticsEntity.class, Query.select()
                .where("TIME_STAMP > ?", lastDay));

        // Each unique-user window runs a further find query over the same rows that the counts
        // above cover.
        final Integer lastMinuteUniqueUserCount = getUniqueUsersSize(lastMinute);
        final Integer lastHourUniqueUserCount = getUniqueUsersSize(lastHour);
        final Integer lastDayUniqueUserCount = getUniqueUsersSize(lastDay);

        // The long literal keeps the product from overflowing int. For 30 days it is 86,400,000 ×
        // 30 = 2,592,000,000, which is above Integer.MAX_VALUE.
        final Date expireDate = new Date(System.currentTimeMillis() - (24L * 60 * 60 * 1000 * GDPRSettingsManager.getPurgeAccessStatisticsAfter()));
        // This counts rows newer than the purge cutoff. Subtracting it from totalEntitiesCount
        // gives the rows older than the configured retention.
        final Integer entitiesAfterExpireDate = ao.count(AccessStatisticsEntity.class, Query.select()
                .where("TIME_STAMP > ?", expireDate));

        final AccessStatistics data = AccessStatistics.builder()
                .totalEntitiesCount(totalEntitiesCount)
                .lastMinuteEntitiesCount(lastMinuteEntitiesCount)
                .lastHourEntitiesCount(lastHourEntitiesCount)
                .lastDayEntitiesCount(lastDayEntitiesCount)
                .lastMinuteUniqueUserCount(lastMinuteUniqueUserCount)
                .lastHourUniqueUserCount(lastHourUniqueUserCount)
                .lastDayUniqueUserCount(lastDayUniqueUserCount)
                .configuration(Configuration.builder().enabled(GDPRSettingsManager.getTrackPageAccessStatistics()).build())
                .troubleshooting(Troubleshooting.builder().enitiesAfterExpireDate(entitiesAfterExpireDate).build())
                .build();

        return data;
    }

    public Announcements getAnnouncementData() {
        final Integer totalAnnouncementsCount = ao.count(AnnouncingEntity.class, Query.select());

        // Only rows whose IS_ACTIVE column equals TRUE are counted, so rows with a false or null
        // flag count only toward the total.
        final Integer enabledAnnouncementsCount = ao.count(AnnouncingEntity.class, Query.select()
                .where("IS_ACTIVE = ?", Boolean.TRUE));

        final Integer totalHistoryEntitiesCount = ao.count(AnnouncingHistoryEntity.class, Query.select());

        final Date lastMinute = new Date(System.currentTimeMillis() - 60 * 1000);
        final Integer lastMinuteHistoryEntitiesCount = ao.count(AnnouncingHistoryEntity.class, Query.select()
                .where("TIME_STAMP > ?", lastMinute));

        final Date lastHour = new Date(System.currentTimeMillis() - 60 * 60 * 1000);
        final Integer lastHourHistoryEntitiesCount = ao.count(AnnouncingHistoryEntity.class, Query.select()
                .where("TIME_STAMP > ?", lastHour));

        final Date lastDay = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        final Integer lastDayHistoryEntitiesCount = ao.count(AnnouncingHistoryEntity.class, Query.select()
                .where("TIME_STAMP > ?", lastDay));

        List<AnnouncingEntity> entities = Lists.newArrayList(ao.find(AnnouncingEntity.class));
        List<AnnouncingModel> announcements = Lists.newArrayList();
        // Each entity is wrapped with null as the second constructor argument, and no user names
        // are resolved here, unlike in the export.
        entities.forEach(e -> announcements.add(new AnnouncingModel(e, null)));

        final Announcements data = Announcements.builder()
                .totalAnnouncementsCount(totalAnnouncementsCount)
                .enabledAnnouncementsCount(enabledAnnouncementsCount)
                .totalHistoryEntitiesCount(totalHistoryEntitiesCount)
                .lastMinuteHistoryEntitiesCount(lastMinuteHistoryEntitiesCount)
                .lastHourHistoryEntitiesCount(lastHourHistoryEntitiesCount)
                .lastDayHistoryEntitiesCount(lastDayHistoryEntitiesCount)
                .configuration(de.telnevia.confluence.gdpr.model.troobleshooting.announcing.Configuration
                        .builder()
                        .announcements(announcements)
                        .build())
                .build();

        return data;
    }

    public DataRules getDataRulesData() {

        final Integer totalDataRulesCount = ao.count(DataRuleEntity.class, Query.select());

        final Integer enabledDataRulesCount = ao.count(DataRuleEntity.class, Query.select()
                .where("IS_ACTIVE = ?", Boolean.TRUE));

        final Integer totalHistoryEntitiesCount = ao.count(DataRuleHistoryEntity.class, Query.select());

        // This section has an hour and a day window but no one-minute window.
        final Date lastHour = new Date(System.currentTimeMillis() - 60 * 60 * 1000);
        final Integer lastHourHistoryEntitiesCount = ao.count(DataRuleHistoryEntity.class, Query.select()
                .where("TIME_STAMP > ?", lastHour));

        final Date lastDay = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        final Integer lastDayHistoryEntitiesCount = ao.count(DataRuleHistoryEntity.class, Query.select()
                .where("TIME_STAMP > ?", lastDay));

        List<DataRuleEntity> entities = Lists.newArrayList(ao.find(DataRuleEntity.class));
        List<DataRuleModel> rules = Lists.newArrayList();
        // Conversion goes through DataRuleService, so the rules appear in the same model form that
        // service produces.
        entities.forEach(e -> rules.add(dataRuleService.entityToModel(e)));

        final DataRules data = DataRules.builder()
                .totalDataRulesCount(totalDataRulesCount)
                .enabledDataRulesCount(enabledDataRulesCount)
                .totalHistoryEntitiesCount(totalHistoryEntitiesCount)
                .lastHourHistoryEntitiesCount(lastHourHistoryEntitiesCount)
                .lastDayHistoryEntitiesCount(lastDayHistoryEntitiesCount)
                .configuration(de.telnevia.confluence.gdpr.model.troobleshooting.datarules.Configuration.builder().rules(rules).build())
                .build();

        return data;
    }

    public SensitiveData getSensitiveData() {

        // Only row counts are reported for sensitive-data monitoring. No rows are loaded.
        final Integer historyEntitiesCount = ao.count(SensitiveDataMonitoringHistoryEntity.class, Query.select());

        final Integer metaEntitiesCount = ao.count(SensitiveDataMonitoringMetaEntity.class, Query.select());

        final SensitiveData data = SensitiveData.builder()
                .historyEntitiesCount(historyEntitiesCount)
                .metaEntitiesCount(metaEntitiesCount)
                .build();

        return data;
    }
}
