package de.telnevia.gdpr.shared.datacleaner.manager;

import de.telnevia.gdpr.shared.datacleaner.model.DCKeyValueModel;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.IDCFieldChanger;
import de.telnevia.gdpr.shared.datacleaner.model.sharedchanger.IDCSharedObjectChanger;

import java.util.List;
import java.util.Map;

/**
 * <p>This interface can be considered as an "expert knowledge" repository about the main content fields data 
 * on all the existing modules. Using information from this storage we can find and modify a specified field 
 * on each issue/comment/project module
 * By field here stands for a string value, a tag, user-list, etc 
 * This is the interface user of which does not care about details of its implementation.</p> 
 *
 */
public interface IDCChangerFieldManager {

	/**
     * Returns all text fields on all the existing modules (Ex: Description of an issue, etc.) 
     * listed in the unique source
     * @return Text fields
     */
    List<DCKeyValueModel> getTextFields();

    /**
     * Returns all user or list of user fields on all the existing modules (Ex: Assignee of an issue, ...)
     * listed in the unique source
     * @return User fields
     */
    List<DCKeyValueModel> getUserFields();

    /**
     * Returns all module fields that contains textual information listed in the unique source
     * @return Content field names
     */
    List<String> getAllContentFieldNames();

    /**
     * Returns fields of all the modules that stored within a shared object (ex: collaborators)
     * @return Shared object fields
     */
    List<DCKeyValueModel> getSharedObjectFields();

    /**
     * Returns all module fields that are stored within a shared object (ex: collaborators) 
     * listed in the unique source
     * @return Shared object field names
     */
    List<String> getAllSharedObjectFieldNames();

    /**
     * It is possible that you need to rewrite some specific value(s) in module field within one module
     * First of all, you should provide the correct model that implements the Changer interface,
     * once you implement it you need to store it to the storage or something but it is important to be able to 
     * find it later by its main feature - modules
     */
    Map<String, IDCFieldChanger> getFieldChangers();

    /**
     * It is possible that you need to rewrite some specific value(s) in module field within one module
     * First of all, you should provide the correct model that implements the Changer interface,
     * once you implement it you need to store it to the storage or something but it is important to be able to 
     * find it later by its main feature - modules
     */
    Map<String, IDCSharedObjectChanger> getSharedObjectChangers();

}
