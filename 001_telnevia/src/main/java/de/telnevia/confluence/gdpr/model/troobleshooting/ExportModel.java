/*
 * Bundles a list of announcement entities with a ConfigurationModel so both can be exported or
 * imported as one unit. The construction routes differ in what they leave null. Only the
 * no-argument constructor fills both fields, while the single-list constructor and a builder left
 * partly unset leave the missing part null.
 */
package de.telnevia.confluence.gdpr.model.troobleshooting;

import de.telnevia.confluence.gdpr.model.troobleshooting.announcing.CustomAnnouncingEntity;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Model to store stuff the administrator might need to export or import
 */
public class ExportModel {
    private List<CustomAnnouncingEntity> announcements;
    private ConfigurationModel configuration;

    public ExportModel() {
        // Passes a zero-length array, so the default model is given no announcement entities to
        // start with.
        this.announcements = Lists.newArrayList(new CustomAnnouncingEntity[0]);
        this.configuration = new ConfigurationModel();
    }

    /**
     * Copies references only: the new model shares the same list and configuration objects, so
     * adding to one model's announcements changes the other's too.
     */
    public ExportModel(ExportModel exportModel) {
        this.announcements = exportModel.announcements;
        this.configuration = exportModel.configuration;
    }

    public ExportModel(
            List<CustomAnnouncingEntity> announcements,
            ConfigurationModel configuration)
    {
        this.announcements = announcements;
        this.configuration = configuration;
    }

    /**
     * Leaves configuration null, so callers reading getConfiguration on such a model must handle
     * null.
     */
    public ExportModel(List<CustomAnnouncingEntity> announcements) {
        this.announcements = announcements;
    }

    public static ExportModelBuilder builder() {
        return new ExportModelBuilder();
    }

    public List<CustomAnnouncingEntity> getAnnouncements() {
        return this.announcements;
    }
    
    public ConfigurationModel getConfiguration() {
        return this.configuration;
    }

    public void setAnnouncements(List<CustomAnnouncingEntity> announcements) {
        this.announcements = announcements;
    }

    public void setConfiguration(ConfigurationModel configuration) {
        this.configuration = configuration;
    }

    public static class ExportModelBuilder {
        private List<CustomAnnouncingEntity> announcements;
        private ConfigurationModel configuration;

        ExportModelBuilder() {
        }

        public ExportModelBuilder announcements(List<CustomAnnouncingEntity> announcements) {
            this.announcements = announcements;
            return this;
        }

        public ExportModelBuilder configuration(ConfigurationModel configuration) {
            this.configuration = configuration;
            return this;
        }

        public ExportModel build() {
            return new ExportModel(this.announcements, this.configuration);
        }

        /**
         * ConfigurationModel has no toString override, so the configuration part prints in the
         * default class-name-and-hash form.
         */
        public String toString() {
            return "ExportModel.ExportModelBuilder(announcements=" + this.announcements + ", configuration=" + this.configuration + ")";
        }
    }
}
