/*
 * Contract for a mutable container that tracks a search run: its scope, user, current and total
 * position, the parent contents gathered, and an issue count.
 */
package de.telnevia.gdpr.shared.general.model;

import java.util.List;

/**
 * Iterator Data Container.
 * Contains all parent content data containers.
 *
 */
public interface ISearchIteratorDC {

	String getScope();

	void setScope(String scope);

	GDPRUserModel getUser();

	void setUser(GDPRUserModel user);

	Integer getCurrent();

	void setCurrent(Integer current);

	Integer getTotal();

	void setTotal(Integer total);

	/**
	 * The wildcard list lets each implementation choose its element type.
	 */
	List<?> getParentContents();

	void setParentContents(List<?> parentContents);

	Integer getIssueCount();

	void setIssueCount(Integer issueCount);
}
