package de.telnevia.confluence.gdpr.component.service;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.telnevia.confluence.gdpr.ao.AnnouncingEntity;
import de.telnevia.confluence.gdpr.component.manager.AnnouncingDao;
import de.telnevia.confluence.gdpr.component.manager.AnnouncingHistoryDao;
import de.telnevia.confluence.gdpr.model.AnnouncingModel;
import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.util.Maps;
import de.telnevia.gdpr.shared.general.exception.GDPRNotFoundException;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This component is to serve announcings
 */
@Component
public class AnnouncingService {
	private static final Logger log = LoggerFactory.getLogger(AnnouncingService.class);
	
	public static final String CACHE_NAME = "get-announcement-for-user-cache";	
	private static final String ANNOUNCING_EDITOR = "announcing-editor";
	private static final String ANNOUNCING_PAGE = "announcing-page";
	
	private final AnnouncingDao announcingDao;
	private final AnnouncingHistoryDao announcingHistoryDao;
	@ComponentImport
	private final UserAccessor userAccessor;
	@ComponentImport
	private final PageManager pageManager;
	private final Cache<String, String> nextAnnouncementCache;
	private final IGDPRUserManager userManager;
	@ComponentImport
	private final I18nResolver i18n;

	@Autowired
	public AnnouncingService(final AnnouncingDao announcingDao, final AnnouncingHistoryDao announcingHistoryDao,
			final UserAccessor userAccessor,final PageManager pageManager, @ComponentImport final CacheManager cacheManager,
			final IGDPRUserManager userManager, final I18nResolver i18n) {
		this.announcingDao = announcingDao;
		this.announcingHistoryDao = announcingHistoryDao;
		this.userAccessor = userAccessor;
		this.pageManager = pageManager;
		this.nextAnnouncementCache = cacheManager.getCache(CACHE_NAME);
		this.userManager = userManager;
		this.i18n = i18n;
	}
	
	/**
	 * get a list of all announcings
	 * @return list of {@link AnnouncingModel}
	 */
	public List<AnnouncingModel> getAnnouncingItems() {
		List<AnnouncingModel> announcingModels = Lists.newArrayList(new AnnouncingModel[]{});
		
		List<AnnouncingEntity> announcingEntities = announcingDao.getAllEntities();
		
		// Convert the entities list to the model list
		announcingEntities.forEach(announcingEntity -> {
			Map extraFields = Maps.getMapData(
		    		   "accepted", announcingHistoryDao.getAcceptedCount(announcingEntity.getID()),
		    		   "declined", announcingHistoryDao.getDeclinedCount(announcingEntity.getID()));	
			announcingModels.add(new AnnouncingModel(announcingEntity, extraFields));
		});
		
		return announcingModels;
	}
	
	/**
	 * get a list of all announcings matching to specific searching string
	 * @param partName announcing name or its part
	 * @return list of {@link AnnouncingModel}
	 */
	public List<AnnouncingModel> getAnnouncingItemsByPartName(String partName) {
		// Check if user has permission to do admin tasks
		userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
		
		// Get all items
		List<AnnouncingModel> activeAnnouncingItems = getAnnouncingItems();
		
		// Create new list for a result
		List<AnnouncingModel> resultAnnouncingItemsList = new ArrayList<AnnouncingModel>();
		
		
		// Add element to the list if its name contains sequence of chars from partName String
		for (AnnouncingModel item : activeAnnouncingItems) {
			if(StringUtils.containsIgnoreCase(item.getName(), partName))
			{
				resultAnnouncingItemsList.add(item);
			}
		}
		
		return resultAnnouncingItemsList;
	}
	
	/**
	 * get a list of all active announcings
	 * @return list of {@link AnnouncingModel}
	 */
	public List<AnnouncingModel> getActiveAnnouncingItems() {
		List<AnnouncingModel> announcingModels = Lists.newArrayList(new AnnouncingModel[]{});
		
		List<AnnouncingEntity> announcingEntities = announcingDao.getActiveEntities();
		
		// Convert the entities list to the model list
		announcingEntities.forEach(announcingEntity -> {
			Map extraFields = Maps.getMapData(
		    		   "accepted", announcingHistoryDao.getAcceptedCount(announcingEntity.getID()),
		    		   "declined", announcingHistoryDao.getDeclinedCount(announcingEntity.getID()));	
			announcingModels.add(new AnnouncingModel(announcingEntity, extraFields));
		});
		
		return announcingModels;
	}
	
