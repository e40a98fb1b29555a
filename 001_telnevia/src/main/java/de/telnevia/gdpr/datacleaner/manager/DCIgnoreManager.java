/*
 * Service layer for ignore entries that converts between DCIgnoreModel and the stored entity,
 * delegating each create, list, update, delete and import call to DCIgnoreDao. Every write returns
 * the saved row converted back through entityToModel, so the caller sees the generated or existing
 * ID.
 */
package de.telnevia.gdpr.datacleaner.manager;

import de.telnevia.gdpr.datacleaner.ao.DCIgnoreEntity;
import de.telnevia.gdpr.datacleaner.dao.DCIgnoreDao;
import de.telnevia.gdpr.shared.datacleaner.manager.IDCIgnoreManager;
import de.telnevia.gdpr.shared.datacleaner.model.DCIgnoreImportExportModel;
import de.telnevia.gdpr.shared.datacleaner.model.DCIgnoreModel;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class DCIgnoreManager implements IDCIgnoreManager {

    private final DCIgnoreDao dcIgnoreDao;

    public DCIgnoreManager(DCIgnoreDao dcIgnoreDao) {
        this.dcIgnoreDao = dcIgnoreDao;
    }

    @Override
    public DCIgnoreModel createIgnoreList(DCIgnoreModel dcIgnoreModel) {
        DCIgnoreEntity ignoreEntity = dcIgnoreDao.createEntity(
            dcIgnoreModel.getTemplateId(),
            dcIgnoreModel.getType(),
            dcIgnoreModel.getValue(),
            dcIgnoreModel.getDescription()
        );

        return entityToModel(ignoreEntity);
    }

    @Override
    public List<DCIgnoreModel> getAllIgnoreLists() {
        List<DCIgnoreEntity> entities = dcIgnoreDao.getAllEntities();

        return entities
            .stream()
            .map(this::entityToModel)
            .collect(Collectors.toList());
    }

    @Override
    public DCIgnoreModel updateIgnoreList(DCIgnoreModel dcIgnoreModel) {
        // The model's id selects the row to overwrite; the other four fields are replaced
        // wholesale, nulls included.
        DCIgnoreEntity ignoreEntity = dcIgnoreDao.updateEntity(
            dcIgnoreModel.getId(),
            dcIgnoreModel.getTemplateId(),
            dcIgnoreModel.getType(),
            dcIgnoreModel.getValue(),
            dcIgnoreModel.getDescription()
        );

        return entityToModel(ignoreEntity);
    }

    @Override
    public void deleteIgnoreList(int id) {
        dcIgnoreDao.deleteEntity(id);
    }

    @Override
    public void importIgnoreList(DCIgnoreImportExportModel importModel) {
        // Only the item list of the import model is used; each item becomes a new row and its id
        // is ignored.
        dcIgnoreDao.importEntities(importModel.getItems());
    }

    /**
     * Copies the entity's ID and its four fields into a new model; both single results and the
     * list view go through this.
     */
    public DCIgnoreModel entityToModel(DCIgnoreEntity ignoreEntity) {
        return DCIgnoreModel
            .builder()
            .id(ignoreEntity.getID())
            .templateId(ignoreEntity.getTemplateId())
            .type(ignoreEntity.getType())
            .value(ignoreEntity.getValue())
            .description(ignoreEntity.getDescription())
            .build();
    }
}
