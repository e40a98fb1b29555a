/*
 * Holds one nullable Boolean flag for access statistics, set through the Lombok-generated builder,
 * the package-private constructor or the setter.
 */
package de.telnevia.confluence.gdpr.model.troobleshooting.access;

import lombok.Builder;

/**
 * Configuration model for access statistics
 */
public class Configuration {

    private Boolean enabled;

    @Builder
    Configuration(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

}
