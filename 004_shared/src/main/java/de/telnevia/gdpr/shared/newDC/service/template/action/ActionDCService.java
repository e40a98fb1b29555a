/*
 * Manages the action list of a template. Each write (add, update, delete) first requires a
 * logged-in user and admin-or-allowed-group rights, then loads the draft template for the given
 * parent id and changes its actions list in memory. It then records the user as last modifier and
 * contributor, and persists the draft through templateManager.updateActions. Reads check the same
 * rights. Before any add or update, the action type is checked against IActionsDC.Type, and
 * duplicates are found by list equality of ActionDCModel.
 */
package de.telnevia.gdpr.shared.newDC.service.template.action;

import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.exception.GDPRNotFoundException;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GDPRPaginationPageModel;
import de.telnevia.gdpr.shared.general.model.GDPRSearchResultModel;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.general.util.GDPRAssertUtils;
import de.telnevia.gdpr.shared.general.util.GDPRPaginationUtils;
import de.telnevia.gdpr.shared.newDC.manager.ITemplateDCManager;
import de.telnevia.gdpr.shared.newDC.model.template.ActionDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;
import de.telnevia.gdpr.shared.newDC.service.template.TemplateDCService;
import de.telnevia.gdpr.shared.newDC.service.template.action.component.IActionsDC;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class ActionDCService {

    /**
     * Persists a changed draft; templateService below only loads templates.
     */
    private final ITemplateDCManager templateManager;
    private final TemplateDCService templateService;
    private final IGDPRUserManager userManager;
    private final GDPRPaginationUtils paginationUtils;

    public ActionDCService(ITemplateDCManager templateManager,
                           TemplateDCService templateService,
                           IGDPRUserManager userManager,
                           GDPRPaginationUtils paginationUtils) {
        this.templateManager = templateManager;
        this.templateService = templateService;
        this.userManager = userManager;
        this.paginationUtils = paginationUtils;
    }

    /**
     * Builds a new action from only the request's name, type, condition ids and parameters, so
     * other request fields such as id and status are not copied. It returns the list that
     * updateActions hands back.
     */
    public List<ActionDCModel> addTemplateAction(Integer templateId, ActionDCModel requestModel) {
        GDPRUserModel userModel = userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can create template action");

        TemplateDCModel draftTemplate = templateService.getDraftTemplateByParentIdOrThrowException(templateId);
        checkActionType(requestModel.getActionType());
        ActionDCModel action = ActionDCModel.builder()
                .name(requestModel.getName())
                .actionType(requestModel.getActionType())
                .conditionIds(requestModel.getConditionIds())
                .parameters(requestModel.getParameters()).build();

        // Throws a bad-request error before the list is touched, so a duplicate leaves the draft
        // unchanged.
        ifActionAlreadyExistThrowException(draftTemplate.getActions(), action);

        draftTemplate.getActions().add(action);

        // Both user fields are set before updateActions so that they are saved with the new action
        // list.
        draftTemplate.setLastModifier(userModel.getUserKey());
        draftTemplate.getContributors().add(userModel.getUserKey());

        draftTemplate = templateManager.updateActions(draftTemplate);

        return draftTemplate.getActions();
    }

    /**
     * Finds the stored action by the request's id, then puts the request object itself in its
     * place, so every field of the stored action is replaced.
     */
    public List<ActionDCModel> updateTemplateActionById(Integer templateId, ActionDCModel requestModel) {
        GDPRUserModel userModel = userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can update template action");

        TemplateDCModel draftTemplate = templateService.getDraftTemplateByParentIdOrThrowException(templateId);
        checkActionType(requestModel.getActionType());
        ActionDCModel action = getTemplateActionByIdOrThrowException(draftTemplate, requestModel.getId());

        // This runs while the old action is still in the list, so a request equal to the stored
        // action is refused as a duplicate.
        ifActionAlreadyExistThrowException(draftTemplate.getActions(), requestModel);

        // The action came from this same list, so indexOf finds a match (never -1) and set keeps
        // the action at its position.
        draftTemplate.getActions().set(draftTemplate.getActions().indexOf(action), requestModel);

        draftTemplate.setLastModifier(userModel.getUserKey());
        draftTemplate.getContributors().add(userModel.getUserKey());

        // The manager's return value is not used; the caller gets the in-memory list that was just
        // changed.
        templateManager.updateActions(draftTemplate);

        return draftTemplate.getActions();
    }

    /**
     * Each filter is skipped when its argument is null, and later filters are skipped once one has
     * failed. The name filter matches case-insensitive substrings, and isEnable must equal the
     * action's status. The action's type must be one of the split type values. The action's
     * condition ids must contain every requested id, so [c1,c2,c3] passes for c1,c3 but fails for
     * c1,c4.
     */
    public GDPRSearchResultModel<ActionDCModel> getFilteredTemplateActions(Integer templateId,
                                                                           Integer page,
                                                                           Integer limit,
                                                                           String name,
                                                                           Boolean isEnable,
                                                                           String type,
                                                                           String conditions) {
        // This reads the template by its own id, not its draft, and uses the permission check of
        // getTemplateActions. The collect builds a new list, so filtering does not touch the
        // template's list.
        List<ActionDCModel> actions = getTemplateActions(templateId);

        actions = actions.stream()
                .filter(a -> {
                    boolean flag = true;
                    if (Objects.nonNull(name)) {
                        flag = StringUtils.containsIgnoreCase(a.getName(), name);
                    }
                    if (Objects.nonNull(isEnable) && flag) {
                        flag = isEnable.equals(a.getStatus());
                    }
                    if (Objects.nonNull(type) && flag) {
                        List<String> types = GDPRAssertUtils.split(type);
                        flag = types.contains(a.getActionType());
                    }
                    if (Objects.nonNull(conditions) && flag) {
                        List<String> conditionIds = GDPRAssertUtils.split(conditions);
                        flag = new HashSet<>(a.getConditionIds()).containsAll(conditionIds);
                    }
                    return flag;
                })
                .collect(Collectors.toList());

        // The page bounds are computed from the filtered count, and subList returns only that
        // slice of the filtered list.
        GDPRPaginationPageModel paginationPageModel = paginationUtils.getPagePaginationObject(page, limit, actions.size());

        return GDPRSearchResultModel.<ActionDCModel>builder()
                .page(paginationPageModel.getPage())
                .total(paginationPageModel.getTotal())
                .count(paginationPageModel.getSize())
                .items(actions.subList(paginationPageModel.getStartAt(), paginationPageModel.getLastAt()))
                .build();
    }

    public List<ActionDCModel> getTemplateActions(Integer templateId) {
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can get template actions");

        TemplateDCModel template = templateService.getTemplateByIdOrThrowException(templateId);

        return template.getActions();
    }

    /**
     * Unlike getTemplateActions, this looks in the draft found by parent id.
     */
    public ActionDCModel getTemplateActionById(Integer templateId, String actionId) {
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can get template action");

        TemplateDCModel draftTemplate = templateService.getDraftTemplateByParentIdOrThrowException(templateId);

        return getTemplateActionByIdOrThrowException(draftTemplate, actionId);
    }

    public void deleteActionById(Integer templateId, String actionId) {
        GDPRUserModel userModel = userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
        userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can delete template action");

        TemplateDCModel draftTemplate = templateService.getDraftTemplateByParentIdOrThrowException(templateId);
        ActionDCModel action = getTemplateActionByIdOrThrowException(draftTemplate, actionId);

        // Removes the first element equal to the found action.
        draftTemplate.getActions().remove(action);

        draftTemplate.setLastModifier(userModel.getUserKey());
        draftTemplate.getContributors().add(userModel.getUserKey());

        templateManager.updateActions(draftTemplate);
    }

    /**
     * Returns the first action whose id equals actionId. A null actionId matches no action that
     * has an id, so it ends in the not-found error.
     */
    private ActionDCModel getTemplateActionByIdOrThrowException(TemplateDCModel template, String actionId) {
        Optional<ActionDCModel> optionalAction = template.getActions().stream()
                .filter(action -> action.getId().equals(actionId))
                .findFirst();
        if (!optionalAction.isPresent()) {
            throw new GDPRNotFoundException(String.format("Action with id: %s, NOT FOUND", actionId));
        }

        return optionalAction.get();
    }

    private void ifActionAlreadyExistThrowException(List<ActionDCModel> actions, ActionDCModel action) {
        if (actions.contains(action)) {
            throw new GDPRBadRequestException("Action already exists");
        }
    }

    /**
     * Text that fromString cannot map, including null and the literal "undefined", becomes
     * UNDEFINED and is rejected with a not-found error.
     */
    private void checkActionType(String actionType) {
        IActionsDC.Type type = IActionsDC.Type.fromString(actionType);
        if (type.equals(IActionsDC.Type.UNDEFINED)) {
            throw new GDPRNotFoundException(String.format("Action type: %s, NOT FOUND", actionType));
        }
    }
}
