/*
 * Computes the index window of one page over a list of known size, taking the configured
 * rows-per-page setting when the caller passes none.
 */
package de.telnevia.gdpr.shared.general.util;

import de.telnevia.gdpr.shared.general.manager.IGDPRSettingsManager;
import de.telnevia.gdpr.shared.general.model.GDPRPaginationPageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GDPRPaginationUtils {

    private static final Logger log = LoggerFactory.getLogger(GDPRPaginationUtils.class);

    private final IGDPRSettingsManager settingsManager;

    public GDPRPaginationUtils(IGDPRSettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public GDPRPaginationPageModel getPagePaginationObject(Integer currentPageNum, Integer rowsPerPage, int size) {
        if (currentPageNum == null) {
            currentPageNum = 0;
        }
        if (rowsPerPage == null) {
            rowsPerPage = settingsManager.getRowsPerPage();
        }
        // Start and end are clamped into 0..size, so a page past the end yields an empty window.
        // Example: size 25, 10 rows, page 2 gives start 20, end 25 and 3 total pages.
        int start = Math.min(currentPageNum * rowsPerPage, size);
        if (start < 0) {
            start = 0;
        }
        int end = start + rowsPerPage;
        if (end > size) {
            end = size;
        }
        int totalPages = (int) Math.ceil(size / (double) rowsPerPage);
        return GDPRPaginationPageModel.builder().page(currentPageNum).size(size).total(totalPages).startAt(start).lastAt(end).build();
    }

}
