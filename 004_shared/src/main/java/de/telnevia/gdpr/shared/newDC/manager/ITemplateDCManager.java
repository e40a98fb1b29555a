/*
 * Declares storage operations for TemplateDCModel: lookup by id or as a draft, creation as a
 * simple or draft template, updates to the whole model or only its actions, conditions or
 * contributors, deletion and restore, and queries narrowed by data types. getAllInStream returns
 * nothing and instead hands its results to an IGDPRStreamExportManager; the two
 * getFilteredTemplates overloads filter by allowMultiple or by search text and an active flag.
 */
package de.telnevia.gdpr.shared.newDC.manager;

import de.telnevia.gdpr.shared.general.manager.IGDPRStreamExportManager;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;

import java.util.List;
import java.util.Set;

public interface ITemplateDCManager {

    TemplateDCModel getTemplateById(Integer templateId);

    TemplateDCModel createSimpleTemplate(TemplateDCModel model);

    TemplateDCModel getDraftTemplate(Integer templateId);

    TemplateDCModel updateTemplate(TemplateDCModel model, boolean withVersion);

    void deleteTemplate(Integer templateId);

    TemplateDCModel createDraftTemplate(TemplateDCModel model);

    TemplateDCModel updateContributors(Integer templateId, Set<String> contributors);

    TemplateDCModel restoreTemplate(TemplateDCModel templateDCModel);

    List<TemplateDCModel> getTemplatesByTypes(String... dataTypes);

    TemplateDCModel updateActions(TemplateDCModel model);

    TemplateDCModel updateConditions(TemplateDCModel model);

    List<TemplateDCModel> getFilteredTemplates(Boolean allowMultiple, String... dataTypes);

    void getAllInStream(IGDPRStreamExportManager streamExportManager, TemplateDCModel filter);

    List<TemplateDCModel> getFilteredTemplates(String search, Boolean active, String... dataTypes);
}
