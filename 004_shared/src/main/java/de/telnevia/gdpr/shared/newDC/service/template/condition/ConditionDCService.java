/*
 * Manages the conditions of a template for callers who pass the user and admin-or-group checks.
 * Add, update and delete all load the draft through getDraftTemplateByParentIdOrThrowException,
 * change its condition list in memory, record the user as last modifier and contributor, and then
 * persist through templateManager.updateConditions. Reads differ: getTemplateConditions, and so
 * the filtered and paged listing built on it, goes through getTemplateByIdOrThrowException, while
 * getTemplateConditionById reads the draft. getAffectedValue hands a condition and a field value
 * to the injected component that accepts the condition's type.
 */
package de.telnevia.gdpr.shared.newDC.service.template.condition;

import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.exception.GDPRNotFoundException;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GDPRPaginationPageModel;
import de.telnevia.gdpr.shared.general.model.GDPRSearchResultModel;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.general.util.GDPRAssertUtils;
import de.telnevia.gdpr.shared.general.util.GDPRPaginationUtils;
import de.telnevia.gdpr.shared.newDC.manager.ITemplateDCManager;
import de.telnevia.gdpr.shared.newDC.model.changer.ChangerResultDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.ConditionDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;
import de.telnevia.gdpr.shared.newDC.service.template.TemplateDCService;
import de.telnevia.gdpr.shared.newDC.service.template.condition.component.IConditionsDC;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class ConditionDCService {

    private final ITemplateDCManager templateManager;
    private final TemplateDCService templateService;
    private final IGDPRUserManager userManager;
    private final GDPRPaginationUtils paginationUtils;
    /**
     * Holds every IConditionsDC bean Spring injects. getAffectedValue takes whichever applicable
     * one the set yields first, so the result is only predictable while a single component accepts
     * each type.
     */
    private final Set<IConditionsDC> conditionComponents;

    public ConditionDCService(ITemplateDCManager templateManager,
                              TemplateDCService templateService,
                              IGDPRUserManager userManager,
                              GDPRPaginationUtils paginationUtils,
                              Set<IConditionsDC> conditionComponents) {
        this.templateManager = templateManager;
        this.templateService = templateService;
        this.userManager = userManager;
        this.paginationUtils = paginationUtils;
        this.conditionComponents = conditionComponents;
    }

    /**
     * Takes only name, type, search string and status from the request into a new condition, so
     * any id or other field sent by the caller is dropped. The draft lookup runs before the type
     * check, so a missing draft is reported even when the type is also unknown.
     */
    public List<ConditionDCModel> addTemplateCondition(Integer templateId, ConditionDCModel requestModel) {
        GDPRUserModel userModel = userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can create template condition");

        TemplateDCModel draftTemplate = templateService.getDraftTemplateByParentIdOrThrowException(templateId);
        // An unknown type ends the call with GDPRNotFoundException before anything changes.
        checkConditionType(requestModel.getConditionType());
        ConditionDCModel condition = ConditionDCModel.builder()
                .name(requestModel.getName())
                .conditionType(requestModel.getConditionType())
                .searchString(requestModel.getSearchString())
                .status(requestModel.getStatus()).build();

        // A duplicate must match on all four fields. The same name with a different status, for
        // example, is accepted as a new condition.
        ifConditionAlreadyExistThrowException(draftTemplate.getConditions(), condition);

        draftTemplate.getConditions().add(condition);

        draftTemplate.setLastModifier(userModel.getUserKey());
        // Every successful change adds the current user's key, so the contributors keep growing
        // with each edit.
        draftTemplate.getContributors().add(userModel.getUserKey());

        // The template that the manager returns replaces the local copy, so the list given back is
        // the persisted one.
        draftTemplate = templateManager.updateConditions(draftTemplate);

        return draftTemplate.getConditions();
    }

    /**
     * The condition to replace is found by the id carried in the request body. Unlike add, the
     * request model itself is stored with all of its fields.
     */
    public List<ConditionDCModel> updateTemplateConditionById(Integer templateId, ConditionDCModel requestModel) {
        GDPRUserModel userModel = userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can update template condition");

        TemplateDCModel draftTemplate = templateService.getDraftTemplateByParentIdOrThrowException(templateId);
        checkConditionType(requestModel.getConditionType());
        ConditionDCModel condition = getTemplateConditionByIdOrThrowException(draftTemplate, requestModel.getId());

        // This check runs over the whole list, including the condition being replaced. A request
        // whose four fields equal the stored ones is therefore rejected with "Condition already
        // exists".
        ifConditionAlreadyExistThrowException(draftTemplate.getConditions(), requestModel);

        // indexOf finds the instance just looked up, and set puts the request model at the same
        // position, so the order of the list is kept.
        draftTemplate.getConditions().set(draftTemplate.getConditions().indexOf(condition), requestModel);

        draftTemplate.setLastModifier(userModel.getUserKey());
        draftTemplate.getContributors().add(userModel.getUserKey());

        // The manager's return value is not used here, so the caller gets the local draft's list
        // as edited.
        templateManager.updateConditions(draftTemplate);

        return draftTemplate.getConditions();
    }

    public GDPRSearchResultModel<ConditionDCModel> getFilteredTemplateConditions(Integer templateId,
                                                                                 Integer page,
                                                                                 Integer limit,
                                                                                 String name,
                                                                                 Boolean isEnable,
                                                                                 String type) {
        // Each non-null criterion narrows the list, and a null one is skipped. The name is matched
        // as a case-insensitive substring, and the type string is split by GDPRAssertUtils.split
        // and must contain the condition's type. For example, with name "mail" and isEnable true,
        // a condition named "E-Mail check" with status true stays, and one with status false is
        // dropped. Once flag is false, the later checks are skipped.
        List<ConditionDCModel> conditions = getTemplateConditions(templateId).stream()
                .filter(c -> {
                    boolean flag = true;
                    if (Objects.nonNull(name)) {
                        flag = StringUtils.containsIgnoreCase(c.getName(), name);
                    }
                    if (Objects.nonNull(isEnable) && flag) {
                        // A condition whose status is null never matches when isEnable is given.
                        flag = isEnable.equals(c.getStatus());
                    }
                    if (Objects.nonNull(type) && flag) {
                        flag = GDPRAssertUtils.split(type).contains(c.getConditionType());
                    }
                    return flag;
                })
                .collect(Collectors.toList());

        // subList throws IndexOutOfBoundsException if the startAt and lastAt worked out here fall
        // outside the filtered list. The page holds a view of that list, not a copy.
        GDPRPaginationPageModel paginationPageModel = paginationUtils.getPagePaginationObject(page, limit, conditions.size());

        return GDPRSearchResultModel.<ConditionDCModel>builder()
                .page(paginationPageModel.getPage())
                .total(paginationPageModel.getTotal())
                .count(paginationPageModel.getSize())
                .items(conditions.subList(paginationPageModel.getStartAt(), paginationPageModel.getLastAt()))
                .build();
    }

    public List<ConditionDCModel> getTemplateConditions(Integer templateId) {
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can get template conditions");

        // Reads through getTemplateByIdOrThrowException rather than the draft lookup that the
        // other methods use.
        return templateService.getTemplateByIdOrThrowException(templateId).getConditions();
    }

    public ConditionDCModel getTemplateConditionById(Integer templateId, String conditionId) {
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can get template condition");

        TemplateDCModel draftTemplate = templateService.getDraftTemplateByParentIdOrThrowException(templateId);

        return getTemplateConditionByIdOrThrowException(draftTemplate, conditionId);
    }

    public void deleteConditionById(Integer templateId, String conditionId) {
        GDPRUserModel userModel = userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can delete template condition");

        TemplateDCModel draftTemplate = templateService.getDraftTemplateByParentIdOrThrowException(templateId);
        ConditionDCModel condition = getTemplateConditionByIdOrThrowException(draftTemplate, conditionId);

        // remove deletes the first element equal to the one found, which is that same instance.
        draftTemplate.getConditions().remove(condition);

        draftTemplate.setLastModifier(userModel.getUserKey());
        draftTemplate.getContributors().add(userModel.getUserKey());

        templateManager.updateConditions(draftTemplate);
    }

    /** Hands the matching to the condition component of the condition's type. */
    public List<ChangerResultDCModel> getAffectedValue(ConditionDCModel condition, String fieldValue) {
        // When no component accepts the type, for example for an unknown type string, an empty
        // list comes back instead of an exception.
        IConditionsDC.Type type = IConditionsDC.Type.fromString(condition.getConditionType());
        return conditionComponents.stream()
                .filter(c -> c.isApplicable(type))
                .findFirst()
                .map(c -> c.getAffectedValue(condition, fieldValue))
                .orElseGet(ArrayList::new);
    }

    /**
     * A stored condition with a null id makes this throw NullPointerException. A null conditionId
     * matches nothing and ends in GDPRNotFoundException.
     */
    private ConditionDCModel getTemplateConditionByIdOrThrowException(TemplateDCModel template, String conditionId) {
        return template.getConditions().stream()
                .filter(condition -> condition.getId().equals(conditionId))
                .findFirst()
                .orElseThrow(() -> new GDPRNotFoundException(String.format("Condition with id: %s, NOT FOUND", conditionId)));
    }

    private void ifConditionAlreadyExistThrowException(List<ConditionDCModel> conditions, ConditionDCModel condition) {
        // Objects.equals lets any of the four fields be null on either side without throwing.
        if (conditions.stream().anyMatch(c -> Objects.equals(c.getName(), condition.getName())
                && Objects.equals(c.getConditionType(), condition.getConditionType())
                && Objects.equals(c.getSearchString(), condition.getSearchString())
                && Objects.equals(c.getStatus(), condition.getStatus()))) {
            throw new GDPRBadRequestException("Condition already exists");
        }
    }

    private void checkConditionType(String conditionType) {
        // Any string that fromString maps to UNDEFINED counts as an unknown type.
        if (IConditionsDC.Type.UNDEFINED.equals(IConditionsDC.Type.fromString(conditionType))) {
            throw new GDPRNotFoundException(String.format("Condition type: %s, NOT FOUND", conditionType));
        }
    }
}
