/*
 * Reads Confluence content properties as strings for the data cleaner's property store.
 */
package de.telnevia.gdpr.newDC.manager;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.gdpr.datacleaner.model.DCConfluenceContentObject;

import org.springframework.stereotype.Component;

@Component
public class PropertyStoreDCManager extends AbstractPropertyStoreDCManager {

    @ComponentImport
    private final ContentPropertyManager contentPropertyManager;

    public PropertyStoreDCManager(ContentPropertyManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
    }

    @Override
    String getProperty(Object user, Object issue, String key) {
        // The user argument is ignored. The content must be a DCConfluenceContentObject, whose
        // getCeo() object is queried for key; any other type throws ClassCastException.
        return contentPropertyManager.getStringProperty(((DCConfluenceContentObject) issue).getCeo(), key);
    }
}
