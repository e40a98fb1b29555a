/*
 * Stores and reads history rows for a task through ActiveObjects: one RequestDataHistoryEntity per
 * related object, with its title, parent, space key and an extra JSON text. Reads filter by task
 * id and optionally by relation type. The filtered read also adds a sort column chosen from fixed
 * keys and slices one page out of the full result in memory.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.ao.RequestDataHistoryEntity;
import de.telnevia.confluence.gdpr.model.RequestDataHistoryModel;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RequestDataHistoryDao extends AbstractEntityDao {

    @Autowired
    public RequestDataHistoryDao(@ComponentImport ActiveObjects ao) {
        super(ao);
    }

    /**
     * Flattens the model and turns its extra data into JSON with Gson before delegating to the
     * field-by-field add.
     */
    public void add(RequestDataHistoryModel model) {
        add(
                model.getTaskId(),
                model.getRelationType(),
                model.getCurrentObject(),
                model.getCurrentTitle(),
                model.getParentObject(),
                model.getParentTitle(),
                model.getSpaceKey(),
                new Gson().toJson(model.getExtra())
        );
    }

    public void add(Integer taskId, Integer type, String currentObject, String currentTitle, String parentObject, String parentTitle, String spaceKey, String extra) {
        // Creating and saving inside one transaction means a failure rolls back rather than
        // leaving a half-filled row.
        ao.executeInTransaction(() -> {
            RequestDataHistoryEntity entity = ao.create(RequestDataHistoryEntity.class);
            entity.setTaskId(taskId);
            entity.setRelationType(type);
            entity.setCurrentObject(currentObject);
            entity.setCurrentTitle(currentTitle);
            entity.setParentObject(parentObject);
            entity.setParentTitle(parentTitle);
            entity.setSpaceKey(spaceKey);
            entity.setExtra(extra);
            entity.save();
            return true;
        });
    }

    /**
     * A null or negative relation type counts every row of the task. Zero and above narrow the
     * count to that type.
     */
    public Integer getHistoryCount(Integer taskId, Integer relationType) {
        Query query = Query.select();

        if (relationType != null && relationType >= 0) {
            query = query.where("TASK_ID = ? AND RELATION_TYPE = ?", taskId, relationType);
        } else {
            query = query.where("TASK_ID = ?", taskId);
        }

        return ao.count(RequestDataHistoryEntity.class, query);
    }

    public List<RequestDataHistoryEntity> getHistory(Integer taskId) {
        // Arrays.asList gives a fixed-size list backed by the found array, so callers can change
        // elements but cannot add or remove them.
        List<RequestDataHistoryEntity> result = Arrays.asList(ao.executeInTransaction(() -> {
            return ao.find(RequestDataHistoryEntity.class, Query.select().where("TASK_ID = ?", taskId));
        }));

        return result;
    }

    public List<RequestDataHistoryEntity> getFilteredHistory(Integer taskId, Integer rowsPerPage, Integer relationType, String orderBy, Integer page) {
        List<RequestDataHistoryEntity> results = Lists.newArrayList();
        Query query = Query.select();

        if (relationType != null && relationType >= 0) {
            query = query.where("TASK_ID = ? AND RELATION_TYPE = ?", taskId, relationType);
        } else {
            query = query.where("TASK_ID = ?", taskId);
        }

        // At most one of these keys can match. An unknown or null orderBy adds no ORDER BY and
        // leaves row order to the database. The two date-named keys sort by the CURRENT_OBJECT and
        // PARENT_OBJECT columns.
        if (StringUtils.equalsIgnoreCase(orderBy, "relation-type")) {
            query = query.order("RELATION_TYPE");
        }

        if (StringUtils.equalsIgnoreCase(orderBy, "object-create-date")) {
            query = query.order("CURRENT_OBJECT");
        }

        if (StringUtils.equalsIgnoreCase(orderBy, "parent-object-create-date")) {
            query = query.order("PARENT_OBJECT");
        }

        if (StringUtils.equalsIgnoreCase(orderBy, "space-key")) {
            query = query.order("SPACE_KEY");
        }

        if (StringUtils.equalsIgnoreCase(orderBy, "object-name")) {
            query = query.order("CURRENT_TITLE");
        }

        if (StringUtils.equalsIgnoreCase(orderBy, "parent-object-name")) {
            query = query.order("PARENT_TITLE");
        }

        // All matching rows are loaded before paging, so memory use grows with the size of the
        // task's history.
        List<RequestDataHistoryEntity> allData = Arrays.asList(ao.find(RequestDataHistoryEntity.class, query));

        // Pages are counted from 1; the slice covers rows of the requested page only
        if (page != null && page >= 0) {
            // Example with rowsPerPage 10 and 15 rows: page 2 gives start 10 and end 20, clipped
            // to 15, so rows 10 to 14; page 0 gives start and end 0, an empty list. rowsPerPage
            // must be non-null here, and a start beyond the row count gives an empty list.
            Integer previousPage = page - 1 >= 0 ? page - 1 : 0;
            Integer startInd = previousPage * rowsPerPage;
            Integer endInd = page * rowsPerPage;

            if (endInd > allData.size()) {
                endInd = allData.size();
            }

            if (startInd > endInd) {
                startInd = endInd;
            }

            results.addAll(allData.subList(startInd, endInd));
            return results;
        }

        // With no page, or a negative one, the whole sorted result comes back as the fixed-size
        // list.
        return allData;
    }
}
