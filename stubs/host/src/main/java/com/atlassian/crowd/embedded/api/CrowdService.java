/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.crowd.embedded.api;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;

import java.util.stream.Collectors;

import standin.HostStore;

/** Searches the store's users; a user search gives user names (or the users, for a user return type). */
public class CrowdService {
    private final HostStore store;

    public CrowdService(HostStore store) {
        this.store = store;
    }

    public <T> Iterable<T> search(Query<T> query) {
        // Crowd's CrowdService also searches groups; this stub takes user searches only and throws
        // for any other kind.
        if (query.getEntityDescriptor() != EntityDescriptor.user()) {
            throw new IllegalArgumentException("the stand-in searches users only");
        }
        return store.allUsers().stream().filter(u -> matches(query.getSearchRestriction(), u))
                .skip(query.getStartIndex()).limit(query.getMaxResults())
                .map(u -> query.getReturnType().cast(query.getReturnType() == String.class ? u.getName() : u)).collect(Collectors.toList());
    }

    private static boolean matches(SearchRestriction restriction, ConfluenceUser user) {
        if (restriction instanceof BooleanRestrictionImpl) {
            return ((BooleanRestrictionImpl) restriction).getRestrictions().stream().anyMatch(r -> matches(r, user));
        }
        TermRestriction<?> term = (TermRestriction<?>) restriction;
        String value = term.getProperty() == UserTermKeys.USERNAME ? user.getName() : term.getProperty() == UserTermKeys.DISPLAY_NAME ? user.getFullName() : null;
        // Every term matches here as a case-insensitive substring, whatever its match mode; Crowd
        // honours the mode.
        return value != null && value.toLowerCase().contains(String.valueOf(term.getValue()).toLowerCase());
    }
}
