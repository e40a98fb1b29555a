/*
 * Stores GDPR data requests in Active Objects and moves them through their lifecycle. create
 * stores a new request for a user key in the created status, start marks it as in work, and
 * cancel, error or finish close it by setting ends, the matching flag and an end timestamp. Each
 * change loads the row by ID and saves it inside its own transaction. The getters find the request
 * in work, the next created one, the queued and closed lists, and whether a user already has an
 * open request.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.gdpr.ao.RequestDataEntity;
import de.telnevia.confluence.gdpr.model.RequestDataStatus;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RequestMyDataDao extends AbstractEntityDao {

    @Autowired
    public RequestMyDataDao(@ComponentImport final ActiveObjects ao) {
        super(ao);
    }

    // Functions

    public void create(final String userKey){
        // A new request starts with all three flags false and only a create timestamp. start later
        // sets the start date, and the closing methods set the end date.
        ao.executeInTransaction(()->{
            final RequestDataEntity entity = ao.create(RequestDataEntity.class);
            entity.setUserKey(userKey);
            entity.setCreateDate(System.currentTimeMillis());
            entity.setEnds(false);
            entity.setCancel(false);
            entity.setError(false);

            entity.setStatus(RequestDataStatus.CREATE.getText());
            entity.save();
            return true;
        });
    }

    /**
     * Overwrites both the status text and the extra fields, leaving the flags and dates as they
     * are.
     */
    public void update(final int id, String status, String extra) {
        ao.executeInTransaction(()->{
            final RequestDataEntity entity = getFirstByField(RequestDataEntity.class, "ID", id);
            entity.setStatus(status);
            entity.setExtraFields(extra);
            entity.save();
            return true;
        });
    }

    public void delete(final int id){
        ao.executeInTransaction(()->{
            final RequestDataEntity entity = getFirstByField(RequestDataEntity.class, "ID", id);
            ao.delete(entity);
            return true;
        });
    }


    /**
     * Moves a request to the work status and stamps its start time. The flags are not changed, so
     * the request stays open until cancel, error or finish sets ends.
     */
    public void start(final int id){
        ao.executeInTransaction(()->{
            final RequestDataEntity entity = getFirstByField(RequestDataEntity.class, "ID", id);
            entity.setStatus(RequestDataStatus.WORK.getText());
            entity.setStartDate(System.currentTimeMillis());
            entity.save();
            return true;
        });
    }

    /**
     * Sets only the status text and leaves the flags, dates and extra fields untouched.
     */
    public void status(final int id, final String status){
        ao.executeInTransaction(()->{
            final RequestDataEntity entity = getFirstByField(RequestDataEntity.class, "ID", id);
            entity.setStatus(status);
            entity.save();
            return true;
        });
    }

    /**
     * All three closing methods keep one rule: ends is true, and exactly one of cancel or error is
     * true, or neither of them for a finished request.
     */
    public void cancel(final int id){
        ao.executeInTransaction(()->{
            final RequestDataEntity entity = getFirstByField(RequestDataEntity.class, "ID", id);
            entity.setCancel(true);
            entity.setEnds(true);
            entity.setError(false);

            entity.setStatus(RequestDataStatus.CANCEL.getText());
            entity.setEndDate(System.currentTimeMillis());
            entity.save();
            return true;
        });
    }

    /**
     * Stores the error message in the extra fields, replacing whatever update last put there.
     */
    public void error(final int id, final String errorMessage){
        ao.executeInTransaction(()->{
            final RequestDataEntity entity = getFirstByField(RequestDataEntity.class, "ID", id);
            entity.setError(true);
            entity.setEnds(true);
            entity.setCancel(false);

            entity.setStatus(RequestDataStatus.ERROR.getText());
            entity.setEndDate(System.currentTimeMillis());
            entity.setExtraFields(errorMessage);
            entity.save();
            return true;
        });
    }

    public void finish(final int id){
        ao.executeInTransaction(()->{
            final RequestDataEntity entity = getFirstByField(RequestDataEntity.class, "ID", id);
            entity.setError(false);
            entity.setEnds(true);
            entity.setCancel(false);

            entity.setStatus(RequestDataStatus.DONE.getText());
            entity.setEndDate(System.currentTimeMillis());
            entity.save();
            return true;
        });
    }

    // Getters

    public RequestDataEntity get(final int id){
        return getLastByField(RequestDataEntity.class, "ID", id);
    }

    public RequestDataEntity get(final String userKey){
        // A user can have several requests over time, and this returns the one that getLastByField
        // picks for the key. getLastFinished narrows the search to requests in the done status.
        return getLastByField(RequestDataEntity.class, "USER_KEY", userKey);
    }

    public RequestDataEntity getLastFinished(final String userKey){
        return getLastByQuery(RequestDataEntity.class, Query.select().where("USER_KEY = ? AND STATUS = ?", userKey, RequestDataStatus.DONE.getText()));
    }

    public RequestDataEntity getCurrent(){
        return getFirstByField(RequestDataEntity.class, "STATUS", RequestDataStatus.WORK.getText());
    }

    public RequestDataEntity getNext(){
        return getFirstByField(RequestDataEntity.class, "STATUS", RequestDataStatus.CREATE.getText());
    }

    // Get queue requests order by create date
    public List<RequestDataEntity> getQueue(){
        // Arrays.asList wraps the array returned by find, so the returned list has a fixed size
        // and cannot be added to. The newest requests come first because of the descending
        // create-date order.
        final List<RequestDataEntity> result = Arrays.asList(ao.executeInTransaction(() -> {
            return ao.find(RequestDataEntity.class, Query.select().where("STATUS = ?", RequestDataStatus.CREATE.getText()).order("CREATE_DATE desc"));
        }));
        return result;
    }

    // Get history requests order by create date
    public List<RequestDataEntity> getHistory(){
        // Lists every closed request, whether cancelled, failed or done, because all three closing
        // methods set ends. The newest come first.
        final List<RequestDataEntity> result = Arrays.asList(ao.executeInTransaction(() -> {
            return ao.find(RequestDataEntity.class, Query.select().where("ENDS = true").order("CREATE_DATE desc"));
        }));
        return result;
    }

    public boolean isRequestAlreadyExists(final String userKey){
        // A request waiting in the queue or being worked on counts as existing; closed ones do
        // not.
        RequestDataEntity entity = getFirstByQuery(RequestDataEntity.class, Query.select().where("USER_KEY = ? AND (STATUS = 'create' OR STATUS = 'work')", userKey));
        return entity != null;
    }
}
