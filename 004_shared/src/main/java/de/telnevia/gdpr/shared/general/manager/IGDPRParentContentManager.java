/*
 * Contract for looking up parent content and content as key-value maps, taken from an object, a
 * key, or a filter applied to a list.
 */
package de.telnevia.gdpr.shared.general.manager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IGDPRParentContentManager
{
    Collection<String> getAllParentContent();
    
    Map<String, String> filterParentContent(List<String> pairs, String filter);
    
    Map<String, String> getParentContent(Object object);
    
    Map<String, String> getContent(Object object);
    
    String getParentContentByKey(String key);
}
