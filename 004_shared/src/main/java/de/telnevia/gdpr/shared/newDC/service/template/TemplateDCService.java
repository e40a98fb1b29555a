/*
 * Manages a versioned template lifecycle on top of a template manager, a user manager and a
 * pagination helper. Most changing methods first resolve the logged-in user and run the
 * admin-or-allowed-group check, then load the template through getTemplateByIdOrThrowException, so
 * a missing id becomes a not-found error. Each template row carries a GDPRVersionType value, and
 * edits collect in one draft row linked to the live row by parent id. Publishing swaps ids, so the
 * published content keeps the original id and the old content moves into a historical row under
 * the draft's former id. Deleting and restoring move templates between the trash type and the
 * current or new types.
 */
package de.telnevia.gdpr.shared.newDC.service.template;

import com.google.common.collect.Sets;

import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.exception.GDPRNotFoundException;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GDPRPaginationPageModel;
import de.telnevia.gdpr.shared.general.model.GDPRPublishModel;
import de.telnevia.gdpr.shared.general.model.GDPRSearchResultModel;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.general.model.GDPRVersionType;
import de.telnevia.gdpr.shared.general.util.GDPRPaginationUtils;
import de.telnevia.gdpr.shared.newDC.manager.ITemplateDCManager;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component whose collaborators are injected through the constructor into final fields, so
 * the service itself holds no state between calls.
 */
@Component
public class TemplateDCService {

    private static final Logger log = LoggerFactory.getLogger(TemplateDCService.class);

    private final ITemplateDCManager templateManager;

    private final IGDPRUserManager userManager;

    private final GDPRPaginationUtils paginationUtils;

    public TemplateDCService(ITemplateDCManager templateManager, IGDPRUserManager userManager, GDPRPaginationUtils paginationUtils) {
        this.templateManager = templateManager;
        this.userManager = userManager;
        this.paginationUtils = paginationUtils;
    }

    public TemplateDCModel getTemplateById(Integer templateId) {
        // The permission check runs before the lookup, so a caller without rights gets the
        // permission error even for an id that does not exist.
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can get template");

        return getTemplateByIdOrThrowException(templateId);
    }

    /**
     * A template starts as type NEW, disabled, at version 0, with the current user as creator and
     * sole contributor; version 0 is what the restore methods later use to send a trashed template
     * back to NEW rather than CURRENT.
     */
    public TemplateDCModel createSimpleTemplate() {
        GDPRUserModel userModel = userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can create template");

        final TemplateDCModel template = TemplateDCModel.builder()
                .templateType(GDPRVersionType.NEW.getType())
                .enabled(false)
                .version(0)
                .skipScanned(false)
                .contributors(Sets.newHashSet(userModel.getUserKey()))
                .creator(userModel.getUserKey())
                .build();

        return templateManager.createSimpleTemplate(template);
    }

    /**
     * Passes a null filter straight to the manager; no permission check runs here.
     */
    public List<TemplateDCModel> getTemplates() {
        return templateManager.getFilteredTemplates(null);
    }

    /**
     * The manager does the filtering and the paging happens in memory: the whole filtered list is
     * fetched, then cut with subList using the start and end indexes from the pagination helper.
     */
    public GDPRSearchResultModel<TemplateDCModel> getTemplates(Integer page, Integer limit, String name, Boolean isEnable, String type, String templateType) {
        List<TemplateDCModel> result;
        if (templateType != null) {
            // An explicit templateType narrows the list to that one type, so passing the trash
            // type lists deleted templates.
            result = templateManager.getFilteredTemplates(name, isEnable, GDPRVersionType.fromString(templateType).getType() );
        } else {
            // With no templateType only CURRENT and NEW templates are listed, which keeps drafts,
            // historical copies and trashed rows out of the default view.
            result = templateManager.getFilteredTemplates(name, isEnable, GDPRVersionType.CURRENT.getType(), GDPRVersionType.NEW.getType());
        }
        // The pagination helper gets the size of the unpaged list, so the total reflects every
        // match, not only the returned slice.
        GDPRPaginationPageModel paginationPageModel = paginationUtils.getPagePaginationObject(page, limit, result.size());

        return GDPRSearchResultModel.<TemplateDCModel>builder()
                .page(paginationPageModel.getPage())
                .total(paginationPageModel.getTotal())
                .count(paginationPageModel.getSize())
                .items(result.subList(paginationPageModel.getStartAt(), paginationPageModel.getLastAt()))
                .build();
    }

