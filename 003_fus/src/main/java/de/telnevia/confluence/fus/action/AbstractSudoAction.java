/*
 * Base for the user-switch actions: it holds the data map that views and bean output read, and a
 * helper testing whether a string parses as a long.
 */
package de.telnevia.confluence.fus.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.xwork.ActionViewDataMappings;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSudoAction extends ConfluenceActionSupport {

    protected final Map data = new HashMap();

    @ActionViewDataMappings
    public Map getData() {
        return this.data;
    }

    protected boolean canParse(String pageId) {
        try {
            // Accepts an optional sign and digits within the long range, so "42" and "-7" give
            // true, while "4a", an empty string or null make parseLong throw and give false.
            Long.valueOf(Long.parseLong(pageId));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
