/*
 * Thin service over the ignore-list manager. Create, update, delete and import pass straight
 * through to the manager. Listing and export both read the complete set of ignore lists. Listing
 * then cuts one page out of that set in memory, using the window the pagination helper computes
 * from page, limit and the list size.
 */
package de.telnevia.gdpr.shared.datacleaner.service;

import de.telnevia.gdpr.shared.datacleaner.manager.IDCIgnoreManager;
import de.telnevia.gdpr.shared.datacleaner.model.DCIgnoreImportExportModel;
import de.telnevia.gdpr.shared.datacleaner.model.DCIgnoreModel;
import de.telnevia.gdpr.shared.datacleaner.model.IgnoreListsSearchResultsModel;
import de.telnevia.gdpr.shared.general.model.GDPRPaginationPageModel;
import de.telnevia.gdpr.shared.general.util.GDPRPaginationUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DCService {

    private final IDCIgnoreManager ignoreManager;
    private final GDPRPaginationUtils paginationUtils;

    public DCService(IDCIgnoreManager ignoreManager, GDPRPaginationUtils paginationUtils) {
        this.ignoreManager = ignoreManager;
        this.paginationUtils = paginationUtils;
    }

    public DCIgnoreModel createIgnoreList(DCIgnoreModel dcIgnoreModel) {
        return ignoreManager.createIgnoreList(dcIgnoreModel);
    }


    public IgnoreListsSearchResultsModel getIgnoreLists(Integer page, Integer limit) {
        // Every ignore list is loaded before paging, so the page comes from the full list in
        // memory rather than from a paged query.
        List<DCIgnoreModel> entities = ignoreManager.getAllIgnoreLists();
        GDPRPaginationPageModel paginationPageModel = paginationUtils.getPagePaginationObject(page, limit, entities.size());

        return IgnoreListsSearchResultsModel.builder()
                .page(paginationPageModel.getPage())
                .total(paginationPageModel.getTotal())
                .count(paginationPageModel.getSize())
                .items(entities.subList(paginationPageModel.getStartAt(), paginationPageModel.getLastAt()))
                .build();
    }


    public DCIgnoreModel updateIgnoreList(DCIgnoreModel dcIgnoreModel) {
        return ignoreManager.updateIgnoreList(dcIgnoreModel);
    }


    public void deleteIgnoreList(int id) {
        ignoreManager.deleteIgnoreList(id);
    }

    public void importIgnoreLists(DCIgnoreImportExportModel models) {
        ignoreManager.importIgnoreList(models);
    }


    /**
     * Export returns every ignore list unpaged, wrapped in the same model type that
     * importIgnoreLists accepts.
     */
    public DCIgnoreImportExportModel exportIgnoreLists() {
        return DCIgnoreImportExportModel.builder()
                .items(ignoreManager.getAllIgnoreLists())
                .build();
    }

}