    /**
     * Returns whatever the manager returns when the parent has no draft;
     * getDraftTemplateByParentIdOrThrowException is the variant that throws instead.
     */
    public TemplateDCModel getDraftTemplateByParentId(Integer parentId) {
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can get template");

        return templateManager.getDraftTemplate(parentId);
    }

    /**
     * Publishing needs an existing draft; afterwards the id callers already hold points to the
     * former draft's content with type CURRENT, so that id stays valid across publishes.
     */
    public TemplateDCModel publishTemplate(Integer id, GDPRPublishModel publishModel) {
        GDPRUserModel userModel = userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can publish template");

        TemplateDCModel currentTemplate = getTemplateByIdOrThrowException(id);

        TemplateDCModel draftTemplate = templateManager.getDraftTemplate(currentTemplate.getId());

        if(draftTemplate == null) {
            throw new GDPRNotFoundException(String.format("Template by id: %s, does not have draft version", id));
        }

        // Saved before any setter runs, because the branch below overwrites currentTemplate's id.
        int currentId = currentTemplate.getId();

        // For a template that was published before, the old content is kept by writing it into the
        // draft's row as HISTORICAL, with its parent set to the live id; with live id 5 and draft
        // id 9, row 9 becomes the historical copy of 5's old content with parent 5. A NEW template
        // has no published content to keep, so the draft row is deleted.
        if (!currentTemplate.getTemplateType().equals(GDPRVersionType.NEW.getType())) {
            currentTemplate.setId(draftTemplate.getId());
            currentTemplate.setTemplateType(GDPRVersionType.HISTORICAL.getType());
            currentTemplate.setParentId(currentId);
            templateManager.updateTemplate(currentTemplate, true);
        } else {
            templateManager.deleteTemplate(draftTemplate.getId());
        }

        // The draft content now goes into the live row (id 5 in the example), drops its parent
        // link and takes the CURRENT type; the publisher joins the contributors gathered while
        // drafting.
        draftTemplate.setId(currentId);
        draftTemplate.setTemplateType(GDPRVersionType.CURRENT.getType());
        draftTemplate.setParentId(null);
        draftTemplate.setComment(publishModel.getComment());
        draftTemplate.setLastModifier(userModel.getUserKey());
        draftTemplate.getContributors().add(userModel.getUserKey());

        // This write must come after the historical copy is saved, since it replaces the live
        // row's content.
        currentTemplate = templateManager.updateTemplate(draftTemplate, true);

        return currentTemplate;
    }

    /**
     * Edits never change the live row: the first edit creates a draft and later edits update that
     * draft.
     */
    public TemplateDCModel updateTemplate(TemplateDCModel requestModel) {
        GDPRUserModel userModel = userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can edit template");

        TemplateDCModel currentTemplate = getTemplateByIdOrThrowException(requestModel.getId());

        if (GDPRVersionType.CURRENT.getType().equals(currentTemplate.getTemplateType()) ||
                GDPRVersionType.NEW.getType().equals(currentTemplate.getTemplateType())) {

            // Only CURRENT and NEW templates reach this point, so the draft lookup is always keyed
            // by a live template's id.
            TemplateDCModel draftTemplate = templateManager.getDraftTemplate(currentTemplate.getId());

            if (draftTemplate == null) {
                if (GDPRVersionType.NEW.getType().equals(currentTemplate.getTemplateType())) {
                    // For a NEW template the draft is built from the request body, so the first
                    // edit's content is stored. For a CURRENT template the draft is a copy of the
                    // live content and this call's request body is not applied. fillDraftInfo
                    // changes and returns the object it is given.
                    draftTemplate = templateManager.createDraftTemplate(fillDraftInfo(currentTemplate, requestModel, userModel));
                }
                if (GDPRVersionType.CURRENT.getType().equals(currentTemplate.getTemplateType())) {
                    draftTemplate = templateManager.createDraftTemplate(fillDraftInfo(currentTemplate, currentTemplate, userModel));
                }
                return draftTemplate;
            } else if (draftTemplate.getTemplateType().equals(GDPRVersionType.DRAFT.getType()) && Objects.equals(draftTemplate.getVersion(), (currentTemplate.getVersion() + 1))) {
                // Points the request at the draft's row so the update cannot land on the live row.
                requestModel.setId(draftTemplate.getId());
                // Copies the type out of the trigger object so the stored trigger type matches it.
                if (requestModel.getTrigger() != null) {
                    requestModel.setTriggerType(requestModel.getTrigger().getType());
                }
                draftTemplate = templateManager.updateTemplate(requestModel, false);
                // Contributors are saved in a separate call after the editor is added; because
                // they form a set, repeat edits by the same user add no duplicate.
                draftTemplate.getContributors().add(userModel.getUserKey());
                templateManager.updateContributors(draftTemplate.getId(), draftTemplate.getContributors());

                return draftTemplate;
            } else {
                throw new GDPRBadRequestException("Template changed version");
            }
        }

        // Reached for every other type, such as DRAFT, HISTORICAL or TRASH.
        throw new GDPRBadRequestException(String.format("Cannot update this announcement type: %s", currentTemplate.getTemplateType()));
    }

