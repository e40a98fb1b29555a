/*
 * Sorts announcement history entries in place by time stamp, oldest or newest first, or by user
 * key.
 */
package de.telnevia.gdpr.shared.announcement.service;

import de.telnevia.gdpr.shared.announcement.model.AnnouncementHistoryModel;

import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AnnouncementHistorySortService {
    public static final String DEFAULT_SORT = "dateDesc";

    /**
     * A null sortBy falls back to "dateDesc" (newest first). Any other unrecognized value matches
     * none of the checks and leaves the list unchanged. A null time stamp or user value throws
     * NullPointerException while sorting.
     */
    public void sortEvents(List<AnnouncementHistoryModel> announcementHistoryModels, String sortBy) {
        if (sortBy == null) sortBy = DEFAULT_SORT;

        if ("dateAsc".equals(sortBy))
            announcementHistoryModels.sort(Comparator.comparing(AnnouncementHistoryModel::getTimeStamp));

        if ("dateDesc".equals(sortBy))
            announcementHistoryModels.sort(Comparator.comparing(AnnouncementHistoryModel::getTimeStamp).reversed());

        if ("user".equals(sortBy))
            announcementHistoryModels.sort(Comparator.comparing(AnnouncementHistoryModel::getUser));
    }
}