	/**
	 * get next announcing item for user
	 * @param applicationUser the user
	 * @param cookieAnnouncings voted cookie
	 * @return next announcing
	 */
	public AnnouncingModel getNextAnnouncingItemForUser(ConfluenceUser applicationUser, String cookieAnnouncings) {
		String hash = ""+Math.round(Math.random()*100000 + Math.random()*10000 + Math.random()*1000 + Math.random()*100 + Math.random()*10);
		String cacheKey = applicationUser != null ? (applicationUser.getKey().getStringValue()+":::next") : ("anonymous-"+cookieAnnouncings+":::next");
		
		log.debug(hash+" | getting next announcement for cacheKey = '"+cacheKey+"'");
		log.debug(hash+" | isCacheContainsKey = "+nextAnnouncementCache.containsKey(cacheKey));

		if(nextAnnouncementCache.containsKey(cacheKey)) {
			log.debug(hash+" | isFoundInCache = true");
			return getNextAnnouncingItemForUserFromCache(cacheKey);
		}
		else {
			// items haven't been cached, get them and cache
			AnnouncingModel announcingModel = getNextAnnouncingItemForUserNoCache(applicationUser, cookieAnnouncings, hash);			
			if(announcingModel != null) {
				// found to cache
				nextAnnouncementCache.put(cacheKey, announcingModelsToJson(Lists.newArrayList(new AnnouncingModel[]{announcingModel})));
				log.debug(hash+" | isAddedToCache = "+nextAnnouncementCache.containsKey(cacheKey));
				log.debug(hash+" | will be returned result '"+announcingModel.getId()+":"+announcingModel.getName()+"'");
				return announcingModel;
			}
			else {
				// nothing found, so cache an empty list (means not to show)
				nextAnnouncementCache.put(cacheKey, announcingModelsToJson(Lists.newArrayList(new AnnouncingModel[]{})));
				log.debug(hash+" | no found returned announcements, null will be returned");
				return announcingModel;
			}
		}
	}
	
	/**
	 * get next announcing item for user
	 * @param applicationUser for an user
	 * @param cookieAnnouncings the voted cookie
	 * @return a single announcment
	 */
	private AnnouncingModel getNextAnnouncingItemForUserNoCache(ConfluenceUser applicationUser, String cookieAnnouncings, String hash) {
		log.debug("getting NOT from cache");
		AnnouncingModel result = null;
		List<String> announcings = cookieAnnouncings != null ? Arrays.asList(cookieAnnouncings.split("-")) : Lists.newArrayList(new String[]{});
		// Get all active announcing entities
		List<AnnouncingEntity> announcingEntities = announcingDao.getActiveEntities();
		
		log.debug(hash+" | found "+announcingEntities.size()+" active announcements");
		
		// Find the first announcing to show
		for(AnnouncingEntity announcingEntity: announcingEntities) {
			log.debug(hash+" | working with announcement '"+announcingEntity.getID()+":"+announcingEntity.getName()+"'");
			
			// work with anonymous announcements, cookie vote should be taken into account here, but not the user data
			if(applicationUser == null && announcingEntity.getIsAnonymous() && !announcings.contains(Integer.toString(announcingEntity.getID()))) {
				log.debug(hash+" | working with anonymize announcements.");				
				Map extraFields = Maps.getMapData(
    		   "isLoggedIn", false);	
				result = new AnnouncingModel(announcingEntity, extraFields);
				log.debug(hash+" | will be returned result '"+result.getId()+":"+result.getName()+"'");
				return result;
			}
			// work with user's announcements, cookie shouldn't be checked here, the correct vote data is in the database
			else if(applicationUser != null && !announcingEntity.getIsAnonymous()) {
				log.debug(hash+" | working with user announcements, for user = '"+applicationUser.getName()+" ("+applicationUser.getKey().getStringValue()+")'");
				// check is it in the group
				List<String> groupNamesForUserName = userAccessor.getGroupNamesForUserName(applicationUser.getName());
				log.debug(hash+" | found groups for user = '"+groupNamesForUserName.toString()+"'");
				// check has the user accepted or declined - if yes, we should not repeat
				boolean isUserAcceptedAnnouncing = announcingHistoryDao.isUserAcceptedAnnouncing(applicationUser.getKey().getStringValue(), announcingEntity.getID());
				log.debug(hash+" | isUserAcceptedAnnouncing = "+isUserAcceptedAnnouncing);
				// if a group is not set or current user is in group
				log.debug(hash+" | isUserInGroup = "+(StringUtils.isEmpty(announcingEntity.getGroup()) || groupNamesForUserName.contains(announcingEntity.getGroup())));
				if((StringUtils.isEmpty(announcingEntity.getGroup()) || groupNamesForUserName.contains(announcingEntity.getGroup())) && !isUserAcceptedAnnouncing) {
					// we found an announcing
					log.debug(hash+" | announcing for showing found");
					Map extraFields = Maps.getMapData(
		    		   "isLoggedIn", true);	
		    	
					result = new AnnouncingModel(announcingEntity, extraFields);	
		    		
					// exit the loop
					break;	
		    	} // if - check for vote of loggedin user
			} // else if loggedin user
		} // end for all announcements
		
		return result;
	}
	
