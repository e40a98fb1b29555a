/*
 * Extends the property store with per-user maps from Long keys to dates.
 */
package de.telnevia.gdpr.shared.announcement.manager;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

public interface IRecentTemplateAnnouncementsPropertyManager extends IPropertyManager {

	public int RECENT_TEMPLATE_ANNOUNCEMENTS_SIZE = 5;

	public Map<Long, Date> getPropertyMap(String username);

	/**
	 * A Gson TypeToken subclass keeps the Map<Long, Date> generic type at runtime for
	 * (de)serialization. As an interface field it is implicitly static and final.
	 */
	public Type type = new TypeToken<Map<Long, Date>>() {
	}.getType();

	public Map<Long, Date> initProperty(String username);
}
