/*
 * Serves the announcement REST resource, from filtered search and single reads through edits,
 * lifecycle actions, import and export, and template and lookup queries. Every endpoint has the
 * same shape: build a GDPRLogHelper named after the method, log start, delegate to the one shared
 * AnnouncementService, log stop, and wrap the serialized result in a 200 response. A GDPRException
 * is mapped to a response by GDPRExceptionHandler.handler, except in getAnnouncement and
 * createAnnouncement, which have no catch. Each endpoint uses one of three GDPRJsonUtils
 * serializers: getGsonWithDateFormat, getGsonDisableHtmlEscaping, or the plain toJson.
 */
package de.telnevia.gdpr.announcement.rest;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import de.telnevia.gdpr.shared.announcement.model.AnnouncementDraftModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementImportModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementSimpleModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementTemplateModel;
import de.telnevia.gdpr.shared.announcement.service.AnnouncementService;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.model.GDPRPublishModel;
import de.telnevia.gdpr.shared.general.model.GDPRSearchResultModel;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.general.util.GDPRLogHelper;

import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;

@Path("/announcements")
@Produces(MediaType.APPLICATION_JSON)
@Component
public class AnnouncementsRest {

    /**
     * Receives only the debug start and stop lines from each endpoint; failures are not logged
     * here, only handed to GDPRExceptionHandler.
     */
    private static final Logger log = LoggerFactory.getLogger(AnnouncementsRest.class);

    /**
     * The only collaborator; every endpoint forwards its work here, and this class adds no state
     * of its own between requests.
     */
    private final AnnouncementService announcementService;

    @Autowired
    public AnnouncementsRest(AnnouncementService announcementService) {
        this.announcementService = announcementService;
    }

    /**
     * Of the endpoints in this class, only this one carries AnonymousAllowed, so it can be called
     * without a logged-in user. Omitted Integer or Boolean query parameters arrive as null, while
     * the primitive isFullMatchByName becomes false. The query parameter status is bound to
     * isEnable.
     */
    @GET
    @Path("/")
    @AnonymousAllowed
    public Response getAnnouncements(
            @QueryParam("announcementType") String announcementType,
            @QueryParam("page") Integer page,
            @QueryParam("limit") Integer limit,
            @QueryParam("name") String name,
            @QueryParam("isFullMatchByName") boolean isFullMatchByName,
            @QueryParam("status") Boolean isEnable,
            @QueryParam("type") String type,
            @QueryParam("groups") String groups,
            @QueryParam("content") String content,
            @QueryParam("lastModifier") String lastModifier,
            @QueryParam("fromDate") String fromDate,
            @QueryParam("toDate") String toDate,
            @QueryParam("orderBy") String orderBy,
            @QueryParam("style") String style,
            @QueryParam("sortByStatus") String sortByStatus,
            @QueryParam("sortByTemplateName") String sortByTemplateName,
            @QueryParam("sortByParentContent") String sortByParentContent,
            @QueryParam("sortByCanView") String sortByCanView,
            @QueryParam("sortByResponseStatus") String sortByResponseStatus
    ) {
        // The empty anonymous class exists so getEnclosingMethod() returns the enclosing method's
        // name, here getAnnouncements, which the helper uses to label its start and stop lines;
        // the same idiom opens every endpoint below.
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            // The service takes the arguments in a different order from the query parameters: type
            // comes before isEnable, and content before groups. For
            // status=true&type=x&groups=g&content=c the call passes x, true, c, g in those
            // positions, so a change to the service signature must be matched by position here.
            GDPRSearchResultModel<AnnouncementSimpleModel> result =
                    announcementService.getAnnouncements(
                            announcementType, page, limit, name, isFullMatchByName, type,
                            isEnable, content, groups, style, lastModifier, fromDate, toDate,
                            orderBy, sortByStatus, sortByTemplateName, sortByParentContent,
                            sortByCanView, sortByResponseStatus
                    );
            log.debug(logHelper.stop());
            // The search result uses getGsonWithDateFormat, the same serializer as the single-item
            // reads, not the plain toJson used by the create, publish and template endpoints.
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(result)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            // The status code and body of the failure response are decided inside
            // GDPRExceptionHandler, not in this class.
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/{id}")
    public Response getAnnouncement(@PathParam("id") int id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        // Unlike its neighbours this call has no try/catch, so an exception from getAnnouncement
        // bypasses GDPRExceptionHandler and the stop line is not written.
        AnnouncementModel announcementModel = announcementService.getAnnouncement(id);
        log.debug(logHelper.stop());
        return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(announcementModel)).build();
    }