    /**
     * Sets the version to the source's plus one, so a version-0 template yields a version-1 draft,
     * which passes the version check in updateTemplate on the next edit; contributors are reset to
     * the acting user alone.
     */
    private TemplateDCModel fillDraftInfo(TemplateDCModel from, TemplateDCModel to, GDPRUserModel userModel) {
        to.setParentId(from.getId());
        to.setVersion(from.getVersion() + 1);
        to.setContributors(Sets.newHashSet(userModel.getUserKey()));
        to.setTemplateType(GDPRVersionType.DRAFT.getType());
        return to;
    }

    /**
     * Soft delete: a CURRENT template is retyped as TRASH with the deleting user recorded, and
     * other types are left as they are.
     */
    public void deleteTemplate(Integer id) {
        GDPRUserModel userModel = userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can delete template");

        TemplateDCModel template = getTemplateByIdOrThrowException(id);

        if(GDPRVersionType.CURRENT.getType().equals(template.getTemplateType())) {
            template.setLastModifier(userModel.getUserKey());
            template.getContributors().add(userModel.getUserKey());
            template.setTemplateType(GDPRVersionType.TRASH.getType());

            templateManager.updateTemplate(template, true);
        }

        if(GDPRVersionType.NEW.getType().equals(template.getTemplateType())) {
        }
    }

    /**
     * Discards the pending draft, if there is one, and returns the live template unchanged; with
     * no draft it only returns the template.
     */
    public TemplateDCModel revertTemplate(Integer id) {
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can revert template");
        TemplateDCModel template = getTemplateByIdOrThrowException(id);
        TemplateDCModel draftTemplate = templateManager.getDraftTemplate(template.getId());
        if (draftTemplate != null) {
            templateManager.deleteTemplate(draftTemplate.getId());
        }

        return template;
    }

    /**
     * Acts only on TRASH templates and returns any other type as loaded. The target type follows
     * the version: a version-0 template was never published and goes back to NEW, while version 2,
     * for example, goes to CURRENT.
     */
    public TemplateDCModel restoreTemplate(Integer id) {
        GDPRUserModel userModel = userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can restore template");
        TemplateDCModel template = getTemplateByIdOrThrowException(id);
        if (GDPRVersionType.TRASH.getType().equals(template.getTemplateType())) {
            template.setLastModifier(userModel.getUserKey());
            template.setTemplateType(
                    (template.getVersion() > 0 ? GDPRVersionType.CURRENT.getType() : GDPRVersionType.NEW.getType())
            );

            template = templateManager.restoreTemplate(template);
        }

        return template;
    }

    /**
     * Applies the same version rule to every trashed template and returns the restored list, which
     * is empty when nothing is in the trash.
     */
    public List<TemplateDCModel> restoreAllTemplates() {
        GDPRUserModel userModel = userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can restore templates");

        return templateManager.getTemplatesByTypes(GDPRVersionType.TRASH.getType())
                .stream()
                .map(template -> {
                    template.setLastModifier(userModel.getUserKey());
                    template.setTemplateType(
                            (template.getVersion() > 0 ? GDPRVersionType.CURRENT.getType() : GDPRVersionType.NEW.getType())
                    );

                    return templateManager.restoreTemplate(template);
                }).collect(Collectors.toList());
    }

