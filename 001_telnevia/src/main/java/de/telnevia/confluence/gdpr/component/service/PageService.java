/*
 * Collects Confluence pages and blog posts for processing. With no CQL it walks every space and
 * gathers that space's pages and blog posts from the page manager. With CQL it pages through the
 * CQL search service in batches of 100, restricts the query to pages and blog posts, loads each
 * hit as a content entity and keeps only Page and BlogPost instances. Search failures are printed
 * and end the paging early, so the caller gets whatever was gathered up to that point instead of
 * an exception.
 */
package de.telnevia.confluence.gdpr.component.service;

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
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PageService {

    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final PageManager pageManager;

    private final CQLSearchService cqlSearchService;
    private final ContentEntityManager contentEntityManager;

    public PageService(SpaceManager spaceManager, PageManager pageManager,
                       @ComponentImport CQLSearchService cqlSearchService,
    		           @ComponentImport @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager) {
        this.spaceManager = spaceManager; 
        this.pageManager = pageManager;
        this.cqlSearchService = cqlSearchService;
        this.contentEntityManager = contentEntityManager;
    }

    public List<AbstractPage> getPages(String cql) {
        List<AbstractPage> result = new ArrayList<AbstractPage>();
        // Blank means null, empty or whitespace only, and such input selects the per-space walk
        // instead of a search.
        if (StringUtils.isBlank(cql)) {
            List<Space> spaces = spaceManager.getAllSpaces();
            spaces.forEach(space -> {
                result.addAll(pageManager.getPages(space, true));
                result.addAll(pageManager.getBlogPosts(space, true));
            });
        }
        else {
            result.addAll(getPagesByCql(cql));
        }
        
        return result;
    }

    private List<AbstractPage> getPagesByCql(String cql) {
    	// The next start offset advances by the batch size, whatever the conversion kept. For
    	// example, a first batch makes the second request start at 100. Paging stops as soon as a
    	// batch comes back null.
    	int limit = 100;
    	int currentCount = 0;
    	List<AbstractPage> results = Lists.newArrayList();
    	try {
    		List<AbstractPage> temp = getPagesByCqlByLimit(cql, currentCount, limit);    	
	    	while (temp != null) {
	    		currentCount += limit;
	    		
	    		// add list of AbstractPage to results
	    		results.addAll(temp);
	    		
	    		temp = getPagesByCqlByLimit(cql, currentCount, limit);
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return results;
    }
    
    private List<AbstractPage> getPagesByCqlByLimit(String cql, int start, int size) {
    	// The type clause is added inside each batch call to a local copy, so the caller's cql
    	// reaches every batch unchanged and the clause is never appended twice.
    	cql = modifySqlRequest(cql);
    	
        try {
            PageRequest pageRequest = new SimplePageRequest(start, size);
            // No expansions are requested, because only the ids of the results are used below.
            PageResponse<Content> contents = cqlSearchService.searchContent(cql, SearchContext.EMPTY, pageRequest, new Expansion[0]);
            List<Content> results = contents.getResults();
            // Null tells the paging loop in getPagesByCql to stop, and the catch block below
            // returns null as well.
            if (results == null || results.size() <= 0) {
            	return null;
            }
            return convertContentToAbstractPage(results);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    private String modifySqlRequest(String cql) {
        // Input "space = DEV" becomes "(space = DEV) AND type IN (blogpost, page)". The blank branch
        // is not reached from getPages, which handles blank CQL itself.
        int orderAt = StringUtils.lastIndexOfIgnoreCase(cql, " order by ");
        String order = orderAt < 0 ? "" : cql.substring(orderAt);
        String filter = orderAt < 0 ? cql : cql.substring(0, orderAt);
        cql = StringUtils.isBlank(cql) ? "type IN (blogpost, page)" : "(" + filter + ") AND type IN (blogpost, page)" + order;
        return cql;
    }   
    
    private List<AbstractPage> convertContentToAbstractPage(List<Content> results) {
    	List<AbstractPage> contentEntityObjects = Lists.newArrayList();
        for (Content result : results) {
        	// Each hit is loaded by its numeric id. A null result or any other content type fails
        	// the instanceof test and is dropped, so a batch can shrink here.
        	ContentEntityObject ceo = contentEntityManager.getById(result.getId().asLong());
        	if (ceo instanceof Page || ceo instanceof BlogPost) {
        		contentEntityObjects.add((AbstractPage) ceo);
        	}
        }
        
        return contentEntityObjects;
    }
}
