/*
 * Finds Confluence pages and blog posts by two routes. The CQL route appends a page and blog post
 * type filter to the given query, runs it through CQLSearchService in batches, and loads each hit
 * as an entity through ContentEntityManager, optionally followed by all of its older versions. The
 * V2 route reads the string as a JSON map of filters (space, contributor, label, startDate,
 * endDate, rangeType) rather than as CQL. It builds an AND of v2 search queries from that map and
 * runs them through SearchManager, building ContentSearch by reflection to suit the running
 * Confluence major version. Both routes also offer a match count and return AbstractPage lists.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.ContributorQuery;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.setup.BuildInformation;
import com.atlassian.confluence.user.persistence.dao.ConfluenceUserDao;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CqlManager {

    private static final Logger log = LoggerFactory.getLogger(CqlManager.class);

    /**
     * These fields are set once by the constructor and never reassigned, and the class holds no
     * other state, so calls do not depend on each other's order.
     */
    private CQLSearchService cqlSearchService;
    private ContentEntityManager contentEntityManager;
    private SearchManager searchManager;
    private ConfluenceUserDao confluenceUserDao;

    @Autowired
    public CqlManager(@ComponentImport CQLSearchService cqlSearchService,
                      @ComponentImport @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
                      @ComponentImport SearchManager searchManager,
                      @ComponentImport ConfluenceUserDao confluenceUserDao) {
        this.cqlSearchService = cqlSearchService;
        this.contentEntityManager = contentEntityManager;
        this.searchManager = searchManager;
        this.confluenceUserDao = confluenceUserDao;
    }

    /**
     * Validates by running the query, with the type filter appended, at a page size of one. Any
     * exception counts as invalid and its message is returned; an empty Optional means the query
     * ran.
     */
    public Optional<String> isCqlValid(String cql) {
        cql = convert(cql);
        PageRequest pageRequest = new SimplePageRequest(0, 1);
        try {
            cqlSearchService.searchContent(cql, SearchContext.EMPTY, pageRequest, new Expansion[0]);
            return Optional.empty();
        } catch (Exception e) {
            return Optional.of(e.getMessage());
        }
    }

    /**
     * Collects all pages and blog posts matching the CQL, with their previous versions if withVersion is true.
     */
    public List<AbstractPage> getContentFromCql(String cql, Boolean withVersion) {

        // Pages through the results 100 at a time, moving the offset by the requested batch size
        // and stopping at the first null or empty batch. With 250 matching pages and
        // withVersion false, calls start at 0, 100 and 200 and get 100, 100 and 50 items, and the
        // call at 300 returns null, ending the loop.
        int currentCount = 0;
        int limit = 100;
        List<AbstractPage> results = Lists.newArrayList();
        try {
            List<AbstractPage> temp = getContentFromCql(cql, currentCount, limit, withVersion);
            while (temp != null && temp.size() > 0) {
                currentCount += limit;
                results.addAll(temp);
                temp = getContentFromCql(cql, currentCount, limit, withVersion);
            }
        } catch (Exception ex) {
            // An exception ends paging, but the batches collected so far are still returned.
            ex.printStackTrace();
        }

        return results;
    }

    /**
     * Returns one batch of pages and blog posts matching the CQL, with their previous versions if withVersion
     * is true, or null if nothing was found.
     */
    public List<AbstractPage> getContentFromCql(String cql, int start, int size, Boolean withVersion) {

        // The type filter is appended here, so callers pass the bare user query.
        cql = convert(cql);

        try {
            PageRequest pageRequest = new SimplePageRequest(start, size);
            PageResponse<Content> contents = cqlSearchService.searchContent(cql, SearchContext.EMPTY, pageRequest, new Expansion[0]);
            List<Content> results = contents.getResults();
            // Empty and failed searches both give null, which the paging loop treats as the end.
            if (results != null && results.size() > 0) {
                return asContentEntityObjects(results, withVersion);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads each search hit by its numeric ID and keeps it only if it is a Page or BlogPost; other
     * types are dropped silently. With withVersions, each kept item is followed directly by its
     * older versions, newest first, so the list can be longer than the search batch.
     */
    private List<AbstractPage> asContentEntityObjects(List<Content> results, boolean withVersions) {
        List<AbstractPage> contentEntityObjects = Lists.newArrayList();
        for (Content result: results){
            ContentEntityObject ceo = contentEntityManager.getById(result.getId().asLong());
            if (ceo instanceof Page || ceo instanceof BlogPost) {
                contentEntityObjects.add((AbstractPage)ceo);
                if(withVersions){
                    contentEntityObjects.addAll(getVersionList(ceo));
                }
            }
        }
        return contentEntityObjects;
    }

    /**
     * Same conversion as asContentEntityObjects, but for v2 Searchable hits, whose getId already
     * yields the long ID.
     */
    private List<AbstractPage> asContentEntityObjectsV2(List<Searchable> results, boolean withVersions) {
        List<AbstractPage> contentEntityObjects = Lists.newArrayList();
        for (Searchable result: results){
            ContentEntityObject ceo = contentEntityManager.getById(result.getId());
            if (ceo instanceof Page || ceo instanceof BlogPost) {
                contentEntityObjects.add((AbstractPage)ceo);
                if(withVersions){
                    contentEntityObjects.addAll(getVersionList(ceo));
                }
            }
        }
        return contentEntityObjects;
    }

    /**
     * Returns 0 for a query that fails validation instead of throwing; otherwise it counts through
     * countContent on the filtered query.
     */
    public int getIssuesCount(String cql) {
        cql = convert(cql);
        if( !isCqlValid(cql).isPresent()){
            return cqlSearchService.countContent(cql);
        }
        return 0;
    }

    private String convert(String cql) {
        // Example: blank input gives "type IN (blogpost, page)", and "space = DOC" gives "(space =
        // DOC) AND type IN (blogpost, page)"; an "order by" part stays at the end.
        int orderAt = StringUtils.lastIndexOfIgnoreCase(cql, " order by ");
        String order = orderAt < 0 ? "" : cql.substring(orderAt);
        String filter = orderAt < 0 ? cql : cql.substring(0, orderAt);
        cql = StringUtils.isBlank(cql) ? "type IN (blogpost, page)" : "(" + filter + ") AND type IN (blogpost, page)" + order;
        return cql;
    }

    /**
     * Follows getPreviousVersion from the given object until it returns null, so the list runs
     * from the newest older version back to the first one, and it is empty for content with no
     * history. Each step is cast to AbstractPage, which holds for the Page and BlogPost objects
     * passed in by the conversion methods.
     */
    protected List<AbstractPage> getVersionList(ContentEntityObject versionPage) {
        List<AbstractPage> versions = Lists.newArrayList();
        while((versionPage = contentEntityManager.getPreviousVersion(versionPage)) != null ) {
            versions.add((AbstractPage) versionPage);
        }
        return versions;
    }

    private ContentSearch getContentSearch(String cql, int start, int size) {
        // The string must be a JSON object with string values, for example
        // {"space":"A,B","label":"x"}; it is not CQL.
        java.util.HashMap<String, String> params = new Gson().fromJson(cql, new TypeToken<java.util.HashMap<String, String>>() {}.getType());
        SearchQuery query = convertCqlParamsToQuery(params);

        // Results are ordered by modification date, most recent first.
        SearchSort sort = new ModifiedSort(SearchSort.Order.DESCENDING);

        return getContentSearchCompatible(query, sort, start, size);
    }

    public List<AbstractPage> getContentFromCqlV2(String cql, int start, int size, Boolean withVersion) {

        try {

            // LATEST_VERSION limits hits to current versions; older versions come only from
            // getVersionList when withVersion is set.
            List<Searchable> searchables = searchManager.searchEntities(getContentSearch(cql, start, size),SearchManager.EntityVersionPolicy.LATEST_VERSION);

            return asContentEntityObjectsV2(searchables, withVersion);

        } catch (InvalidSearchException e) {

            // An invalid search returns null rather than an empty list.
            e.printStackTrace();

        }
        return null;
    }

    /**
     * An unparseable string yields null, which convertCqlParamsToQuery treats as no bound.
     */
    private Date convertToDate(String dateString) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            return simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    private SearchQuery convertCqlParamsToQuery(java.util.HashMap<String, String> params) {
        // The collected queries are ANDed at the end. The content type query is always present, so
        // even an empty map searches only pages and blog posts.
        HashSet<SearchQuery> convertedQueries = new HashSet<SearchQuery>();
        convertedQueries.add(new ContentTypeQuery(Lists.newArrayList(ContentTypeEnum.PAGE, ContentTypeEnum.BLOG)));
        for (String key : params.keySet()) {

            // Every value is split on commas, and each filter below ORs its pieces:
            // {"space":"A,B"} becomes InSpaceQuery A OR InSpaceQuery B. Keys other than those
            // tested below add nothing.
            List<String> splittedValue = Lists.newArrayList(params.get(key).split(","));
            if (StringUtils.equalsIgnoreCase(key, "space")) {
                HashSet<SearchQuery> tempQueries = new HashSet<SearchQuery>();
                for (String value : splittedValue) {
                    tempQueries.add(new InSpaceQuery(value));
                }
                convertedQueries.add(BooleanQuery.composeOrQuery(tempQueries));
            }
            if (StringUtils.equalsIgnoreCase(key, "contributor")) {
                HashSet<SearchQuery> tempQueries = new HashSet<SearchQuery>();
                for (String value : splittedValue) {
                    tempQueries.add(new ContributorQuery(value, confluenceUserDao));
                }
                convertedQueries.add(BooleanQuery.composeOrQuery(tempQueries));
            }
            if (StringUtils.equalsIgnoreCase(key, "label")) {
                HashSet<SearchQuery> tempQueries = new HashSet<SearchQuery>();
                for (String value : splittedValue) {
                    tempQueries.add(new LabelQuery(value));
                }
                convertedQueries.add(BooleanQuery.composeOrQuery(tempQueries));
            }
            // Each date key adds its own DateRangeQuery with one open end, inclusive at both ends.
            // When both keys are present the two ranges are ANDed, bounding the dates from both
            // sides.
            if (StringUtils.equalsIgnoreCase(key, "startDate") || StringUtils.equalsIgnoreCase(key, "endDate")) {

                Date from = null;
                Date to = null;
                if (StringUtils.equalsIgnoreCase(key, "startDate")) {
                    // A day value is given midnight as a start and 23:59:59 as an end, so the
                    // whole end day is included.
                    from = convertToDate(params.get(key) + " 00:00:00");
                }
                if (StringUtils.equalsIgnoreCase(key, "endDate")) {
                    to = convertToDate(params.get(key) + " 23:59:59");
                }

                if (from != null || to != null) {
                    // A rangeType of "created", in any case, filters on creation date; any other
                    // value, or none, filters on modification date.
                    convertedQueries.add(new DateRangeQuery(
                            from,
                            to,
                            true,
                            true,
                            StringUtils.equalsIgnoreCase(params.get("rangeType"), "created") ? DateRangeQuery.DateRangeQueryType.CREATED : DateRangeQuery.DateRangeQueryType.MODIFIED));
                }

            }
        }

        SearchQuery query = BooleanQuery.composeAndQuery(convertedQueries);
        return query;
    }

    public int getIssueCountV2(String cql) {

        try {
            // Asks for a single result only in order to read the total count.
            return searchManager.search(getContentSearch(cql, 0, 1)).getUnfilteredResultsCount();
        } catch (InvalidSearchException e) {
            e.printStackTrace();
        }

        // -1 signals an invalid search, which keeps it distinct from a real count of zero.
        return -1;

    }

    // ContentSearch constructors differ between Confluence versions, so the matching one is picked by reflection
    private ContentSearch getContentSearchCompatible(SearchQuery query,
                                                            SearchSort sort, Integer start, Integer size) {

        try {
            // Branches on the running major version: 8 or above uses the (query, sort, start,
            // size) constructor, and older versions use the variant that takes a SearchFilter
            // argument.
            String version = BuildInformation.INSTANCE.getVersionNumber();
            Integer majorVersion = getMajorVersion(version);
            if (majorVersion >= 8) {

                Constructor<ContentSearch> constructorContentSearch = ContentSearch.class.getConstructor(SearchQuery.class,
                        SearchSort.class, int.class, int.class);
                return constructorContentSearch.newInstance(query, sort, start, size);

            } else {

                // SearchFilter is loaded by name rather than referenced directly, and null is
                // passed for it.
                Class<?> searchFilter = Class.forName("com.atlassian.confluence.search.v2.SearchFilter");
                Constructor<ContentSearch> constructorContentSearch = ContentSearch.class.getConstructor(SearchQuery.class,
                        SearchSort.class, searchFilter, int.class, int.class);
                return constructorContentSearch.newInstance(query, sort, null, start, size);

            }

        } catch (InstantiationException | NoSuchMethodException |
                InvocationTargetException | IllegalAccessException | ClassNotFoundException e) {

            // Any reflection failure is logged and null is returned.
            log.error(ExceptionUtils.getStackTrace(e));
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Takes the text before the first dot as the major number; a null or non-numeric string gives
     * -1, which routes to the older constructor.
     */
    private Integer getMajorVersion(String version) {
        try {
            String[] parts = version.split("\\.");
            return Integer.parseInt(parts[0]);
        } catch (Exception ex) {
            return -1;
        }
    }
}