	/**
	 * get next announcing item for user from cache
	 * @param cacheKey cache key
	 * @return the next announcing model from cache
	 */
	private AnnouncingModel getNextAnnouncingItemForUserFromCache(String cacheKey) {
		AnnouncingModel result = null;
		log.debug("getting from cache "+cacheKey);
		List<AnnouncingModel> result_array = jsonToAnnouncingModels(nextAnnouncementCache.get(cacheKey));
		log.debug(cacheKey+" | found "+ (result_array!=null? result_array.size() : "null") + " results, "+result_array);
		// cache only the showing items, get an item and show it
		if(result_array!=null && result_array.size()>0) {
			result = result_array.get(0);
			log.debug(cacheKey+" | will be returned result '"+result.getId()+":"+result.getName()+"'");
		}
		return result;
	}

	
	/**
	 * get an announcing item based on id
	 * @param ID announcing id
	 * @return an announcing model
	 */
	public AnnouncingModel getAnnouncingItem(int ID) {
		AnnouncingModel result = null;
		// Search for the GDPR announcing in AO DB
		AnnouncingEntity announcingEntity = announcingDao.getById(ID);	
		// check it
		if(announcingEntity != null){
			// get the accepted and declined counts
			Map extra_fields = Maps.getMapData(
		    		   "accepted", announcingHistoryDao.getAcceptedCount(announcingEntity.getID()),
		    		   "declined", announcingHistoryDao.getDeclinedCount(announcingEntity.getID()));		    	
			result = new AnnouncingModel(announcingEntity, extra_fields);	
		}else {
			// cannot be found with such an id
			throw new GDPRNotFoundException("Announcement with id: " + ID + "not found");
		}
		
		return result;
	}
	
