/*
 * Runs per-user data requests that find everything one Confluence user created, last modified,
 * watched or was mentioned in. Callers queue a request with createRequest. A scheduled job calls
 * execute, which takes the next queued request and runs executeRequest: it stores one history row
 * per match, first for watched spaces and pages, then for every space, page, blog post, comment
 * and attachment, and writes a progress snapshot to the request row as it goes. Cancellation is a
 * flag on the request row, checked between steps. The read methods map entities to models and page
 * through the history rows of a user's last finished request.
 */
package de.telnevia.confluence.gdpr.component.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.scheduler.JobRunnerResponse;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.ao.RequestDataEntity;
import de.telnevia.confluence.gdpr.ao.RequestDataHistoryEntity;
import de.telnevia.confluence.gdpr.component.manager.RequestDataHistoryDao;
import de.telnevia.confluence.gdpr.component.manager.RequestDataSearchManager;
import de.telnevia.confluence.gdpr.component.manager.RequestMyDataDao;
import de.telnevia.confluence.gdpr.model.RequestDataHistoryModel;
import de.telnevia.confluence.gdpr.model.RequestDataModel;
import de.telnevia.confluence.gdpr.model.RequestDataShowedModel;
import de.telnevia.confluence.gdpr.model.RequestDataStatus;
import de.telnevia.confluence.gdpr.model.RequestProcessStatus;
import de.telnevia.confluence.gdpr.model.RequestRelationTypeEnum;
import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RequestMyDataService {
    private static final Logger log = LoggerFactory.getLogger(RequestMyDataService.class);
    /**
     * Shared pattern holder only; SimpleDateFormat keeps mutable state while formatting, so
     * convertToShowedModel clones it per call rather than formatting with this instance.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private RequestMyDataDao requestMyDataDao;
    private RequestDataHistoryDao requestDataHistoryDao;
    private RequestDataSearchManager requestDataSearchManager;

    @ComponentImport
    private UserAccessor userAccessor;

    @ComponentImport
    private SpaceManager spaceManager;

    @ComponentImport
    private PageManager pageManager;

    /**
     * Supplies the admin-or-allowed-group check that createRequest, the queue and history lists,
     * cancelRequest, execute and the request-display conversion call first, passing the localized
     * forbidden message.
     */
    private final IGDPRUserManager userManager;

    @ComponentImport
    private final I18nResolver i18n;

    @Autowired
    public RequestMyDataService(RequestMyDataDao requestMyDataDao,
                                RequestDataHistoryDao requestDataHistoryDao,
                                RequestDataSearchManager requestDataSearchManager,
                                UserAccessor userAccessor,
                                SpaceManager spaceManager,
                                PageManager pageManager,
                                IGDPRUserManager userManager,
                                I18nResolver i18n) {
        this.requestMyDataDao = requestMyDataDao;
        this.requestDataHistoryDao = requestDataHistoryDao;
        this.requestDataSearchManager = requestDataSearchManager;
        this.userAccessor = userAccessor;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.userManager = userManager;
        this.i18n = i18n;
    }

    /**
     * Add create request for passed userName. If a request already exists then <b><u>exception will be thrown</u></b>.
     *
     * @param userName
     * @throws Exception
     * @see  IGDPRUserManager#ifNotAdminAndNotInAllowedGroupThrowException(String)
     */
    public void createRequest(String userName) throws Exception {
        //Check permission for admin and defined gdpr group
        userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));

        // Requests are keyed by the user key string, not the login, so the name is resolved first;
        // here an unknown name is an exception, while the read methods below return null instead.
        ConfluenceUser user = userAccessor.getUserByName(userName);
        if (user == null) {
            throw new Exception("User not found: " + userName);
        }

        // The existence check runs before create, so a second request for the same user key is
        // rejected with an exception instead of adding another row.
        if (!requestMyDataDao.isRequestAlreadyExists(user.getKey().getStringValue())) {
            requestMyDataDao.create(user.getKey().getStringValue());
        } else {
            throw new Exception("Request already exists");
        }
    }

    /**
     * Copies every column of the entity into a model; null in gives null out, so callers can pass
     * a DAO lookup straight through and test the result.
     */
    private RequestDataModel entityToModel(RequestDataEntity entity) {
        if (entity == null) {
            return null;
        }

        RequestDataModel model = RequestDataModel.builder()
                .id(entity.getID())
                .userkey(entity.getUserKey())
                .createDate(entity.getCreateDate())
                .startDate(entity.getStartDate())
                .endDate(entity.getEndDate())
                .status(entity.getStatus())
                .cancel(entity.isCancel())
                .error(entity.isError())
                .ends(entity.isEnds())
                .extraFields(entity.getExtraFields())
                .build();

        return model;
    }

    public List<RequestDataModel> getHistoryRequests() {
        //Check permission for admin and defined gdpr group
        userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));

        // Each entity is mapped through entityToModel in the order getHistory returns them.
        List<RequestDataEntity> entities = requestMyDataDao.getHistory();
        List<RequestDataModel> models = entities.stream()
                .map(e -> entityToModel(e))
                .collect(Collectors.toList());

        return models;
    }

    public List<RequestDataModel> getQueueRequests() {
        //Check permission for admin and defined gdpr group
        userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));

        // Same mapping as getHistoryRequests, applied to the DAO's queue list.
        List<RequestDataEntity> entities = requestMyDataDao.getQueue();
        List<RequestDataModel> models = entities.stream()
                .map(e -> entityToModel(e))
                .collect(Collectors.toList());

        return models;
    }

    /**
     * Unknown login and a user without a request both yield null, so callers cannot tell the two
     * apart; this method has no permission check.
     */
    public RequestDataModel getUserRequest(String userName) {
        ConfluenceUser user = userAccessor.getUserByName(userName);
        if (user == null) {
            return null;
        }

        RequestDataEntity entity = requestMyDataDao.get(user.getKey().getStringValue());

        if (entity != null) {
            return entityToModel(entity);
        }
        return null;
    }

    /**
     * Function gets last finished request for passed userName
     * @param userName
     * @return
     */
    public RequestDataModel getLastFinishedUserRequest(String userName) {
        ConfluenceUser user = userAccessor.getUserByName(userName);
        if (user == null) {
            return null;
        }

        // Same resolution as getUserRequest, but asks the DAO for the last finished request, which
        // is the request whose history rows the result methods below read.
        RequestDataEntity entity = requestMyDataDao.getLastFinished(user.getKey().getStringValue());
        if (entity != null) {
            return entityToModel(entity);
        }
        return null;
    }

    public RequestDataModel getCurrentRequest() {
        // Returns whatever request the DAO reports as current, with no user filter and no
        // permission check.
        RequestDataEntity entity = requestMyDataDao.getCurrent();
        if (entity != null) {
            return entityToModel(entity);
        }
        return null;
    }

    public void cancelRequest(Integer requestId) {
        userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        // Only sets the flag through the DAO; a running executeRequest sees it at its next
        // ifCancelExists check and returns false.
        requestMyDataDao.cancel(requestId);
    }

    private boolean ifCancelExists(Integer taskId) {
        // Re-reads the request row on each call so a cancel written by another caller is seen
        // mid-run; each check costs one DAO lookup.
        RequestDataModel request = entityToModel(requestMyDataDao.get(taskId));

        return request.getCancel();
    }

    /**
     * Searches for user`s content and updates the request status.
     *
     * @param taskId
     * @return
     */
    private boolean executeRequest(Integer taskId) {
        RequestDataModel request = entityToModel(requestMyDataDao.get(taskId));
        // The request row carries only the user key, so the ConfluenceUser is resolved from it for
        // the search manager calls below.
        ConfluenceUser user = userAccessor.getUserByKey(new UserKey(request.getUserkey()));

        // Marks the request as started before any search work, so the row shows a run in progress
        // while the scan goes on.
        requestMyDataDao.start(taskId);

        // spaceProgressCount and foundElements feed the progress snapshot written per page;
        // foundElements counts history rows added across notifications and all spaces.
        Integer spaceProgressCount = 0;
        Integer foundElements = 0; //elements for all spaces
        Optional notificationOpt;
        RequestDataHistoryModel model;

        //check if notifications on spaces/pages exist
        log.debug("start - notifications");
        // The Optional holds a raw map whose "space" and "page" keys list the ids of watched
        // spaces and pages; either key may be absent.
        notificationOpt = requestDataSearchManager.getNotificationsForUser(user);
        if (notificationOpt.isPresent()) {
            HashMap<String, List<Long>> notificationMap = (HashMap) notificationOpt.get();

            if (notificationMap.containsKey("space")) {
                for (Long spaceId : notificationMap.get("space")) {
                    // Returning false here skips finish(), leaving execute to read the cancel flag
                    // from the row and abort the job.
                    if (ifCancelExists(taskId)) {
                        return false;
                    }

                    Space space = spaceManager.getSpace(spaceId);
                    // Each watched space becomes one WATCHER_SPACE row, with the space key as both
                    // object and space key and the space name in extra.
                    model = RequestDataHistoryModel.builder()
                            .taskId(taskId)
                            .relationType(RequestRelationTypeEnum.WATCHER_SPACE.getCode())
                            .currentObject(space.getKey())
                            .spaceKey(space.getKey())
                            .extra(getExtraData("spaceName", space.getName()))
                            .build();
                    requestDataHistoryDao.add(model);
                    foundElements++;
                }
            }

            if (notificationMap.containsKey("page")) {
                for (Long pageId : notificationMap.get("page")) {
                    if (ifCancelExists(taskId)) {
                        return false;
                    }

                    // Each watched page id is loaded and treated as an AbstractPage to get its
                    // space key and space name, so the row records page id, title and containing
                    // space.
                    ContentEntityObject entity = pageManager.getAbstractPage(pageId);
                    model = RequestDataHistoryModel.builder()
                            .taskId(taskId)
                            .relationType(RequestRelationTypeEnum.WATCHER_PAGE.getCode())
                            .currentObject(entity.getIdAsString())
                            .currentTitle(entity.getTitle())
                            .spaceKey(((AbstractPage) entity).getSpaceKey())
                            .extra(getExtraData("spaceName", ((AbstractPage) entity).getSpace().getName()))
                            .build();
                    requestDataHistoryDao.add(model);
                    foundElements++;
                }
            }
        }
        log.debug("end - notifications");


        // The full scan walks every space. Cancellation is checked before each space and each
        // page, so a cancel takes effect at the next such boundary, after the current page's
        // comments and attachments have been checked.
        List<Space> spaces = spaceManager.getAllSpaces();
        for (Space space : spaces) {
            if (ifCancelExists(taskId)) {
                return false;
            }
            spaceProgressCount++; //total progress
            Integer pageProgressCount = 0;

            //check if user is creator or last modifier of space
            Optional spaceCreatorOpt = requestDataSearchManager.equalsCreatorOrLastModifier(space, user);
            // A space whose creator or last modifier is the user yields one CREATOR_SPACE row,
            // stored before the space's pages are examined.
            if (spaceCreatorOpt.isPresent()) {
                model = RequestDataHistoryModel.builder()
                        .taskId(taskId)
                        .relationType(RequestRelationTypeEnum.CREATOR_SPACE.getCode())
                        .currentObject(space.getKey())
                        .spaceKey(space.getKey())
                        .extra(getExtraData("spaceName", space.getName()))
                        .build();
                requestDataHistoryDao.add(model);
                foundElements++;
            }

            // Starts from an empty mutable list and appends pages, then blog posts, so the
            // progress counts cover both; for example 30 pages and 5 blog posts give pageCount 35.
            List<AbstractPage> pages = Lists.newArrayList(new AbstractPage[0]);
            pages.addAll(pageManager.getPages(space, true));
            pages.addAll(pageManager.getBlogPosts(space, true));

            for (AbstractPage page : pages) {
                if (ifCancelExists(taskId)) {
                    return false;
                }
                log.debug("===================================");
                log.debug("page - [" + page.getSpaceKey() + "] " + page.getTitle());
                pageProgressCount++;

                // Snapshot taken before the page is examined: while the 3rd of 4 spaces is
                // scanned, currentSpaceNum is 3 and spaceCount 4, and foundElements counts only
                // rows stored before this page.
                RequestProcessStatus status = RequestProcessStatus.builder()
                        .spaceCount(spaces.size())
                        .pageCount(pages.size())
                        .currentSpaceNum(spaceProgressCount)
                        .currentPageNum(pageProgressCount)
                        .currentSpaceKey(space.getKey())
                        .currentPageTitle(page.getTitle())
                        .foundElements(foundElements)
                        .build();

                // Writes the WORK status text plus the snapshot's toString into the request row;
                // this is how progress of a running job becomes visible to readers.
                requestMyDataDao.update(taskId, RequestDataStatus.WORK.getText(), status.toString());

                //check if user is creator or last modifier of page (any version)
                log.debug("start - page creator");
                // Checks all versions of the page, unlike the single-version check used for
                // spaces, comments and attachments, so a user who only edited an older version
                // still matches.
                Optional equalsForEntity = requestDataSearchManager.equalsCreatorOrLastModifierWithAllVersions(page, user);
                if (equalsForEntity.isPresent()) {
                    model = RequestDataHistoryModel.builder()
                            .taskId(taskId)
                            .relationType(RequestRelationTypeEnum.CREATOR_PAGE.getCode())
                            .currentObject(page.getIdAsString())
                            .currentTitle(page.getTitle())
                            .spaceKey(page.getSpaceKey())
                            .extra(getExtraData("spaceName", space.getName()))
                            .build();
                    requestDataHistoryDao.add(model);
                    foundElements++;
                }
                log.debug("end - page creator");

                //check if user is mentioned in page
                log.debug("start - page mention");
                // Mentions are looked up by content id; a hit yields one MENTION_PAGE row per
                // page, not one row per mention.
                Optional mentionForPage = requestDataSearchManager.findUserMentions(page.getId(), user);
                if (mentionForPage.isPresent()) {
                    model = RequestDataHistoryModel.builder()
                            .taskId(taskId)
                            .relationType(RequestRelationTypeEnum.MENTION_PAGE.getCode())
                            .currentObject(page.getIdAsString())
                            .currentTitle(page.getTitle())
                            .spaceKey(page.getSpaceKey())
                            .extra(getExtraData("spaceName", space.getName()))
                            .build();
                    requestDataHistoryDao.add(model);
                    foundElements++;
                }
                log.debug("end - page mention");

                log.debug("start - find comments data");
                // Comment rows carry the page as parent, and their extra holds both pageId and
                // spaceName, whereas page and attachment rows store only spaceName.
                for (Comment comment : page.getComments()) {
                    log.debug("start - comment creator");
                    //check if user is creator or last modifier of comment
                    Optional equalsForComment = requestDataSearchManager.equalsCreatorOrLastModifier(comment, user);
                    if (equalsForComment.isPresent()) {
                        model = RequestDataHistoryModel.builder()
                                .taskId(taskId)
                                .relationType(RequestRelationTypeEnum.CREATOR_COMMENT.getCode())
                                .currentObject(comment.getIdAsString())
                                .currentTitle(comment.getDisplayTitle())
                                .parentObject(page.getIdAsString())
                                .parentTitle(page.getTitle())
                                .spaceKey(page.getSpaceKey())
                                .extra(getExtraData("pageId", page.getIdAsString(), "spaceName", space.getName()))
                                .build();
                        requestDataHistoryDao.add(model);
                        foundElements++;
                    }
                    log.debug("start - end creator");

                    log.debug("start - comment mention");
                    //check if user is mentioned in comment
                    Optional mentionForComment = requestDataSearchManager.findUserMentions(comment.getId(), user);
                    if (mentionForComment.isPresent()) {
                        model = RequestDataHistoryModel.builder()
                                .taskId(taskId)
                                .relationType(RequestRelationTypeEnum.MENTION_COMMENT.getCode())
                                .currentObject(comment.getIdAsString())
                                .currentTitle(comment.getDisplayTitle())
                                .parentObject(page.getIdAsString())
                                .parentTitle(page.getTitle())
                                .spaceKey(page.getSpaceKey())
                                .extra(getExtraData("pageId", page.getIdAsString(), "spaceName", space.getName()))
                                .build();
                        requestDataHistoryDao.add(model);
                        foundElements++;
                    }
                    log.debug("end - comment mention");
                }
                log.debug("end - find comments data");

                //check if user is creator or last modifier of attachment object
                log.debug("start - attachment creator");
                // Attachments get only the creator-or-last-modifier check, titled by file name; no
                // mention search is run for them.
                for (Attachment attachment : page.getAttachments()) {
                    Optional equalsForAttachment = requestDataSearchManager.equalsCreatorOrLastModifier(attachment, user);
                    if (equalsForAttachment.isPresent()) {
                        model = RequestDataHistoryModel.builder()
                                .taskId(taskId)
                                .relationType(RequestRelationTypeEnum.CREATOR_ATTACH.getCode())
                                .currentObject(attachment.getIdAsString())
                                .currentTitle(attachment.getFileName())
                                .parentObject(page.getIdAsString())
                                .parentTitle(page.getTitle())
                                .spaceKey(page.getSpaceKey())
                                .extra(getExtraData("spaceName", space.getName()))
                                .build();
                        requestDataHistoryDao.add(model);
                        foundElements++;
                    }
                }
                log.debug("end - attachment creator");
            }
        }

        // Reached only when every space and page was scanned without a cancel being seen; the
        // request is then marked finished and true is returned.
        requestMyDataDao.finish(taskId);
        return true;
    }

    /**
     * Job entry point that handles at most one queued request per call. A false result from
     * executeRequest is explained by re-reading the row: the cancel flag or the error flag each
     * give an aborted response, and with neither flag set control falls through to the success
     * response.
     */
    public JobRunnerResponse execute() {
        //Check permission for admin and defined gdpr group
        userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        // getNext may return null, which entityToModel passes through, leading to the "No
        // requests" success at the end.
        RequestDataModel request = entityToModel(requestMyDataDao.getNext());
        if (request != null) {
            try {
                Integer taskId = request.getId();
                if (executeRequest(taskId)) {
                    log.debug("Request successfully done: " + request.getId());
                } else {
                    // Re-read because executeRequest reports only true or false, leaving the
                    // reason in the row's cancel and error columns.
                    request = entityToModel(requestMyDataDao.get(taskId));
                    if (request.getCancel()) {
                        log.error("Request [" + taskId + "] cancelled");
                        return JobRunnerResponse.aborted("Request [" + taskId + "] cancelled");
                    } else if (request.getError()) {
                        log.error("Request [" + taskId + "] does not finished, because error \"" + request.getExtraFields() + "\"");
                        return JobRunnerResponse.aborted("Request [" + taskId + "] does not finished, because error \"" + request.getExtraFields() + "\"");
                    }
                }

                return JobRunnerResponse.success("Request " + taskId + " done");
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception from the scan is stored on the request row through error(), with
                // placeholder text when the exception has no message, and reported as a failed
                // job.
                String errorMessage = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "No message for this error...";
                requestMyDataDao.error(request.getId(), errorMessage);

                return JobRunnerResponse.failed(errorMessage);
            }
        }
        return JobRunnerResponse.success("No requests");
    }

    public RequestDataShowedModel convertToShowedModel(RequestDataModel model) {
        //Check permission for admin and defined gdpr group
        userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));

        // The permission check runs before this null test, so even a null model requires the
        // caller to pass it.
        if (model == null) {
            return null;
        }

        ConfluenceUser user = userAccessor.getUserByKey(new UserKey(model.getUserkey()));
        // If the key no longer resolves to a user, the raw key is shown as both full name and
        // login.
        String userName = user != null ? user.getFullName() : model.getUserkey();
        String login = user != null ? user.getName() : model.getUserkey();
        // Per-call clone of the shared format, so concurrent calls do not share SimpleDateFormat's
        // internal state.
        SimpleDateFormat dateFormat = (SimpleDateFormat) SIMPLE_DATE_FORMAT.clone();

        // Timestamps are turned into Date objects as epoch milliseconds and formatted; null
        // timestamps become empty strings instead of a formatted value.
        RequestDataShowedModel convertedModel = RequestDataShowedModel.builder()
                .id(model.getId())
                .ends(model.getEnds())
                .cancel(model.getCancel())
                .error(model.getError())
                .status(model.getStatus())
                .extraFields(model.getExtraFields())
                .userName(userName)
                .login(login)
                .createDate(model.getCreateDate() != null ? dateFormat.format(new Date(model.getCreateDate())) : "")
                .startDate(model.getStartDate() != null ? dateFormat.format(new Date(model.getStartDate())) : "")
                .endDate(model.getEndDate() != null ? dateFormat.format(new Date(model.getEndDate())) : "")
                .build();

        return convertedModel;
    }

    /**
     * Overload for history rows, with no permission check; the extra column is parsed as JSON into
     * a raw HashMap, so {"spaceName":"Docs"} becomes a one-entry map.
     */
    public RequestDataHistoryModel convertToShowedModel(RequestDataHistoryEntity entity) {
        if (entity == null) {
            return null;
        }

        RequestDataHistoryModel model = RequestDataHistoryModel.builder()
                .taskId(entity.getTaskId())
                .relationType(entity.getRelationType())
                .currentObject(entity.getCurrentObject())
                .currentTitle(entity.getCurrentTitle())
                .parentObject(entity.getParentObject())
                .parentTitle(entity.getParentTitle())
                .spaceKey(entity.getSpaceKey())
                .extra(new Gson().fromJson(entity.getExtra(), HashMap.class))
                .build();

        return model;
    }

    /**
     * Returns list of results for last finished request for <b>username</b> and related to passed <b>relationType</b>
     *
     * @param userName   - username for who searched results
     * @param relationType - relation type for related objected to <b>userName</b> - check {@link RequestRelationTypeEnum}
     * @see RequestRelationTypeEnum
     * @return
     */
    public List<RequestDataHistoryModel> getRequestResults(String userName, Integer rowsPerPage, Integer relationType, String orderBy, Integer page) {
        // isAnyBlank with one argument rejects null, empty and whitespace-only names, and the
        // method then returns null rather than an empty list.
        if (StringUtils.isAnyBlank(userName)) {
            return null;
        }
        ConfluenceUser user = userAccessor.getUserByName(userName);
        // When no account matches the name, the input itself is used as the user key, so a raw key
        // still finds its request.
        String userKey = user != null ? user.getKey().getStringValue() : userName;

        // Only the last finished request is read, so a queued or running request contributes no
        // results here.
        RequestDataEntity entity = requestMyDataDao.getLastFinished(userKey);

        if (entity == null) {
            return null;
        }

        // Paging, relation-type filtering and ordering are left to getFilteredHistory, so the page
        // numbering base is whatever that DAO uses.
        List<RequestDataHistoryEntity> results = requestDataHistoryDao.getFilteredHistory(entity.getID(), rowsPerPage, relationType, orderBy, page);
        List<RequestDataHistoryModel> models = Lists.newArrayList(new RequestDataHistoryModel[0]);
        results.forEach(e -> models.add(convertToShowedModel(e)));

        return models;
    }

    /**
     * Returns calculated number of pages
     *
     * @param userName
     * @param rowsPerPage
     * @return
     */
    public Integer getNumberOfPages(String userName, Integer rowsPerPage, Integer relationType) {
        ConfluenceUser user = userAccessor.getUserByName(userName);
        String userKey = user != null ? user.getKey().getStringValue() : userName;

        RequestDataEntity entity = requestMyDataDao.getLastFinished(userKey);

        if (entity == null) {
            return null;
        }

        Integer size = requestDataHistoryDao.getHistoryCount(entity.getID(), relationType);

        // Ceiling division in doubles: 45 rows at 20 per page give 2.25, rounded up to 3 pages; 40
        // rows give exactly 2, and 0 rows give 0.
        return (int) Math.ceil((double) size / (double) rowsPerPage);
    }

    public Integer getRelationResult(String userName, Integer relationType) {
        ConfluenceUser user = userAccessor.getUserByName(userName);
        String userKey = user != null ? user.getKey().getStringValue() : userName;

        RequestDataEntity entity = requestMyDataDao.getLastFinished(userKey);

        if (entity == null) {
            return null;
        }

        // Same count that getNumberOfPages divides, for one relation type of the last finished
        // request; null when the user has no finished request.
        return requestDataHistoryDao.getHistoryCount(entity.getID(), relationType);
    }

    /**
     * Builds a fresh extra map for each history row.
     */
    private HashMap<String, String> getExtraData(String key, String value) {
        HashMap<String, String> extraData = new HashMap<>();
        extraData.put(key, value);

        return extraData;
    }

    /**
     * Two-entry variant; if both keys are equal, the second value replaces the first.
     */
    private HashMap<String, String> getExtraData(String key1, String value1, String key2, String value2) {
        HashMap<String, String> extraData = new HashMap<>();
        extraData.put(key1, value1);
        extraData.put(key2, value2);

        return extraData;
    }
}
