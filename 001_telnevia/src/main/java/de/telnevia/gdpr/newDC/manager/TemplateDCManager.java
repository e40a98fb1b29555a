/*
 * Loads and saves data-collection templates through TemplateDCDao and hands them to callers as
 * TemplateDCModel objects. Write methods pass the model's fields to a DAO call, and read methods
 * fetch entities. Both kinds of result go through entityToModel, which decodes the JSON-stored
 * columns with GDPRJsonUtils. One getFilteredTemplates overload filters by name and enabled flag
 * in memory after loading by type. The other leaves all filtering to the DAO. The DAO reference is
 * the only state, and nothing is cached between calls.
 */
package de.telnevia.gdpr.newDC.manager;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.newDC.ao.TemplateDCEntity;
import de.telnevia.gdpr.newDC.dao.TemplateDCDao;
import de.telnevia.gdpr.shared.general.manager.IGDPRStreamExportManager;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.newDC.manager.ITemplateDCManager;
import de.telnevia.gdpr.shared.newDC.model.template.ActionDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.ConditionDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateScopeDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TriggerDCModel;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class TemplateDCManager implements ITemplateDCManager {
    /**
     * Single collaborator, injected by Spring through the constructor; every method delegates to
     * it.
     */
    private final TemplateDCDao templateDao;

    public TemplateDCManager(final TemplateDCDao templateDao) {
        this.templateDao = templateDao;
    }

    /**
     * The entity must be non-null, because its getters are called straight away. Fields, scope
     * type, trigger, actions, conditions and contributors are stored as JSON strings. Each is
     * decoded into its typed form: a string list, a TemplateScopeDCModel, a TriggerDCModel, lists
     * of ActionDCModel and ConditionDCModel, and a string hash set. The remaining columns are
     * copied as they are, with the modification date landing in lastModificationDate.
     */
    public TemplateDCModel entityToModel(final TemplateDCEntity entity) {
        return TemplateDCModel.builder().id(entity.getID()).name(entity.getName()).skipScanned(entity.getSkipScanned())
                .enabled(entity.getEnabled()).fields(GDPRJsonUtils.fromJson(entity.getFields(), GDPRJsonUtils.LIST_STRING_TYPE))
                .creator(entity.getCreator()).creationDate(entity.getCreationDate())
                .lastModifier(entity.getLastModifier()).lastModificationDate(entity.getModificationDate())
                .triggerType(entity.getTriggerType()).scopeType(GDPRJsonUtils.fromJson(entity.getScopeType(), TemplateScopeDCModel.class))
                .trigger(GDPRJsonUtils.fromJson(entity.getTrigger(), TriggerDCModel.class))
                .actions(GDPRJsonUtils.fromJson(entity.getActions(), GDPRJsonUtils.getListObjectType(ActionDCModel.class)))
                .conditions(GDPRJsonUtils.fromJson(entity.getConditions(), GDPRJsonUtils.getListObjectType(ConditionDCModel.class)))
                .version(entity.getVersion()).templateType(entity.getTemplateType()).parentId(entity.getParentId())
                .contributors(GDPRJsonUtils.fromJson(entity.getContributors(), GDPRJsonUtils.HASH_SET_STRING_TYPE)).comment(entity.getComment())
                .build();
    }

    /**
     * Keeps the DAO's order, one model per entity, so an empty entity list gives an empty model
     * list.
     */
    public List<TemplateDCModel> entitiesToModels(final List<TemplateDCEntity> entities) {
        return entities.stream().map(this::entityToModel).collect(Collectors.toList());
    }

    @Override
    public void getAllInStream(final IGDPRStreamExportManager streamExportManager, final TemplateDCModel template) {
        // Nothing is mapped here; the stream manager and template go to the DAO untouched.
        templateDao.getAllInStream(streamExportManager, template);
    }

    @Override
    public List<TemplateDCModel> getFilteredTemplates(final String name, final Boolean isEnabled,
                                                      final String... templateTypes) {
        // A null name or null isEnabled switches that criterion off. The name match is a
        // case-insensitive substring test, so name "gdpr" keeps a template called "Old GDPR
        // rules". With isEnabled TRUE, a template whose enabled flag is null or false is dropped.
        return getTemplatesByTypes(templateTypes).stream()
                .filter(t -> (name == null || StringUtils.containsIgnoreCase(t.getName(), name))
                        && (isEnabled == null || isEnabled.equals(t.getEnabled())))
                .collect(Collectors.toList());
    }

    @Override
    public TemplateDCModel getTemplateById(final Integer templateId) {
        final TemplateDCEntity entity = templateDao.getTemplateById(templateId);

        // An unknown id yields null rather than an exception, so callers must check the result.
        if(entity == null) {
            return null;
        }

        return this.entityToModel(templateDao.getTemplateById(templateId));
    }

    @Override
    public TemplateDCModel createSimpleTemplate(final TemplateDCModel template) {
        final TemplateDCEntity entity = templateDao.createSimpleTemplate(template.getTemplateType(),
                template.getCreator(), template.getContributors(), template.getVersion(), template.getEnabled());

        return this.entityToModel(entity);
    }

    @Override
    public TemplateDCModel getDraftTemplate(final Integer parentId) {
        final TemplateDCEntity[] entities = templateDao.getDraftTemplate(parentId);

        // A null or empty DAO result means no draft exists for this parent and yields null.
        // Otherwise only the first entity returned is mapped.
        if(entities == null || entities.length == 0) {
            return null;
        }

        return this.entityToModel(entities[0]);
    }

    @Override
    public TemplateDCModel updateTemplate(final TemplateDCModel template, final boolean isFullUpdate) {
        // Every model field is handed over, and isFullUpdate goes to the DAO unchanged. The
        // returned model reflects the entity the DAO gives back, not the input.
        final TemplateDCEntity entity = templateDao.updateTemplate(isFullUpdate, template.getId(), template.getName(),
                template.getSkipScanned(), template.getEnabled(), template.getFields(), template.getCreator(),
                template.getLastModifier(), template.getCreationDate(), template.getTriggerType(), template.getTrigger(),
                template.getScopeType(), template.getConditions(), template.getActions(), template.getVersion(),
                template.getTemplateType(), template.getParentId(), template.getContributors(), template.getComment());

        return this.entityToModel(entity);
    }

    @Override
    public void deleteTemplate(final Integer templateId) {
        templateDao.deleteTemplate(templateId);
    }

    @Override
    public TemplateDCModel createDraftTemplate(final TemplateDCModel template) {
        // The id, comment and modifier fields of the input are not passed, so a draft starts from
        // the remaining fields.
        final TemplateDCEntity entity = templateDao.createTemplateDraft(template.getName(), template.getSkipScanned(),
                template.getEnabled(), template.getFields(), template.getCreator(), template.getTriggerType(),
                template.getScopeType(), template.getTrigger(), template.getActions(), template.getConditions(),
                template.getVersion(), template.getTemplateType(), template.getParentId(), template.getContributors());

        return this.entityToModel(entity);
    }

    @Override
    public TemplateDCModel updateContributors(final Integer id, final Set<String> contributors) {
        // Only the contributor set is written, and the model is built from the entity the DAO
        // returns.
        return this.entityToModel(templateDao.updateContributors(id, contributors));
    }

    @Override
    public TemplateDCModel restoreTemplate(final TemplateDCModel template) {
        // Uses the three-argument DAO overload, which receives only the id, template type and last
        // modifier.
        return this.entityToModel(templateDao
                .updateTemplate(template.getId(),template.getTemplateType(), template.getLastModifier()));
    }

    @Override
    public List<TemplateDCModel> getTemplatesByTypes(final String... types) {
        // The varargs are copied into a list for the DAO, so calling with no types passes an empty
        // list.
        return entitiesToModels(templateDao.getTemplateByTypes(Lists.newArrayList(types)));
    }

    @Override
    public TemplateDCModel updateActions(final TemplateDCModel template) {
        // Sends only id, last modifier, contributors and the action list, leaving other columns to
        // the DAO.
        final TemplateDCEntity entity = templateDao.updateActions(template.getId(), template.getLastModifier(),
                template.getContributors(), template.getActions());

        return this.entityToModel(entity);
    }

    @Override
    public TemplateDCModel updateConditions(final TemplateDCModel template) {
        // Same shape as updateActions, but carrying the condition list.
        final TemplateDCEntity entity = templateDao.updateConditions(template.getId(), template.getLastModifier(),
                template.getContributors(), template.getConditions());
        return this.entityToModel(entity);
    }

    @Override
    public List<TemplateDCModel> getFilteredTemplates(final Boolean isEnabled, final String... triggerTypes) {
        // Unlike the name-based overload, enabled and trigger-type filtering both happen in the
        // DAO query.
        return entitiesToModels(templateDao.getFilteredTemplates(isEnabled, Lists.newArrayList(triggerTypes)));
    }
}
