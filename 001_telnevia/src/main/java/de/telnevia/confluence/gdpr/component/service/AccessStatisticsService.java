/*
 * Records page-access events and serves them back as paginated, HTML-formatted lists for an admin
 * view, and purges entries older than a configured number of days. A recorded access flows from
 * addAccessStatisticsEntity into the DAO. A query flows from filter through one of the filterBy
 * helpers, which fetch a page of entities from the DAO, drop entries outside the date bounds and
 * convert the rest to display models. The DAO, the GDPR settings and the base URL read once at
 * construction are shared by all of these paths.
 */
package de.telnevia.confluence.gdpr.component.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;

import de.telnevia.confluence.gdpr.ao.AccessStatisticsEntity;
import de.telnevia.confluence.gdpr.component.manager.AccessStatisticsDao;
import de.telnevia.confluence.gdpr.component.manager.UserNameConvertManager;
import de.telnevia.confluence.gdpr.model.AccessStatisticsModel;
import de.telnevia.confluence.gdpr.model.ListPaginationModel;
import com.google.common.collect.Lists;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessStatisticsService {

	private static final Logger log = LoggerFactory.getLogger(AccessStatisticsService.class);
	
	private final AccessStatisticsDao accessStatisticsDao;
    @ComponentImport
	private final SpaceManager spaceManager;
    @ComponentImport
	private final PageManager pageManager;
    @ComponentImport
	private final UserAccessor userManager;
	private final GDPRSettingsManager GDPRSettingsManager;
	private final UserNameConvertManager userNameConvertManager;
	/**
	 * Canonical base URL, fixed at construction and used as the prefix of every profile, space and
	 * page link built below.
	 */
	private final String baseUrl;
	private final IGDPRUserManager gdprUserManager;
    @ComponentImport
    private final I18nResolver i18n;

	@Autowired
	public AccessStatisticsService(AccessStatisticsDao accessStatisticsDao, GDPRSettingsManager GDPRSettingsManager,
			UserNameConvertManager userNameConvertManager, PageManager pageManager, UserAccessor userManager,
			SpaceManager spaceManager, ApplicationProperties applicationProperties,
			IGDPRUserManager gdprUserManager, I18nResolver i18n) {
		super();
		this.accessStatisticsDao = accessStatisticsDao;
		this.GDPRSettingsManager = GDPRSettingsManager;
		this.userNameConvertManager = userNameConvertManager;
		this.pageManager = pageManager;
		this.userManager = userManager;
		this.spaceManager = spaceManager;
		this.baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
		this.gdprUserManager = gdprUserManager;
		this.i18n = i18n;
	}
	
	public void addAccessStatisticsEntity(String userKey, String ipAddress, Long pageId, String type) {
		
		// Nothing is recorded while tracking is switched off in the settings, and nothing is
		// recorded for page ids that resolve to no page.
		if(GDPRSettingsManager.getTrackPageAccessStatistics()) {
			
			final AbstractPage page = this.pageManager.getAbstractPage(pageId);
            if (page != null) {
                if("0:0:0:0:0:0:0:1".equals(ipAddress)) {
                	ipAddress = "localhost";
                }
                if("127.0.0.1".equals(ipAddress)) {
                	ipAddress = "localhost";
                }
                // The space key is taken from the resolved page, not from the caller.
                this.accessStatisticsDao.addAccessStatisticsEntity(userKey, ipAddress, page.getSpaceKey(), pageId, type);
            }
		}
	}
	
    public ListPaginationModel filter(String userKey, String spaceKey, String pageId, Long fromDate, Long toDate, String orderBy, Integer page, final Integer rowsPerPage) {
        // Callers that are neither admins nor in an allowed group get an exception here, before
        // any data is read.
        gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        if(page == null) {
            page = 1;
        }
        
        // Converts the 1-based page number to a row offset, e.g. page 3 with 20 rows per page
        // gives start 40.
        int start = (page - 1) * rowsPerPage;
        //page numbers below 1 start from the first row
        if(start < 0) {
            start = 0;
        }
        //-1 until one of the filters sets the real result size
        int resultSize = -1;
        
        List<AccessStatisticsModel> accessStatisticsModels = Lists.newArrayList();
        
        // The three filter blocks run in order and each overwrites the previous result, so pageId
        // wins over spaceKey, which wins over userKey when several are given.
        if (StringUtils.isNotBlank(userKey)) {
        	accessStatisticsModels = filterByUser("html", userKey, fromDate, toDate, orderBy, start, rowsPerPage);
            // The total count uses the same filter and date bounds but no offset or limit, so it
            // covers all matching rows rather than just this page.
            resultSize =  accessStatisticsDao.getEntitiesSize(accessStatisticsDao.filterQuery("USER_NAME", userKey, fromDate, toDate, null, null, null));
        }
        
        if (StringUtils.isNotBlank(spaceKey)) {
        	accessStatisticsModels = filterBySpace("html", spaceKey, fromDate, toDate, orderBy, start, rowsPerPage);
            resultSize =  accessStatisticsDao.getEntitiesSize(accessStatisticsDao.filterQuery("SPACE_KEY", spaceKey, fromDate, toDate, null, null, null));
        }
        
        if (StringUtils.isNotBlank(pageId)) {
        	accessStatisticsModels = filterByPage("html", pageId, fromDate, toDate, orderBy, start, rowsPerPage);
            resultSize =  accessStatisticsDao.getEntitiesSize(accessStatisticsDao.filterQuery("PAGE_ID", pageId, fromDate, toDate, null, null, null));
        }
        
        // With 45 matches and 20 rows per page this gives ceil(2.25) = 3 pages; with no filter,
        // resultSize stays -1 and ceil(-0.05) casts to 0 pages.
        final int totalPages = (int) Math.ceil((double)resultSize / rowsPerPage);
        return new ListPaginationModel(page, totalPages, accessStatisticsModels);
    }

	private List<AccessStatisticsModel> filterByUser(String exportType, String userKey, Long fromDate, Long toDate,
			String sortBy, Integer offset, Integer limit) {
		
		final List<AccessStatisticsEntity> accessStatisticsEntities = accessStatisticsDao.filterByUser(userKey, fromDate, toDate, sortBy, offset, limit);
		
		// The date bounds are applied again in memory after the DAO query, so entries outside them
		// are removed from this page only and the page can come back shorter than the limit.
		filterByDates(accessStatisticsEntities, fromDate, toDate);
		
		return convertAndCollect(accessStatisticsEntities, exportType);
	}

	private List<AccessStatisticsModel> filterBySpace(String exportType, String spaceKey, Long fromDate, Long toDate,
			String sortBy, Integer offset, Integer limit) {
		
		final List<AccessStatisticsEntity> accessStatisticsEntities = accessStatisticsDao.filterBySpace(spaceKey, fromDate, toDate, sortBy, offset, limit);
		
		filterByDates(accessStatisticsEntities, fromDate, toDate);
		
		return convertAndCollect(accessStatisticsEntities, exportType);
	}
	
	private List<AccessStatisticsModel> filterByPage(String exportType, String pageId, Long fromDate, Long toDate, String sortBy,
			Integer offset, Integer limit) {
		
		// A non-numeric pageId makes Long.valueOf throw NumberFormatException; an id of 0 yields
		// an empty list without querying.
		final Long pageIdAsLong = Long.valueOf(pageId);
		
		if(pageIdAsLong != null && pageIdAsLong != 0) {
			
			final List<AccessStatisticsEntity> accessStatisticsEntities = accessStatisticsDao.filterByPage(pageIdAsLong, fromDate, toDate, sortBy, offset, limit);
			filterByDates(accessStatisticsEntities, fromDate, toDate);
			
			return convertAndCollect(accessStatisticsEntities, exportType);
		} else {
			return Lists.newArrayList();
		}
	}
	
	/**
	 * Removes entries in place, so the DAO must return a mutable list; a null or 0 bound means
	 * that side is open.
	 */
	private void filterByDates(List<AccessStatisticsEntity> accessStatisticsEntities, Long fromDate, Long toDate) {
		accessStatisticsEntities.removeIf(entity -> {
			
			// before/after are strict comparisons, so an entry stamped exactly at fromDate or
			// toDate is kept.
			if(fromDate != null && fromDate != 0 && entity.getTimeStamp().before(new Date(fromDate))) {
				return true;
			}
			
			if(toDate != null && toDate != 0 && entity.getTimeStamp().after(new Date(toDate))) {
				return true;
			}
			
			return false;
		});
	}
	
	private List<AccessStatisticsModel> convertAndCollect(List<AccessStatisticsEntity> accessStatisticsEntities, String exportType) {
		
		// "html" produces display strings with links and escaped values; any other export type
		// keeps the raw entity values.
		return accessStatisticsEntities.stream().map(entity -> {
			
			if("html".equals(exportType)) {
				
				// Entities store a user key under getUserName, so it is converted to a user name
				// before the profile lookup.
				final String userName = userNameConvertManager.convertUserKeyToUserName(entity.getUserName());
				return new AccessStatisticsModel(entity.getTimeStamp(), formatUser(userName), formatSpace(entity.getSpaceKey()), formatPage(entity.getPageId()),
												 StringEscapeUtils.escapeHtml4(entity.getIpAddress()), StringEscapeUtils.escapeHtml4(entity.getType()));
			} else {
				return new AccessStatisticsModel(entity);
			}
		}).collect(Collectors.toList());
	}
	
	private String formatUser(final String userName) {
		ConfluenceUser applicationUser = this.userManager.getUserByName(userName);
        if (applicationUser == null) {
            // The stored "[anonymous]" marker is shown as plain "anonymous"; any other
            // unresolvable name is shown escaped in an "Unknown user" label.
            return "[anonymous]".equals(userName) ? "anonymous" : ("Unknown user '" + StringEscapeUtils.escapeHtml4(userName) + "'");
        }
        
        return "<a target='_blank' href=\"" + this.baseUrl + "/users/viewuserprofile.action?username=" + StringEscapeUtils.escapeHtml4(userName) + "\">" + StringEscapeUtils.escapeHtml4(applicationUser.getFullName()) + "</a>";
	}
	
	private String formatSpace(final String spaceKey) {
		
		Space space = this.spaceManager.getSpace(spaceKey);
        if (space == null) {
            return "Unknown space '" + StringEscapeUtils.escapeHtml4(spaceKey) + "'";
        }
        
        return "<a target='_blank' href=\"" + this.baseUrl + "/display/" + StringEscapeUtils.escapeHtml4(spaceKey) + "\">" + StringEscapeUtils.escapeHtml4(space.getName()) + "</a>";
	}
	
	private String formatPage(final Long pageId) {
		
		// getPage's result is cast to Page; a null result returns the "Unknown page" label.
		Page page = (Page)this.pageManager.getPage(pageId);
        if (page == null) {
            return "Unknown page '" + pageId + "'";
        }
        return "<a target='_blank' href='" + this.baseUrl + "/pages/viewpage.action?pageId=" + pageId + "'>" + StringEscapeUtils.escapeHtml4(page.getTitle()) + "</a>";
	}
	
	/**
	 * Sorts in place: "dateAsc" and "dateDesc" order by timestamp, "user" orders by user name, and
	 * any other value leaves the order unchanged.
	 */
	private void sortItems(List<AccessStatisticsModel> accessStatisticsModels, String sortBy) {
		
        if ("dateAsc".equals(sortBy)) {
            Collections.sort(accessStatisticsModels, Comparator.comparing(AccessStatisticsModel::getTimeStamp));
        }
        if ("dateDesc".equals(sortBy)) {
            Collections.sort(accessStatisticsModels, (event1, event2) -> event2.getTimeStamp().compareTo(event1.getTimeStamp()));
        }
        if ("user".equals(sortBy)) {
            Collections.sort(accessStatisticsModels, Comparator.comparing(AccessStatisticsModel::getUserName));
        }
    }
	
	public void deleteOldStatistics() {
		
		final Integer LIMIT = 1000;
		// Entries are purged once their age in whole days exceeds this setting.
		final Integer purgeAccessStatisticsAfter = this.GDPRSettingsManager.getPurgeAccessStatisticsAfter();
		
		// The count is taken once before deleting starts, and the loop reads it in batches of
		// LIMIT rows.
		final Integer total = accessStatisticsDao.countAllEntities();
		final LocalDate today = LocalDate.now();
		int deleted = 0;
		
		for(int i = 0; i < total; i += LIMIT) {
			
			// Subtracting the rows already deleted moves the offset back by the number of rows
			// removed ahead of it. For example, if 300 of the first 1000 rows were deleted, the
			// second batch starts at offset 700.
			List<AccessStatisticsEntity> entities = accessStatisticsDao.getAllEntities(i - deleted, LIMIT);
			for(AccessStatisticsEntity entity : entities) {
				
				// Ages are counted in calendar days in the server's default time zone. With a
				// setting of 30, an entry 31 days old is deleted and one exactly 30 days old is
				// kept.
				long daysBetween = ChronoUnit.DAYS.between(entity.getTimeStamp()
	                    .toInstant()
	                    .atZone(ZoneId.systemDefault())
	                    .toLocalDate(), today);
				
				if(daysBetween > purgeAccessStatisticsAfter) {
					accessStatisticsDao.deleteEntities(entity);
					deleted++;
				}
			}
		}
	}
}
