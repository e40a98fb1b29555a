/*
 * Serves plugin settings as JSON over REST at /plugin-settings and stores them through
 * GDPRSettingsManager. Reading the full settings and saving them both require userManager's
 * admin-or-allowed-group check, while the /for-user subset is returned without that check.
 * GDPRException is turned into a response by GDPRExceptionHandler rather than propagated.
 */
package de.telnevia.gdpr.settings.rest;

import com.google.gson.Gson;

import de.telnevia.gdpr.general.manager.GDPRSettingsManager;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GDPRSettingsModel;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/plugin-settings")
@Produces({ MediaType.APPLICATION_JSON })
@Component
public class PluginSettingsRest {
	private final GDPRSettingsManager gdprSettingsManager;
	private final IGDPRUserManager userManager;

	@Autowired
	public PluginSettingsRest(GDPRSettingsManager gdprSettingsManager, IGDPRUserManager userManager) {
		this.gdprSettingsManager = gdprSettingsManager;
		this.userManager = userManager;
	}

	@GET
	@Path("/")
	public Response getPluginSettings() {
		try {
			// Throws GDPRException when the check fails, which the catch below converts into the
			// error response.
			userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can get plugin settings");

			GDPRSettingsModel pluginSettings = gdprSettingsManager.getPluginSettings();
			// The stored run-tasks value may be a user key or a name; it is resolved so the client
			// always sees a user name when a match exists.
			GDPRUserModel user = userManager.getUserByKeyOrName(pluginSettings.getRunTasksFromUser());
			// With no matching user the stored value is returned as it is.
			if (user != null) {
				pluginSettings.setRunTasksFromUser(user.getUserName());
			}
			return Response.ok().entity(new Gson().toJson(pluginSettings)).build();
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
	}

	@GET
	@Path("/for-user")
	public Response getUserVisiblePluginSettings() {
		try {
			// No permission check here, so any caller reaching this endpoint gets this subset.
			return Response.ok().entity(new Gson().toJson(gdprSettingsManager.getUserVisiblePluginSettings())).build();
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
	}

	@POST
	@Path("/")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response savePluginSettings(GDPRSettingsModel psm) {
		try {
			// Only the check sits in the try block; on failure nothing below runs and no setting
			// changes.
			userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can save plugin settings");
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
		// FOR MORE COMPLEX VALIDATIONS TRY VALIDATIONS IN THE MODEL: GDPRSettingsModel
		gdprSettingsManager.setRowsPerPage(psm.getRowsPerPage());
		gdprSettingsManager.setPurgeAccessStatisticsAfter(psm.getPurgeAccessStatisticsAfter());
		gdprSettingsManager.setRunTasksFromUser(psm.getRunTasksFromUser());
		gdprSettingsManager.setAllowedGroup(psm.getAllowedGroup());
		gdprSettingsManager.setTrackIssueAccessStatistics(psm.getTrackIssueAccessStatistics());
		gdprSettingsManager.setTrackAmplitudeStatistics(psm.getTrackAmplitudeStatistics());
		// Model and manager names differ here: execution count feeds the history count, and
		// execution entries feed the entries count.
		gdprSettingsManager.setExecutionHistoryCount(psm.getExecutionCount());
		gdprSettingsManager.setExecutionEntriesCount(psm.getExecutionEntries());
		gdprSettingsManager.setTaskTimeout(psm.getTimeout());
		gdprSettingsManager.setShowAnnouncementInRealTime(psm.getShowAnnouncementInRealTime());

		// Empty 200 response; the saved values are not echoed back.
		return Response.ok().build();
	}
}
