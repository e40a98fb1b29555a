/*
 * Lombok-generated mutable holder for server, time zone, license and plugin settings, built
 * through the builder or the package-private all-args constructor.
 */
package de.telnevia.gdpr.shared.general.model;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Setter
public class GeneralConfigModel {

  private String serverType;
  private String serverTimeZone;
  private String serverTimeOffset;
  /**
   * Kept as a plain string, not a PluginLicenseStatus value.
   */
  private String licenseStatus;
  private boolean isAmplitudeEnabled;
  private String pluginVersion;
  private String userAccountId;
  private List<String> availableLicenses;
}
