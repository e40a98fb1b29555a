/*
 * Lets four date properties of AnnouncementModel be set from strings, for example during JSON
 * import.
 */
package de.telnevia.gdpr.shared.announcement.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.telnevia.gdpr.shared.general.util.GDPRDateTimeUtils;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class AnnouncementImportModel extends AnnouncementModel {
    /**
     * Each of these String setters parses its argument with GDPRDateTimeUtils.parseStringToDate
     * and hands the resulting Date to the inherited Date-accepting setter. What happens on null or
     * unparseable input is decided by that utility.
     */
    public void setStartDate(String startDate) {
        Date date = GDPRDateTimeUtils.parseStringToDate(startDate);
        super.setStartDate(date);
    }

    public void setEndDate(String endDate) {
        Date date = GDPRDateTimeUtils.parseStringToDate(endDate);
        super.setEndDate(date);

    }

    public void setCreationDate(String creationDate) {
        Date date = GDPRDateTimeUtils.parseStringToDate(creationDate);
        super.setCreationDate(date);

    }

    public void setModificationDate(String modificationDate) {
        Date date = GDPRDateTimeUtils.parseStringToDate(modificationDate);
        super.setModificationDate(date);

    }

}
