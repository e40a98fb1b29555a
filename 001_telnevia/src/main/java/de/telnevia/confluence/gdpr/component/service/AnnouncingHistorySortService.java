/*
 * Sorts announcement-history models in place by a named order: "dateAsc" and "dateDesc" order by
 * timestamp, "user" orders by the model's user string, and any other value leaves the list
 * unchanged.
 */
package de.telnevia.confluence.gdpr.component.service;

import de.telnevia.confluence.gdpr.model.AnnouncingHistoryModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AnnouncingHistorySortService {
    public void sortEvents(List<AnnouncingHistoryModel> announcingHistoryModels, String sortBy) {
        if ("dateAsc".equals(sortBy)) {
            Collections.sort(announcingHistoryModels, new Comparator<AnnouncingHistoryModel>() {
                @Override
                public int compare(AnnouncingHistoryModel event1, AnnouncingHistoryModel event2) {
                    return event1.getTimeStamp().compareTo(event2.getTimeStamp());
                }
            });
        }
        if ("dateDesc".equals(sortBy)) {
            Collections.sort(announcingHistoryModels, new Comparator<AnnouncingHistoryModel>() {
                @Override
                public int compare(AnnouncingHistoryModel event1, AnnouncingHistoryModel event2) {
                    // event2 and event1 are swapped to give newest first.
                    return event2.getTimeStamp().compareTo(event1.getTimeStamp());
                }
            });
        }
        if ("user".equals(sortBy)) {
            Collections.sort(announcingHistoryModels, new Comparator<AnnouncingHistoryModel>() {
                @Override
                public int compare(AnnouncingHistoryModel event1, AnnouncingHistoryModel event2) {
                    // Compares the model's user string as stored. For models built by
                    // AnnouncingHistoryService, this is an HTML link for known users rather than a
                    // plain name.
                    return event1.getUser().compareTo(event2.getUser());
                }
            });
        }
    }
}
