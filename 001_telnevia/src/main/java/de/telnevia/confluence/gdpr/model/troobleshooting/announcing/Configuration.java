/*
 * Wraps a list of announcement models in one mutable object. Lombok's @Builder on the
 * package-private constructor generates the builder, and the getter returns the same list
 * reference the object stores.
 */
package de.telnevia.confluence.gdpr.model.troobleshooting.announcing;

import de.telnevia.confluence.gdpr.model.AnnouncingModel;

import java.util.List;

import lombok.Builder;

/**
 * Configuration model for announcing
 */
public class Configuration {

    private List<AnnouncingModel> announcements;

    @Builder
    Configuration(List<AnnouncingModel> announcements) {
        this.announcements = announcements;
    }

    public List<AnnouncingModel> getAnnouncements() {
        return announcements;
    }

    public void setAnnouncements(List<AnnouncingModel> announcements) {
        this.announcements = announcements;
    }

}
