/*
 * Base action that exposes two maps to views: data for ordinary values, and injectedData, which is
 * marked injected like the field and action errors re-declared here. addMetaData builds a nested
 * "metaData" map inside injectedData on first use and stores every value as a string.
 */
package de.telnevia.confluence.gdpr.webwork;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.xwork.ActionViewData;
import com.atlassian.confluence.xwork.ActionViewDataMappings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ExtendedConfluenceActionSupport extends ConfluenceActionSupport {
    protected final Map data = new HashMap();

    protected final Map injectedData = new HashMap();

    @ActionViewDataMappings
    public Map getData() {
        return data;
    }

    @ActionViewDataMappings(injected = true)
    public Map getInjectedData() {
        return injectedData;
    }

    @Override
    @ActionViewData(injected = true)
    public Map getFieldErrors() {
        return super.getFieldErrors();
    }

    @Override
    @ActionViewData(injected = true)
    public Collection getActionErrors() {
        return super.getActionErrors();
    }

    public void addMetaData(String key, boolean value) {
        // Booleans are stored as "true" or "false".
        addMetaData(key, String.valueOf(value));
    }

    public void addMetaData(String key, String value) {
        // The nested map is created lazily, so the key exists only after the first call. Later
        // calls add to the same map.
        Map metaData = (Map) injectedData.get("metaData");
        if(metaData == null) {
            metaData = new HashMap();
            injectedData.put("metaData", metaData);
        }

        metaData.put(key, value);
    }
}