    public TemplateDCModel switchOffTemplate(TemplateDCModel template, String userKey) {
        return template;
    }

    /**
     * Changes the enabled flag as an immediate publish of a new version without an editable draft;
     * only a CURRENT template with no pending draft qualifies, and asking for the status it
     * already has is rejected.
     */
    public TemplateDCModel updateTemplateStatus(int templateId, boolean isEnabled) {
        GDPRUserModel userModel = userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can change template status");

        TemplateDCModel currentTemplate = getTemplateByIdOrThrowException(templateId);

        if (GDPRVersionType.CURRENT.getType().equals(currentTemplate.getTemplateType())) {

            if (currentTemplate.getEnabled() == isEnabled) {
                throw new GDPRBadRequestException(String.format("Template already has the status: %s", isEnabled));
            }

            TemplateDCModel draftTemplate = templateManager.getDraftTemplate(currentTemplate.getId());
            if (draftTemplate == null) {
                // These steps repeat fillDraftInfo inline, turning the loaded object into a draft
                // one version higher.
                currentTemplate.setParentId(currentTemplate.getId());
                currentTemplate.setVersion(currentTemplate.getVersion() + 1);
                currentTemplate.setContributors(Sets.newHashSet(userModel.getUserKey()));
                currentTemplate.setTemplateType(GDPRVersionType.DRAFT.getType());
                
                draftTemplate = templateManager.createDraftTemplate(currentTemplate);
                // The template is loaded again because the earlier object became the draft; the
                // fresh copy supplies the unchanged live content, which is archived as HISTORICAL
                // under the new draft's id.
                currentTemplate = getTemplateByIdOrThrowException(templateId);
                int currentId = currentTemplate.getId();

                currentTemplate.setId(draftTemplate.getId());
                currentTemplate.setTemplateType(GDPRVersionType.HISTORICAL.getType());
                currentTemplate.setParentId(currentId);
                templateManager.updateTemplate(currentTemplate, true);

                // The same id swap as in publishTemplate follows, with the enabled flag changed
                // and a generated comment naming the new status and the user.
                draftTemplate.setId(currentId);
                draftTemplate.setEnabled(isEnabled);
                draftTemplate.setTemplateType(GDPRVersionType.CURRENT.getType());
                draftTemplate.setParentId(null);
                draftTemplate.setComment(String.format("Template has been simply %s by %s", isEnabled, userModel.getUserKey()));
                draftTemplate.setLastModifier(userModel.getUserKey());
                draftTemplate.getContributors().add(userModel.getUserKey());

                currentTemplate = templateManager.updateTemplate(draftTemplate, true);

                return currentTemplate;
            }

            // With a draft open, this publish would raise the live version to the draft's version,
            // and updateTemplate's version check would then reject that draft.
            throw new GDPRBadRequestException("Template has unpublished changes");
        }

        throw new GDPRBadRequestException(String.format("Cannot change status for this template type: %s", currentTemplate.getTemplateType()));
    }


    public List<TemplateDCModel> getFilteredTemplates(Boolean isEnabled, String... triggerTypes) {
        return templateManager.getFilteredTemplates(isEnabled, triggerTypes);
    }

    /**
     * Central lookup for most methods here; a null from the manager becomes a not-found error.
     */
    public TemplateDCModel getTemplateByIdOrThrowException(Integer templateId) {
        TemplateDCModel template = templateManager.getTemplateById(templateId);
        if (template == null) {
            throw new GDPRNotFoundException(String.format("Template by id: %s, NOT FOUND", templateId));
        }

        return template;
    }

    /**
     * Throws not-found when the parent is missing and bad-request when it has no draft; no
     * permission check runs here.
     */
    public TemplateDCModel getDraftTemplateByParentIdOrThrowException(Integer parentTemplateId) {
        TemplateDCModel currentTemplate = getTemplateByIdOrThrowException(parentTemplateId);
        TemplateDCModel draftTemplate = templateManager.getDraftTemplate(currentTemplate.getId());
        if (draftTemplate == null) {
            throw new GDPRBadRequestException(String.format("Template id %s, does not have draft version", parentTemplateId));
        }

        return draftTemplate;
    }
}
