/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.persistence.dao.ConfluenceUserDao;

import standin.Cql;
import standin.HostStore;

/** Content the user created or edited. */
public class ContributorQuery implements SearchQuery {
    private final String userName;
    private final ConfluenceUserDao userDao;

    public ContributorQuery(String userName, ConfluenceUserDao userDao) {
        this.userName = userName;
        this.userDao = userDao;
    }

    public boolean matches(Object item, HostStore store) {
        ConfluenceUser user = userDao.findByUsername(userName);
        return user != null && Cql.values(item, "contributor", store).contains(user.getName());
    }
}