	/**
	 * clear an announcing item based on id
	 * @param announcingID announcing's id
	 * @return the announcing model
	 */
	public AnnouncingModel clearAnnouncing(int announcingID) {
		// Check if user has permission to do admin tasks
		userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));

		AnnouncingModel result = null;
		// Search for the GDPR announcing in AO DB
		AnnouncingEntity announcingEntity = announcingDao.getById(announcingID);	
		// check it
		if(announcingEntity != null){
			// remove from cache
			nextAnnouncementCache.removeAll();
			
			// clear vote history from DB
			announcingHistoryDao.clearAnnouncing(announcingID);
			// get the accepted and declined counts
			Map extra_fields = Maps.getMapData(
		    		   "accepted", announcingHistoryDao.getAcceptedCount(announcingEntity.getID()),
		    		   "declined", announcingHistoryDao.getDeclinedCount(announcingEntity.getID()));		    	
			result = new AnnouncingModel(announcingEntity, extra_fields);	
		}else {
			// cannot be found with such an id
			throw new GDPRNotFoundException("Announcement with id: " + announcingID + "not found");
		}
		
		return result;
	}
	
	/**
	 * delete an announcing
	 * @param ID announcing's id
	 */
	public void deleteAnnouncingItem(int ID) {
		// Check if user has permission to do admin tasks
		userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
		
		// remove from cache
		nextAnnouncementCache.removeAll();
		// Delete the entity from AO DB
		announcingDao.deleteEntity(ID);
	}
	
	/**
	 * add a new announcing
	 * @param applicationUser owner
	 * @param isActive active or not
	 * @param startDate start from
	 * @param endDate end by
	 * @param name announcing's name
	 * @param type announcing's type 
	 * @param style	announcing's style 
	 * @param group announcing's group 
	 * @param isQuestionnaire is it questionnaire
	 * @param isAnonymous is it anonymous 
	 * @param windowSize window's size
	 * @param accept the text for accepting  
	 * @param decline the text for declining
	 * @param isPinned is pinned
	 * @param title announcement title
	 * @param content announcement content
	 * @param pageId the selected page id
	 * @param body announcing's body
	 * @return the announcing model
	 */
	public AnnouncingModel createAnnouncing(ConfluenceUser applicationUser, boolean isActive, Date startDate, Date endDate, String name, String type,
											 String style, String group, boolean isQuestionnaire, boolean isAnonymous, String windowSize,
											 String accept, String decline, boolean isPinned, String title, String content, Long pageId, String body){
		// Check if user has permission to do admin tasks
		userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));

		// remove from cache
		nextAnnouncementCache.removeAll();
		
		if(content.equalsIgnoreCase(ANNOUNCING_EDITOR)) {
			pageId = null;
			body = cleanHtml(body);
		}
		else if(content.equalsIgnoreCase(ANNOUNCING_PAGE)) {
			body = "";
		}
		
		AnnouncingEntity announcingEntity =  announcingDao.createEntity(isActive, startDate, endDate, name, type, style, applicationUser.getKey().getStringValue(), 
											 new Date(), new Date(), applicationUser.getKey().getStringValue(), group, isQuestionnaire, isAnonymous, windowSize,
											 accept, decline, isPinned, title, content, pageId, body);	
		Map extra_fields = Maps.getMapData(
	    		   "accepted", 0,"declined", 0);		    	

		AnnouncingModel result = new AnnouncingModel(announcingEntity, extra_fields);
		return result;
	}
	
	/**
	 * update an announcing
	 * @param announcingID announcing's id
	 * @param applicationUser owner
	 * @param isActive active or not
	 * @param startDate start from
	 * @param endDate end by
	 * @param name announcing's name
	 * @param type announcing's type 
	 * @param style	announcing's style 
	 * @param group announcing's group 
	 * @param isQuestionnaire is it questionnaire
	 * @param isAnonymous is it anonymous 
	 * @param windowSize window's size
	 * @param accept the text for accepting  
	 * @param decline the text for declining
	 * @param isPinned is pinned
	 * @param title announcement title
	 * @param content announcement content
	 * @param pageId the selected page id
	 * @param body announcing's body
	 * @return the announcing model
	 */
	public AnnouncingModel updateAnnouncing(int announcingID, ConfluenceUser applicationUser, boolean isActive, Date startDate, Date endDate, String name, String type,
											 String style, String group, boolean isQuestionnaire, boolean isAnonymous, String windowSize,
											 String accept, String decline, boolean isPinned, String title, String content, Long pageId, String body) {
		// Check if user has permission to do admin tasks
		userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));

		// remove from cache
		nextAnnouncementCache.removeAll();

		if(content.equalsIgnoreCase(ANNOUNCING_EDITOR)) {
			pageId = null;
			body = cleanHtml(body);
		}
		else if(content.equalsIgnoreCase(ANNOUNCING_PAGE)) {
			body = "";
		}
		
		AnnouncingEntity announcingEntity =  announcingDao.updateEntity(announcingID, isActive, startDate, endDate, name, type, style, new Date(), applicationUser.getKey().getStringValue(), 
				   group, isQuestionnaire, isAnonymous, windowSize, accept, decline, isPinned, title, content, pageId, body);	
		if(announcingEntity != null) {
			// get the accepted and declined counts
			Map extra_fields = Maps.getMapData(
		    		   "accepted", announcingHistoryDao.getAcceptedCount(announcingEntity.getID()),
		    		   "declined", announcingHistoryDao.getDeclinedCount(announcingEntity.getID()));
			AnnouncingModel result = new AnnouncingModel(announcingEntity, extra_fields);
			return result;
		}else {
			// announcing not found to be updated
			throw new GDPRNotFoundException("Announcement with id: " + announcingID + "not found");
		}
		
		
	}

	/**
	 * create a template for announcement
	 * @param id 1 means privacy, 2 means cookie
	 * @return announcement model
	 */
	private AnnouncingModel createTemplateAnnouncing(int id){
		// remove from cache
		nextAnnouncementCache.removeAll();
		ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
		// read sample content
		InputStream inputStream = null;
		if(id == 1){
			inputStream = getClass().getResourceAsStream("/assets/sample-announcement-privacy.txt");
		}
		else if(id == 2){
			inputStream = getClass().getResourceAsStream("/assets/sample-announcement-cookie.txt");
		}

		String result = null;
		try {
			
			result = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		if(result == null) {
			result = "Sample body";
		}
		//create new announcing entity
		AnnouncingEntity announcingEntity = null;
		if(id == 1){
			announcingEntity = announcingDao.createEntity(false, null, null, "Privacy policy", "optional",
					"center", confluenceUser.getKey().getStringValue(), new Date(), new Date(), null,
					null, false, false,"medium", "Accept", "Decline",
					true, "Privacy policy", ANNOUNCING_EDITOR, null, result);

		}
		else if(id == 2){
			announcingEntity = announcingDao.createEntity(false, null, null, "Cookie policy", "optional",
					"bottom", confluenceUser.getKey().getStringValue(), new Date(), new Date(), null,
					null, false, false,"medium", "Accept", "Decline",
					true, "Cookie policy", ANNOUNCING_EDITOR, null, result);
		}
		Map extra_fields = Maps.getMapData(
	    		   "accepted", 0,"declined", 0);
		AnnouncingModel announcingModel = new AnnouncingModel(announcingEntity, extra_fields);
		return announcingModel;
	}

	/**
	 *  create an announcement for privacy or cookie
	 * @param id 1 means prvacy, 2 means cookie
	 * @return the created announcement model
	 */
	public AnnouncingModel createTemplateAnnoucing(int id){
		// Check if user has permission to do admin tasks
		userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));

		log.debug("createTemplateAnnouncing = " + id);
		AnnouncingModel announcingModel = createTemplateAnnouncing(id);
		return announcingModel;
	}
	
	/**
	 * updating the status of the announcement
	 * 
	 * @param ID announcing's id
	 * @param isActive is active or not
	 * @return the model
	 */
	public AnnouncingModel updateStatus(int ID, boolean isActive) {
		// Check if user has permission to do admin tasks
		userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));

		nextAnnouncementCache.removeAll();
		AnnouncingEntity announcingEntity =  announcingDao.updateStatus(ID, isActive);	
		if(announcingEntity != null) {
			// get the accepted and declined counts
			Map extra_fields = Maps.getMapData(
		    		   "accepted", announcingHistoryDao.getAcceptedCount(announcingEntity.getID()),
		    		   "declined", announcingHistoryDao.getDeclinedCount(announcingEntity.getID()));
			AnnouncingModel result = new AnnouncingModel(announcingEntity, extra_fields);
			return result;
		}else {
			// announcing not found to be updated
			throw new GDPRNotFoundException("Announcement with id: " + ID + "not found");
		}
	}
	
	/**
	 * is html valid
	 * 
	 * @param html the html body
	 * @return true, if html is not blank
	 */
	public boolean isHtmlValid(String html) {
		return StringUtils.isNotBlank(html);
	}
	
	/**
	 * clean string based on html 
	 * @param html the html body
	 * @return cleared html
	 */
	private String cleanHtml(String html) {
		return Jsoup.clean(html, Whitelist.relaxed());
	}

	/**
	 * get all pinned announcings
	 * @param applicationUser the current user, null for anonymous
	 * @return the all showing pinned announcements
	 */
	public List<AnnouncingModel> getPinnedAnnouncements(ConfluenceUser applicationUser) {
		String hash = ""+Math.round(Math.random()*100000 + Math.random()*10000 + Math.random()*1000 + Math.random()*100 + Math.random()*10);
		String cacheKey = applicationUser != null ? applicationUser.getKey().getStringValue()+":::pinned" : "anonymous:::pinned";
				
		log.debug(hash+" | getting next announcement for cacheKey = '"+cacheKey+"'");
		log.debug(hash+" | isCacheContainsKey = "+nextAnnouncementCache.containsKey(cacheKey));
		
		// first, we check on cache
		if(cacheKey != null && nextAnnouncementCache.containsKey(cacheKey)) {
			// return from cache
			List<AnnouncingModel> announcingModels = jsonToAnnouncingModels(nextAnnouncementCache.get(cacheKey));
			if(announcingModels != null) {
				log.debug(hash+" | isFoundInCache = true, found "+announcingModels.size()+" elements");
				return announcingModels;
			}
		}
		
		// not found in cache, get from DB & cache
		log.debug(hash+" | isFoundInCache = false, getting from AO...");
		List<AnnouncingModel> announcingModels = Lists.newArrayList(new AnnouncingModel[]{});		
		List<AnnouncingEntity> announcingEntities = announcingDao.getPinnedEntities();
		log.debug(hash+" | found "+announcingEntities.size()+" active pinned entities, filtering by groups and users...");
		String action = applicationUser==null ? "acknowledge":"regular";

		for(AnnouncingEntity announcingEntity : announcingEntities){
			Boolean shouldShow = announcingEntity.getIsAnonymous() ? applicationUser==null : applicationUser!=null &&
									(StringUtils.isBlank(announcingEntity.getGroup()) || userAccessor.hasMembership(announcingEntity.getGroup(), applicationUser.getName()));
			log.debug(hash+" | announcement '"+announcingEntity.getID()+":"+announcingEntity.getName()+"'; shouldShow = "+shouldShow);
			
			if(shouldShow)
			{
				// get the user's response if there is a loggedin user
				String response = applicationUser!=null ? announcingHistoryDao.getQueResponse(announcingEntity.getID(), applicationUser.getKey().getStringValue()) : null;
				// get the accepted and declined counts
				Map extra_fields = Maps.getMapData(
		    		   "accepted", announcingHistoryDao.getAcceptedCount(announcingEntity.getID()),
		    		   "declined", announcingHistoryDao.getDeclinedCount(announcingEntity.getID()),
		    		   "action",action,
		    		   "response",StringUtils.isBlank(response) ? "" : response);
				announcingModels.add(new AnnouncingModel(announcingEntity, extra_fields));
			}
		}
		log.debug(hash+" | will be shown "+announcingModels.size()+" entities");
		// add to cache
		nextAnnouncementCache.put(cacheKey, announcingModelsToJson(announcingModels));
		log.debug(hash+" | added to the cache '"+cacheKey+"', pinned entities = "+ announcingModels.size());
		
		return announcingModels;
	}

	/**
	 * get a size of active announcings
	 * 
	 * @return the number of active announcings
	 */
	public Integer getActiveAnnouncementSize() {
		return this.announcingDao.getActiveAnnouncementSize();
	}

	/**
	 * convert from json to AnnouncingModel
	 * 
	 * @param json string json
	 * @return the list of models, empty if the json can't be parsed
	 */
	private List<AnnouncingModel> jsonToAnnouncingModels(String json) {
		try {
			Type typeOfAnnouncingModelsList = new TypeToken<List<AnnouncingModel>>(){}.getType();
			return new Gson().fromJson(json, typeOfAnnouncingModelsList);
		}catch(Exception e) {
			// remove all and return empty items
			nextAnnouncementCache.removeAll();
			return Lists.newArrayList(new AnnouncingModel[]{});
		}
	}
	
	/**
	 * Convert a list of anncoungment models to json string
	 * @param announcingModels a list of announcement models
	 * @return the json string
	 */
	private String announcingModelsToJson(List<AnnouncingModel> announcingModels) {
		try {
			String jsonString = new Gson().toJson(announcingModels);
			return jsonString;
		}
		catch(Exception e) {
			return "";
		}		
	}

	/**
	 * Get a size of active login form announcements
	 * 
	 * @return the number of login form announcements
	 */
	public Integer getActiveLoginAnnouncementSize() {
		return this.announcingDao.getLoginFormEntities().length;
	}
}
