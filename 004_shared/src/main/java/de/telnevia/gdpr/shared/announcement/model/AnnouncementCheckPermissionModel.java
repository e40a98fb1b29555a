/*
 * Lombok data holder, with a builder, that sorts strings into three separate lists named ok,
 * warning and error.
 */
package de.telnevia.gdpr.shared.announcement.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AnnouncementCheckPermissionModel {
    private List<String> ok;
    private List<String> warning;
    private List<String> error;

}
