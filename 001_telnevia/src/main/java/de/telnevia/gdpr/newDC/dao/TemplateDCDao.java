/*
 * Persists data-cleaner templates as ActiveObjects entities: it creates them, updates parts of
 * them, looks them up by id, type, parent or filter, deletes them, and streams them to an export
 * manager. Structured values such as actions, conditions, contributors, fields, trigger and scope
 * are stored as JSON strings through GDPRJsonUtils, while scalar columns are set directly. Each
 * create and update method loads or creates the entity, sets fields, calls save() and returns that
 * same entity. The list queries all order by ID ascending.
 */
package de.telnevia.gdpr.newDC.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.general.manager.GDPRAbstractEntityDao;
import de.telnevia.gdpr.newDC.ao.TemplateDCEntity;
import de.telnevia.gdpr.shared.general.manager.IGDPRStreamExportManager;
import de.telnevia.gdpr.shared.general.model.GDPRVersionType;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.newDC.model.template.ActionDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.ConditionDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateScopeDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TriggerDCModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TemplateDCDao extends GDPRAbstractEntityDao {

    /**
     * The ActiveObjects service is handed to the base class, whose ao field every method here
     * uses.
     */
    @Autowired
    public TemplateDCDao(
            @ComponentImport ActiveObjects ao) {
        super(ao);
    }

    /**
     * Plain primary-key lookup, reused by the partial update methods and by deleteTemplate.
     */
    public TemplateDCEntity getTemplateById(Integer templateId) {
        return ao.get(TemplateDCEntity.class, templateId);
    }

    /**
     * Creates a minimal template with no name, trigger or scope, and the creator also becomes the
     * first last modifier.
     */
    public TemplateDCEntity createSimpleTemplate(String templateType, String creator, Set<String> contributors,
                                                 Integer version, Boolean enabled) {
        TemplateDCEntity entity = ao.create(TemplateDCEntity.class);
        entity.setTemplateType(templateType);
        entity.setCreator(creator);
        // Contributors go through setJsonIfNotNull, while actions and conditions below are always
        // written.
        GDPRJsonUtils.setJsonIfNotNull(contributors, entity::setContributors);
        entity.setVersion(version);
        // Creation and modification dates come from two separate new Date() calls, so they can
        // differ by a few milliseconds.
        entity.setCreationDate(new Date());
        entity.setEnabled(enabled);
        entity.setLastModifier(creator);
        entity.setModificationDate(new Date());
        // Actions and conditions start as serialized empty lists instead of being left unset.
        entity.setActions(GDPRJsonUtils.toJson(Lists.newArrayList()));
        entity.setConditions(GDPRJsonUtils.toJson(Lists.newArrayList()));
        entity.save();

        return entity;
    }

    /**
     * Replaces the whole stored condition list with the given one, with no merge, and stamps the
     * modifier and the time.
     */
    public TemplateDCEntity updateConditions(Integer id, String lastModifier,
                                             Set<String> contributors,
                                             List<ConditionDCModel> conditions) {
        TemplateDCEntity entity = getTemplateById(id);
        entity.setLastModifier(lastModifier);
        GDPRJsonUtils.setJsonIfNotNull(contributors, entity::setContributors);
        entity.setModificationDate(new Date());
        entity.setConditions(GDPRJsonUtils.toJson(conditions));
        entity.save();

        return entity;
    }

    /**
     * Same flow as updateConditions, applied to the action list.
     */
    public TemplateDCEntity updateActions(Integer id, String lastModifier,
                                          Set<String> contributors,
                                          List<ActionDCModel> actions) {
        TemplateDCEntity entity = getTemplateById(id);
        entity.setLastModifier(lastModifier);
        GDPRJsonUtils.setJsonIfNotNull(contributors, entity::setContributors);
        entity.setModificationDate(new Date());
        entity.setActions(GDPRJsonUtils.toJson(actions));
        entity.save();

        return entity;
    }

    /**
     * Returns templates whose TEMPLATE_TYPE is any of the given types, lowest ID first.
     */
    public List<TemplateDCEntity> getTemplateByTypes(ArrayList<String> types) {
        Query query = Query.select().order("ID ASC");
        // The IN clause is built from the types list, and its values are bound from that same list
        // in the same order.
        query.setWhereClause(createWhereClause(types, ",", "TEMPLATE_TYPE IN (", ") "));
        query.setWhereParams(types.toArray());
        return Lists.newArrayList(ao.find(TemplateDCEntity.class, query));
    }

    /**
     * Builds an optional filter piece by piece; triggerTypes must be non-null because isEmpty is
     * called on it.
     */
    public List<TemplateDCEntity> getFilteredTemplates(Boolean isEnabled, ArrayList<String> triggerTypes) {
        Query query = Query.select().order("ID ASC");
        StringBuilder sb = new StringBuilder();
        List<Object> values = new ArrayList<>();

        // Each filter adds its SQL to sb and its values to values in the same order, so positional
        // parameters line up. For example, isEnabled=true and triggerTypes=[A,B] give values
        // [true, A, B].
        if(isEnabled != null) {
            appendDelimiter(sb, "ENABLED = ?");
            values.add(isEnabled);
        }

        if(!triggerTypes.isEmpty()) {
            appendDelimiter(sb, createWhereClause(triggerTypes, ",", "TRIGGER_TYPE IN (", ") "));
            values.addAll(triggerTypes);
        }

        // The where clause is set only when some filter was added. With isEnabled null and an
        // empty list, the query keeps just the ID ordering and returns every template.
        if (sb.length() > 0 && !values.isEmpty()) {
            query.setWhereClause(sb.toString());
            query.setWhereParams(values.toArray());
        }

        return Lists.newArrayList(ao.find(TemplateDCEntity.class, query));
    }

    /**
     * Rewrites contributors only, and unlike the other updates it leaves last modifier and
     * modification date untouched.
     */
    public TemplateDCEntity updateContributors(Integer id, Set<String> contributors) {
        TemplateDCEntity entity = getTemplateById(id);
        entity.setContributors(GDPRJsonUtils.toJson(contributors));
        entity.save();

        return entity;
    }

    /**
     * Changes only the template type plus the audit fields.
     */
    public TemplateDCEntity updateTemplate(Integer id, String templateType, String lastModifier) {
        TemplateDCEntity entity = getTemplateById(id);
        entity.setTemplateType(templateType);
        entity.setLastModifier(lastModifier);
        entity.setModificationDate(new Date());
        entity.save();

        return entity;
    }

    /**
     * Every column except the two dates goes through a null-guarded setter, so arguments left out
     * keep the new row's defaults. The creator fills both creator and last modifier.
     */
    public TemplateDCEntity createTemplateDraft(String name, Boolean skipScanned, Boolean enabled, List<String> fields, String creator, String triggerType, TemplateScopeDCModel scopeType, TriggerDCModel trigger, List<ActionDCModel> actions, List<ConditionDCModel> conditions, Integer version, String templateType, Integer parentId, Set<String> contributors) {
        TemplateDCEntity entity = ao.create(TemplateDCEntity.class);
        setIfNotNull(name, entity::setName);
        setIfNotNull(skipScanned, entity::setSkipScanned);
        setIfNotNull(enabled, entity::setEnabled);
        GDPRJsonUtils.setJsonIfNotNull(fields, entity::setFields);
        setIfNotNull(creator, entity::setCreator);
        entity.setCreationDate(new Date());
        setIfNotNull(creator, entity::setLastModifier);
        entity.setModificationDate(new Date());
        setIfNotNull(triggerType, entity::setTriggerType);
        GDPRJsonUtils.setJsonIfNotNull(scopeType, entity::setScopeType);
        GDPRJsonUtils.setJsonIfNotNull(trigger, entity::setTrigger);
        GDPRJsonUtils.setJsonIfNotNull(actions, entity::setActions);
        GDPRJsonUtils.setJsonIfNotNull(conditions, entity::setConditions);
        setIfNotNull(version, entity::setVersion);
        setIfNotNull(templateType, entity::setTemplateType);
        setIfNotNull(parentId, entity::setParentId);
        GDPRJsonUtils.setJsonIfNotNull(contributors, entity::setContributors);
        entity.save();

        return entity;
    }

    public void deleteTemplate(Integer templateId) {
        TemplateDCEntity entity = this.getTemplateById(templateId);
        ao.delete(entity);
    }

    /**
     * Drafts are rows whose PARENT_ID equals parentId and whose TEMPLATE_TYPE is the DRAFT code,
     * lowest ID first, returned as an array that may be empty.
     */
    public TemplateDCEntity[] getDraftTemplate(Integer parentId) {
        return ao.find(TemplateDCEntity.class,
                Query.select()
                .where("PARENT_ID = ? AND TEMPLATE_TYPE = ?", parentId, GDPRVersionType.DRAFT.getType())
                .order("ID ASC"));

    }

    /**
     * Two-level update. Name, skip flag, enabled, fields, trigger type, trigger and scope are
     * applied through the null-guarded setters either way.
     */
    public TemplateDCEntity updateTemplate(boolean isFullUpdate, Integer id, String name, Boolean skipScanned,
                                            Boolean enabled, List<String> fields, String creator, String lastModifier,
                                            Date creationDate, String triggerType, TriggerDCModel trigger, TemplateScopeDCModel scopeType,
                                            List<ConditionDCModel> conditions, List<ActionDCModel> actions, Integer version, String templateType,
                                            Integer parentId, Set<String> contributors, String comment) {
        // Looks up by the ID column through the base class helper rather than ao.get.
        TemplateDCEntity entity = getFirstByField(TemplateDCEntity.class, "ID", id);

        setIfNotNull(name, entity::setName);
        setIfNotNull(skipScanned, entity::setSkipScanned);
        setIfNotNull(enabled, entity::setEnabled);
        GDPRJsonUtils.setJsonIfNotNull(fields, entity::setFields);
        setIfNotNull(triggerType, entity::setTriggerType);
        GDPRJsonUtils.setJsonIfNotNull(trigger, entity::setTrigger);
        GDPRJsonUtils.setJsonIfNotNull(scopeType, entity::setScopeType);

        // On a full update, creator, creation date, last modifier, version, type, parent id and
        // comment are assigned as passed, so a null argument clears them. Conditions, actions and
        // contributors stay null-guarded. Without a full update the modification date is not
        // refreshed.
        if(isFullUpdate) {
            GDPRJsonUtils.setJsonIfNotNull(conditions, entity::setConditions);
            GDPRJsonUtils.setJsonIfNotNull(actions, entity::setActions);
            entity.setCreator(creator);
            entity.setCreationDate(creationDate);
            entity.setModificationDate(new Date());
            entity.setLastModifier(lastModifier);
            entity.setVersion(version);
            entity.setTemplateType(templateType);
            entity.setParentId(parentId);
            GDPRJsonUtils.setJsonIfNotNull(contributors, entity::setContributors);
            entity.setComment(comment);
        }

        entity.save();
        return entity;
    }

    public void getAllInStream(IGDPRStreamExportManager streamExportManager, TemplateDCModel template) {
        // For each streamed row, its last modifier and name are copied onto the one supplied model
        // before flushing, so the same model object is reused for every row.
        ao.stream(TemplateDCEntity.class, templateDCEntity -> {
            template.setLastModifier(templateDCEntity.getLastModifier());
            template.setName(templateDCEntity.getName());
            streamExportManager.flush(template);
            try {
                Thread.sleep(180000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
