/*
 * Exposes the data cleaner's ignore lists as template-scoped IgnoredListDCModel objects, copying
 * fields between the two model types in both directions.
 */
package de.telnevia.gdpr.newDC.manager;

import de.telnevia.gdpr.shared.datacleaner.manager.IDCIgnoreManager;
import de.telnevia.gdpr.shared.datacleaner.model.DCIgnoreModel;
import de.telnevia.gdpr.shared.newDC.manager.IIgnoredListDCManager;
import de.telnevia.gdpr.shared.newDC.model.template.IgnoredListDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/** The template's ignored lists, kept in the data cleaner's ignore lists (table "ignore"). */
@Component
public class IgnoredListDCManager implements IIgnoredListDCManager {

    private final IDCIgnoreManager ignoreManager;

    public IgnoredListDCManager(IDCIgnoreManager ignoreManager) {
        this.ignoreManager = ignoreManager;
    }

    @Override
    public List<IgnoredListDCModel> getAllIgnoredLists(TemplateDCModel template) {
        // Fetches every ignore list and filters them in memory, keeping those whose template id
        // equals the template's id widened to long. The template must have a non-null id.
        return ignoreManager.getAllIgnoreLists().stream()
                .filter(l -> Objects.equals(l.getTemplateId(), template.getId().longValue()))
                .map(this::toModel).collect(Collectors.toList());
    }

    @Override
    public IgnoredListDCModel createIgnoredList(IgnoredListDCModel model) {
        // Only template id, type, value and description are sent; the returned model's id comes
        // from the ignore manager's stored result, converted back.
        return toModel(ignoreManager.createIgnoreList(DCIgnoreModel.builder().templateId(model.getTemplateId())
                .type(model.getType()).value(model.getValue()).description(model.getDescription()).build()));
    }

    private IgnoredListDCModel toModel(DCIgnoreModel l) {
        // Field-by-field copy used for both the list and the create results.
        return IgnoredListDCModel.builder().id(l.getId()).templateId(l.getTemplateId()).type(l.getType())
                .value(l.getValue()).description(l.getDescription()).build();
    }
}
