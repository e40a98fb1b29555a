/*
 * Records each user's first response to an announcement and clears the matching cache, and builds
 * announcement history statistics either as a paginated result or as an export file. Both
 * statistics paths share one private pipeline: an admin check, then the manager's filtered history
 * query, then dropping entries for trashed announcements, an optional name filter, an in-place
 * sort and finally filling in user names. The public methods differ only in how the dates arrive
 * (strings or Date) and in what they return.
 */
package de.telnevia.gdpr.shared.announcement.service;

import de.telnevia.gdpr.shared.announcement.manager.IAnnouncementCacheManager;
import de.telnevia.gdpr.shared.announcement.manager.IAnnouncementHistoryManager;
import de.telnevia.gdpr.shared.announcement.manager.IAnnouncementManager;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementHistoryModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementStatisticExportModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncingHistorySearchResultModel;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;
import de.telnevia.gdpr.shared.general.model.GDPRExportType;
import de.telnevia.gdpr.shared.general.model.GDPRPaginationPageModel;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.general.service.GDPRExportService;
import de.telnevia.gdpr.shared.general.util.GDPRDateTimeUtils;
import de.telnevia.gdpr.shared.general.util.GDPRPaginationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AnnouncementHistoryService {

    private final IAnnouncementHistoryManager announcementHistoryManager;
    private final IAnnouncementManager announcementManager;
    private final AnnouncementHistorySortService announcementHistorySortService;
    private final IGDPRUserManager userManager;
    private final IAnnouncementCacheManager announcementCacheManager;
    private final GDPRPaginationUtils paginationUtils;
    private final GDPRExportService exportService;

    public AnnouncementHistoryService(
            IAnnouncementHistoryManager announcementHistoryManager,
            IAnnouncementManager announcementManager,
            AnnouncementHistorySortService announcementHistorySortService,
            IGDPRUserManager userManager,
            IAnnouncementCacheManager announcementCacheManager,
            GDPRPaginationUtils paginationUtils,
            GDPRExportService exportService)
    {
        this.announcementHistoryManager = announcementHistoryManager;
        this.announcementManager = announcementManager;
        this.announcementHistorySortService = announcementHistorySortService;
        this.userManager = userManager;
        this.announcementCacheManager = announcementCacheManager;
        this.paginationUtils = paginationUtils;
        this.exportService = exportService;
    }

    /**
     * Does nothing if no announcement has this id. A caller who is not logged in is recorded under
     * the shared key "anonymous".
     */
    public void updateAnnouncementForUser(final String answer,
                                          final String questionnaire,
                                          final Integer id,
                                          final String ip) {
        log.debug("updateAnnouncementForUser");
        AnnouncementModel announcement = announcementManager.getById(id);

        if (announcement != null) {
            GDPRUserModel userModel = userManager.getLoggedUser();
            String userKey = userModel == null ? "anonymous"
                    : userModel.getUserKey();
            // A history entry is written only once per announcement and user key, so repeated
            // calls keep the first answer. Because every anonymous caller shares one key, only the
            // first anonymous response to an announcement is stored.
            if(!announcementHistoryManager.isVisitedAlready(id, userKey))
                announcementHistoryManager.createEntity(id,
                        announcement.getVersion(),
                        announcement.getName(),
                        userKey,
                        answer,
                        questionnaire,
                        ip);
            // The cache is cleared even when no new entry was written. A logged-in user clears
            // only their own cache, while anonymous callers bulk-remove the "anonymous" entries.
            if(userModel != null) {
                log.debug(String.format("cleanUserCache, userKey: %s", userKey));
                announcementCacheManager.cleanUserCache(userKey);
            } else {
                log.debug("clean anonymous cache");
                announcementCacheManager.removeBulk("anonymous");
            }
        }
    }

    /**
     * Pagination is computed over the full filtered list, so total and acceptedCount cover every
     * matching entry, not just the returned page.
     */
    public AnnouncingHistorySearchResultModel getAnnouncementsStatistics(final Integer page, final Integer limit,
                                                                         final String userKey, final Integer version,
                                                                         final Integer announcingId,
                                                                         final String fromDate, final String toDate,
                                                                         final String orderBy, final String partName) {
        List<AnnouncementHistoryModel> announcementHistoryModels = this.getAnnouncementsStatistics(userKey, version, announcingId,
                GDPRDateTimeUtils.parseStringToDate(fromDate),
                GDPRDateTimeUtils.parseStringToDate(toDate), orderBy, partName);

        GDPRPaginationPageModel paginationPageModel = paginationUtils.getPagePaginationObject(page, limit, announcementHistoryModels.size());

        return AnnouncingHistorySearchResultModel
                .builder()
                .page(paginationPageModel.getPage())
                .total(paginationPageModel.getTotal())
                .count(paginationPageModel.getSize())
                .acceptedCount(announcementHistoryModels
                        .stream()
                        .filter(AnnouncementHistoryModel::isAccepted)
                        .count())
                .items(announcementHistoryModels
                        .subList(paginationPageModel.getStartAt(),
                                paginationPageModel.getLastAt())
                )
                .build();
    }

    /**
     * Returns every matching entry with no pagination. The filter dates come already parsed as
     * Date values from the request model.
     */
    public File exportAnnouncementStatistic(AnnouncementStatisticExportModel requestModel) {
        GDPRExportExtension extension = exportService.getExportExtension(requestModel.getExtension());
        List<AnnouncementHistoryModel> announcementHistoryModels = this.getAnnouncementsStatistics(requestModel.getUserKey(), requestModel.getVersion(),
                requestModel.getAnnouncingId(), requestModel.getFromDate(), requestModel.getToDate(),
                requestModel.getOrderBy(), requestModel.getPartName());
        return exportService.export(GDPRExportType.ANNOUNCEMENT, extension, announcementHistoryModels);
    }

    private List<AnnouncementHistoryModel> getAnnouncementsStatistics(final String userKey, final Integer version,
                                                                      final Integer announcingId,
                                                                      final Date fromDate, final Date toDate,
                                                                      final String orderBy, final String partName) {
        // Runs before any query, so a caller who is neither an admin nor in an allowed group gets
        // an exception on both the paged path and the export path.
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can get announcing statistic");

        List<AnnouncementHistoryModel> announcingHistoryModels = announcementHistoryManager
                .getFilteredHistoryAnnouncements(userKey, announcingId, version,
                        fromDate, toDate);
        // Trashed ids are gathered into a List, so each history entry is checked with a linear
        // contains.
        List<Integer> trashAnnouncementsIds = announcementManager.getTrashAnnouncements().stream().map(AnnouncementModel::getId).collect(Collectors.toList());

        // Skip history entries of announcements that are in the trash.
        announcingHistoryModels = announcingHistoryModels
                .stream()
                .filter(historyModel -> !trashAnnouncementsIds.contains(historyModel.getAnnouncingId()))
                .collect(Collectors.toList());

        // A null partName skips name filtering. An empty partName keeps every entry whose
        // announcement has a non-null name, because containsIgnoreCase matches an empty search
        // string, while a null name never matches.
        if(partName != null){
            List<Integer> announcementIds = announcingHistoryModels
                    .stream()
                    .map(AnnouncementHistoryModel::getAnnouncingId)
                    .collect(Collectors.toList());
            // The id list may hold the same announcement id many times, one for each history
            // entry.
            List<AnnouncementModel> announcementModels = announcementManager.getByIds(announcementIds);
            announcementModels = announcementModels
                    .stream()
                    .filter(announcement -> StringUtils.containsIgnoreCase(announcement.getName(), partName))
                    .collect(Collectors.toList());
            List<AnnouncementHistoryModel> filteredByPartName = new ArrayList<>();
            // The outer loop runs over history entries, so the original order is kept. The break
            // stops an entry from being added twice when several matching announcements share its
            // id.
            for(AnnouncementHistoryModel announcementHistory: announcingHistoryModels){
                for(AnnouncementModel announcement: announcementModels){
                    if(announcement.getId().intValue() == announcementHistory.getAnnouncingId()){
                        filteredByPartName.add(announcementHistory);
                        break;
                    }
                }
            }
            announcingHistoryModels = filteredByPartName;
        }

        // sortEvents sorts the list in place, so it runs after filtering has produced the final
        // list. An unknown orderBy leaves the list in filter order.
        announcementHistorySortService.sortEvents(announcingHistoryModels, orderBy);

        // Costs one user lookup per entry that is not skipped.
        announcingHistoryModels.forEach(this::fillHistoryModel);

        return announcingHistoryModels;
    }

    /**
     * Sets userName to "anonymous" unless the lookup by the entry's user key returns a user, in
     * which case that user's name is used. The lookup is skipped when the entry's getName() equals
     * "anonymous".
     */
    private void fillHistoryModel(AnnouncementHistoryModel announcementHistory) {
        String userName = "anonymous";
        if(!userName.equals(announcementHistory.getName())){
            GDPRUserModel userModel = userManager.getUserByKeyOrReturnAnonymousUser(announcementHistory.getUser());
            if(userModel != null)
                userName = userModel.getUserName();
        }
        announcementHistory.setUserName(userName);
    }

    /**
     * Delegates straight to the history manager; no cache is cleared here.
     */
    public void deleteHistoryByAnnouncementId(int id) {
        announcementHistoryManager.clearAnnouncing(id);
    }
}
