package de.telnevia.gdpr.shared.datacleaner.manager;

import de.telnevia.gdpr.shared.datacleaner.model.DCIgnoreImportExportModel;
import de.telnevia.gdpr.shared.datacleaner.model.DCIgnoreModel;

import java.util.List;

/**
 * <p>It is important to have a possibility to ignore some entities during the Core-algorithm work</p>
 * <p>This interface can be used as an interface to work with "ignore list" entity</p>
 *
 */
public interface IDCIgnoreManager {

	/**
     * Creates new ignore list instance using passed one
     * @param ignoreList Data to be created
     * @return Created list
     */
    DCIgnoreModel createIgnoreList(DCIgnoreModel ignoreList);

    /**
     * Provides all ignore lists
     * @return all ignore lists
     */
    List<DCIgnoreModel> getAllIgnoreLists();

    /**
     * Updates ignore list content with passed one
     * @param ignoreList New list with an ID field for matching
     * @return Stored value
     */
    DCIgnoreModel updateIgnoreList(DCIgnoreModel ignoreList);

    /**
     * Deletes ignore list based on the passed id
     * @param ignoreListId ID of the ignore list, that supposed to be deleted
     */
    void deleteIgnoreList(int ignoreListId);

    /**
     * Imports ignore list from the passed data
     * @param ignoreList imported data
     */
    void importIgnoreList(DCIgnoreImportExportModel ignoreList);


}
