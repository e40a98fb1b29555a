/*
 * Declares a store of announcement lists held under string keys, with put, lookup, single and bulk
 * removal, clearing, and queries for the keys and the entry count.
 */
package de.telnevia.gdpr.shared.announcement.manager;

import de.telnevia.gdpr.shared.announcement.model.AnnouncementModel;

import java.util.List;

public interface IAnnouncementCacheManager {

	public void removeAll();

	public boolean containsKey(String key);

	public List<AnnouncementModel> get(String key);

	public void remove(String userName);

	public void put(String userName, List<AnnouncementModel> list);

	public void cleanUserCache(String userName);

	public void removeBulk(String... sessionIdList);

	public int size();

	public List<String> getKeys();

}
