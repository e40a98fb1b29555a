/*
 * Active Objects entity for table dcrule: one search-and-replace rule belonging to a template by
 * templateId, with a name, an enabled flag, and a type and string for both the search and the
 * replacement.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("dcrule")
public interface DataCleanerRuleEntity extends Entity {

    int getTemplateId();
    void setTemplateId(int templateId);

    boolean getEnabled();
    void setEnabled(boolean enabled);

    @StringLength(450)
    String getName();
    @StringLength(450)
    void setName(String name);

    String getSearchType();
    void setSearchType(String searchType);

    /**
     * Search and replace strings are capped at 450 characters each.
     */
    @StringLength(450)
    String getSearchString();
    @StringLength(450)
    void setSearchString(String searchString);

    String getReplaceType();
    void setReplaceType(String replaceType);

    @StringLength(450)
    String getReplaceString();
    @StringLength(450)
    void setReplaceString(String replaceString);
}
