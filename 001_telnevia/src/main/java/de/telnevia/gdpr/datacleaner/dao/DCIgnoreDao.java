/*
 * Data access for ignore rows, built on the ActiveObjects instance and the getFirstByField lookup
 * inherited from AbstractEntityDao. Create and update copy all four fields and save, listing
 * returns every row ordered by ID, and import calls create once per model.
 */
package de.telnevia.gdpr.datacleaner.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.gdpr.component.manager.AbstractEntityDao;
import com.google.common.collect.Lists;
import de.telnevia.gdpr.datacleaner.ao.DCIgnoreEntity;
import de.telnevia.gdpr.shared.datacleaner.model.DCIgnoreModel;

import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DCIgnoreDao extends AbstractEntityDao {

    private static final Logger log = LoggerFactory.getLogger(DCIgnoreDao.class);

    @Autowired
    public DCIgnoreDao(@ComponentImport ActiveObjects ao) {
        super(ao);
    }

    /**
     * Saves at once, so the returned entity already holds its generated ID.
     */
    public DCIgnoreEntity createEntity(Long templateId, String type, String value, String description) {
        DCIgnoreEntity entity = ao.create(DCIgnoreEntity.class);
        entity.setTemplateId(templateId);
        entity.setType(type);
        entity.setValue(value);
        entity.setDescription(description);
        entity.save();

        return entity;
    }

    public List<DCIgnoreEntity> getAllEntities() {
        // Sorted by ID ascending, so callers get a stable order across calls.
        DCIgnoreEntity[] entities = ao.find(DCIgnoreEntity.class, Query.select().order("ID ASC"));
        return Lists.newArrayList(entities);
    }

    public DCIgnoreEntity updateEntity(int id, Long templateId, String type, String value, String description) {
        // Looks the row up by its ID column, then overwrites all four fields with the given
        // values, nulls included.
        DCIgnoreEntity entity = getFirstByField(DCIgnoreEntity.class, "ID", id);
        entity.setTemplateId(templateId);
        entity.setType(type);
        entity.setValue(value);
        entity.setDescription(description);
        entity.save();

        return entity;
    }

    public void deleteEntity(int id) {
        DCIgnoreEntity entity = getFirstByField(DCIgnoreEntity.class, "ID", id);
        ao.delete(entity);
    }

    public void importEntities(List<DCIgnoreModel> models) {
        // Each model becomes a new row and model ids are not used, so importing the same list
        // twice creates duplicate rows.
        models.forEach(m -> this.createEntity(m.getTemplateId(), m.getType(), m.getValue(), m.getDescription()));
    }
}
