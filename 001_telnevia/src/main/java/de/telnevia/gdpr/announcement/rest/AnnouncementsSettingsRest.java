/*
 * Serves the real-time display setting to any caller, anonymous ones included, reading it from
 * GDPRSettingsManager on every request. The flag and the key showAnnouncementInRealTime are passed
 * to Maps.getMapData and the result is serialized with GDPRJsonUtils.toJson; there is no logging
 * or exception handling.
 */
package de.telnevia.gdpr.announcement.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import de.telnevia.gdpr.shared.util.Maps;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/announcements-settings")
@Produces(MediaType.APPLICATION_JSON)
@Component
public class AnnouncementsSettingsRest {

    private static final Logger log = LoggerFactory.getLogger(AnnouncementsSettingsRest.class);

    /**
     * The field carries the same name as its type, so GDPRSettingsManager inside this class refers
     * to this injected instance.
     */
    private final GDPRSettingsManager GDPRSettingsManager;

    @Autowired
    public AnnouncementsSettingsRest(GDPRSettingsManager gdprSettingsManager) {
        GDPRSettingsManager = gdprSettingsManager;
    }

    @GET
    @Path("/")
    @AnonymousAllowed
    public Response getSettings() {
        return Response.ok(
                GDPRJsonUtils.toJson(
                        Maps.getMapData("showAnnouncementInRealTime", GDPRSettingsManager.getShowAnnouncementInRealTime())
                )
        ).build();
    }
}
