/*
 * Searches users for a picker. The search term is stripped of edge wildcards and matched as a
 * substring of the user name or display name through the embedded Crowd query API. The returned
 * names are resolved to Confluence users and turned into id-text models. Only the first page of
 * ten matches is ever requested.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.persistence.dao.compatibility.FindUserHelper;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.gdpr.model.json.IdTextModel;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserPickerManager {
    /**
     * Caps one search at ten Crowd results. Users that cannot be resolved are dropped afterwards,
     * so fewer than ten may be returned.
     */
    private static final int MAX_USER_LIMIT = 10;

    @ComponentImport
    private final CrowdService crowdService;

    @Autowired
    public UserPickerManager(CrowdService crowdService){
        this.crowdService = crowdService;
    }

    /**
     * Each model carries the user's name, full name, email and key, in the order the Crowd search
     * returned them.
     */
    public List<IdTextModel> searchUsers(final String s) throws ServiceException {
        final SimplePageRequest simplePageRequest = new SimplePageRequest(0, MAX_USER_LIMIT);

        List<ConfluenceUser> confluenceUsers = doUserSearch(simplePageRequest, s);
        List<IdTextModel> userModels = new ArrayList<>();

        for(final ConfluenceUser user : confluenceUsers) {
            userModels.add(new IdTextModel(user.getName(), user.getFullName(), user.getEmail(), user.getKey().getStringValue()));
        }

        return userModels;
    }

    private List<ConfluenceUser> doUserSearch(final PageRequest pageRequest, final String searchTerm) throws ServiceException {
        final ArrayList<ConfluenceUser> users = new ArrayList<>();
        final Query<String> finalQuery = buildSimpleUserQuery(pageRequest.getStart(), pageRequest.getLimit(), searchTerm);
        // The query asks for String results, so Crowd yields user names rather than user objects,
        // and each name is looked up again below.
        final Iterable<String> userNamesIterator = crowdService.search(finalQuery);

        for(final String userName : userNamesIterator) {
            final ConfluenceUser user = FindUserHelper.getUserByUsername(userName);
            // A name that Crowd knows but Confluence cannot resolve is skipped rather than added
            // as null.
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Builds one contains restriction per property and combines them with anyOf, so a user matches
     * when either the name or the display name contains the token. For example, ann finds both the
     * name anna.k and a user displayed as Joanne.
     */
    private Query<String> buildSimpleUserQuery(final int startIndex, final int maxResults, final String searchTerm) throws ServiceException {
        final List<Property<String>> properties = new ArrayList<>();
        properties.add(UserTermKeys.USERNAME);
        properties.add(UserTermKeys.DISPLAY_NAME);

        final MatchMode mode = MatchMode.CONTAINS;
        final String cleanToken = removeWildcards(searchTerm);

        final List<SearchRestriction> restrictions = new ArrayList<>();

        for (final Property<String> property : properties) {
            restrictions.add(new TermRestriction<>(property, mode, cleanToken));
        }

        return QueryBuilder.queryFor(String.class, EntityDescriptor.user(), Combine.anyOf(restrictions), startIndex, maxResults);
    }

    /**
     * Removes at most one trailing asterisk and then at most one leading asterisk, since the
     * contains match already covers partial text. For example, *bob* becomes bob, while **bob
     * loses only one asterisk and stays *bob.
     */
    private String removeWildcards(final String term) {
        String s = term;
        if (term.endsWith("*")) {
            s = term.substring(0, term.length() - 1);
        }
        if (s.startsWith("*")) {
            s = s.substring(1);
        }
        return s;
    }
}
