/*
 * Carries a user's key, names, email, enabled flag and a string map of avatar URLs as a Lombok
 * bean with a builder and both constructors.
 */
package de.telnevia.gdpr.shared.general.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Builder
@Data
@NoArgsConstructor
public class GDPRUserModel {

    private String userKey;
    private String userName;
    private String emailAddress;
    private String displayName;
    private Boolean isEnabled;
    private Map<String, String> avatarUrls;

}