    @GET
    @Path("/{id}/draft")
    public Response getDraftAnnouncementByParentId(@PathParam("id") int id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            AnnouncementDraftModel draftAnnouncement =
                    announcementService.getDraftAnnouncementByParentId(id);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(draftAnnouncement)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/{id}/versions")
    public Response getAnnouncementVersions(@PathParam("id") int id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            List<AnnouncementModel> announcementModel =
                    announcementService.getAnnouncementVersions(id);
            log.debug(logHelper.stop());
            return
                    Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(announcementModel)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/import")
    public Response importAnnouncements(List<AnnouncementImportModel> announcementModels) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            List<String> result = announcementService.importAnnouncements(announcementModels);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(result)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/export/{id}")
    public Response exportAnnouncement(@PathParam("id") int id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            AnnouncementModel result = announcementService.exportAnnouncementById(id);
            log.debug(logHelper.stop());
            // Export is the only endpoint that uses getGsonDisableHtmlEscaping; it writes dates in
            // the format of the other reads, which the import parses.
            return Response.ok(GDPRJsonUtils.getGsonDisableHtmlEscaping().toJson(result)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/{id}/versions/count")
    public Response getAnnouncementVersionsCount(@PathParam("id") int id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            // The stop marker is written before the service call, so if
            // getAnnouncementVersionsCount throws, the catch below writes stop a second time.
            log.debug(logHelper.stop());
            // The count goes to Response.ok as the entity without passing through GDPRJsonUtils,
            // so how it is written is left to the framework's writer for the class-level JSON
            // media type.
            return Response.ok(announcementService.getAnnouncementVersionsCount(id)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/")
    public Response createAnnouncement() {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        // No try/catch here either, so an exception from createSimpleAnnouncement leaves the
        // method without a mapped response or a stop line.
        AnnouncementModel announcement = announcementService.createSimpleAnnouncement();
        log.debug(logHelper.stop());
        return Response.ok(GDPRJsonUtils.toJson(announcement)).build();
    }

    @POST
    @Path("/{id}/publish")
    public Response publishAnnouncement(
            @PathParam("id") int id,
            @RequestBody GDPRPublishModel publishAnnouncement) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            AnnouncementModel announcementModel =
                    announcementService.publishAnnouncement(id, publishAnnouncement);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(announcementModel)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @PUT
    @Path("/{id}")
    public Response updateAnnouncement(
            @PathParam("id") int id,
            @RequestBody AnnouncementModel announcingModelRequest) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            // The path id overwrites any id in the body before the update, so PUT /announcements/5
            // with a body carrying id 9 updates announcement 5.
            announcingModelRequest.setId(id);
            AnnouncementModel announcementModel =
                    announcementService.updateAnnouncing(announcingModelRequest);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(announcementModel)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @PUT
    @Path("{id}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateStatus(
            @PathParam("id") int id,
            @QueryParam("isActive") boolean isActive
    ) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            AnnouncementModel announcingModel = announcementService.updateAnnouncementStatus(
                    id, isActive
            );
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(announcingModel)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @DELETE
    @Path("/{id}")
    public Response deleteAnnouncement(@PathParam("id") int id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            announcementService.deleteAnnouncing(id);
            log.debug(logHelper.stop());
            // A successful delete answers 200 with an empty body rather than returning the removed
            // model.
            return Response.ok().build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/{id}/revert")
    public Response revertAnnouncement(@PathParam("id") int id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            AnnouncementModel announcementModel =
                    announcementService.revertAnnouncement(id);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(announcementModel)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/{id}/restore")
    @XsrfProtectionExcluded
    public Response restoreAnnouncement(@PathParam("id") int id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            AnnouncementModel announcementModel =
                    announcementService.restoreAnnouncement(id);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(announcementModel)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/restoreAll")
    @XsrfProtectionExcluded
    public Response restoreAllAnnouncements() {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            List<AnnouncementModel> announcementModels =
                    announcementService.restoreAllAnnouncement();
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(announcementModels)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @POST
    @Path("/from-template/{id}")
    public Response createTemplateAnnouncement(@PathParam("id") int id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            AnnouncementModel announcementModel =
                    announcementService.createTemplateAnnouncing(id);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(announcementModel)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/from-template/{id}/preview")
    public Response getTemplateAnnouncementPreview(@PathParam("id") int id) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            AnnouncementModel announcementModel =
                    announcementService.getTemplateAnnouncingPreview(id);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(announcementModel)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/template/collection")
    public Response getTemplateAnnouncements(
            @QueryParam("name") String name,
            @QueryParam("type") String types,
            @QueryParam("page") Integer page,
            @QueryParam("limit") Integer limit
    ) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            GDPRSearchResultModel<AnnouncementTemplateModel> templateAnnouncements =
                    announcementService.getTemplateAnnouncements(
                            name, types, page, limit
                    );
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(templateAnnouncements)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/template/{id}")
    public Response getTemplateAnnouncement(
            @PathParam("id") Long templateId
    ) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            AnnouncementTemplateModel templateAnnouncement = announcementService.getTemplateAnnouncement(
                    templateId
            );
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(templateAnnouncement)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/groups")
    public Response getAnnouncementGroups(@QueryParam("name") String name) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            List<String> announcementGroups =
                    announcementService.getGroups(name);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(announcementGroups)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/parent-content")
    public Response getAnnouncementSpaces(@QueryParam("name") String name) {
        // The same method-name idiom as above, written on one line.
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object(){}.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            Map<String, String> announcementParentContent =
                    announcementService.getParentContent(name);
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(announcementParentContent)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/types")
    public Response getAnnouncementTypes() {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object(){}.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            List<String> announcementParentContent =
                    announcementService.getAnnouncementTypes();
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.getGsonWithDateFormat().toJson(announcementParentContent)).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }

    @GET
    @Path("/template/recent")
    public Response getRecentTemplateAnnouncements() {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());

        log.debug(logHelper.start());
        try {
            // As in the versions count endpoint, stop is logged before the service runs;
            // getRecentTemplateAnnouncements is called inside the toJson argument, so a
            // GDPRException from it reaches the catch after stop was already written.
            log.debug(logHelper.stop());
            return Response.ok(GDPRJsonUtils.toJson(
                    announcementService.getRecentTemplateAnnouncements()
            )).build();
        } catch (GDPRException e) {
            log.debug(logHelper.stop());
            return GDPRExceptionHandler.handler(e);
        }
    }
}
