/*
 * Looks up the skip record for one content item and template. It reads the property stored under
 * the key prefix followed by the task type, parses it from JSON into a list, and returns the first
 * entry whose template id matches. It returns null when the property is blank, the list or its
 * data is null, or no entry matches.
 */
package de.telnevia.gdpr.shared.newDC.service;

import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.newDC.manager.IPropertyStoreDCManager;
import de.telnevia.gdpr.shared.newDC.model.PropertyStoreDCModel;
import de.telnevia.gdpr.shared.newDC.model.PropertyStoreListDCModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PropertyStoreDCService {

	private static final Logger log = LoggerFactory.getLogger(PropertyStoreDCService.class);

	private final IPropertyStoreDCManager propertyStoreManager;
	/**
	 * Prefix of the property key; the task type is appended, so task type 2 reads
	 * "data-cleaner-skip-property-2".
	 */
	private static final String SKIP_PROPERTY_DC = "data-cleaner-skip-property-";

	/**
	 * Class constructor
	 *
	 * @param propertyStoreManager
	 *            Data Cleaner property store manager
	 */
	public PropertyStoreDCService(IPropertyStoreDCManager propertyStoreManager) {
		this.propertyStoreManager = propertyStoreManager;
	}

	/**
	 * Get the PropertyStore by templateId
	 *
	 * @param user
	 * @param content
	 * @param templateId
	 * @param taskType
	 * @return PropertyStoreDCModel
	 */
	public PropertyStoreDCModel getPropertyByTemplateId(GDPRUserModel user, Object content, Integer templateId, Integer taskType) {
		PropertyStoreListDCModel list = getProperties(user, content, taskType);

		if (list != null && list.getData() != null) {
			for (PropertyStoreDCModel model : list.getData()) {
				// Returns the first match, so later entries with the same template id are never
				// seen.
				if (model.getTemplateId().equals(templateId)) {
					return model;
				}
			}
		}
		return null;
	}

	/**
	 * Get the PropertyStoreListDCModel
	 *
	 * @param user
	 * @param content
	 * @param taskType
	 * @return PropertyStoreListDCModel
	 */
	private PropertyStoreListDCModel getProperties(GDPRUserModel user, Object content, Integer taskType) {
		String property = propertyStoreManager.getProperty(user, content, SKIP_PROPERTY_DC + taskType);

		// Null, empty or whitespace-only values return null without parsing.
		if (StringUtils.isNotBlank(property)) {
			return GDPRJsonUtils.fromJson(property, PropertyStoreListDCModel.class);
		}
		return null;
	}

}
