/*
 * Records and reads access statistics rows: who viewed which space or page, from which IP, when,
 * and with what type. Writers stamp the current time. Readers build an ActiveObjects Query through
 * filterQuery, which chains withDates, withSorting and withLimit onto a single-column equality
 * filter, and then run it with find. A null or zero offset, limit or date means no restriction
 * throughout.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.telnevia.confluence.gdpr.ao.AccessStatisticsEntity;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessStatisticsDao extends AbstractEntityDao {

    @ComponentImport
    private TransactionTemplate transactionTemplate;

    @Autowired
    public AccessStatisticsDao(@ComponentImport ActiveObjects ao, TransactionTemplate transactionTemplate) {
        super(ao);
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * The row is created, filled and saved inside one SAL transaction. The user key is stored in
     * the user-name column, and the timestamp is the current time.
     */
    public AccessStatisticsEntity addAccessStatisticsEntity(String userKey, String ipAddress, String spaceKey,
            Long pageId, String type) {
        return (AccessStatisticsEntity) transactionTemplate.execute(() -> {
            AccessStatisticsEntity entity = ao.create(AccessStatisticsEntity.class);

            entity.setUserName(userKey);
            entity.setSpaceKey(spaceKey);
            entity.setPageId(pageId);
            entity.setIpAddress(ipAddress);
            entity.setTimeStamp(new Date());
            entity.setType(type);

            entity.save();
            return entity;
        });
    }

    public Integer countAllEntities() {
        return ao.executeInTransaction(() -> ao.count(AccessStatisticsEntity.class));
    }

    public List<AccessStatisticsEntity> getAllEntities() {
        return ao.executeInTransaction(() -> {
            AccessStatisticsEntity[] entities = ao.find(AccessStatisticsEntity.class);
            return Lists.newArrayList(entities);
        });
    }

    /**
     * A null or zero offset and limit leave the query unbounded, so (0, 0) returns every row, just
     * like the overload with no arguments.
     */
    public List<AccessStatisticsEntity> getAllEntities(Integer offset, Integer limit) {
        return ao.executeInTransaction(() -> {
            AccessStatisticsEntity[] entities = ao.find(AccessStatisticsEntity.class,
                    withLimit(Query.select(), offset, limit));
            return Lists.newArrayList(entities);
        });
    }

    /**
     * Looks the row up by its ID column before deleting it, and the delete runs outside the
     * lookup's transaction.
     */
    public void deleteEntity(int id) {
        AccessStatisticsEntity entity = getFirstByField(AccessStatisticsEntity.class, "ID", id);

        if (entity != null) {
            ao.delete(entity);
        }
    }

    public void deleteEntities(AccessStatisticsEntity... accessStatisticsEntities) {
        ao.executeInTransaction(() -> {
            ao.delete(accessStatisticsEntities);
            return true;
        });
    }

    /**
     * A null query counts the whole table.
     */
    public int getEntitiesSize(Query query) {
        return query != null ? ao.count(AccessStatisticsEntity.class, query) : ao.count(AccessStatisticsEntity.class);
    }

    /**
     * filterKey is a column name placed into the where clause, while filterValue is bound as a
     * parameter.
     */
    public Query filterQuery(String filterKey, String filterValue, Long fromDate, Long toDate, String sortBy,
            Integer offset, Integer limit) {
        long customPageId = 0;

        Query query;

        // The match ignores case, so "page_id" also takes this branch. The value is parsed to a
        // long to match the numeric column, and a non-numeric value throws NumberFormatException.
        if (filterKey.equalsIgnoreCase("PAGE_ID")) {
            customPageId = Long.parseLong(filterValue);
            query = Query.select().where(filterKey + " = ?", customPageId);
        } else {
            query = Query.select().where(filterKey + " = ?", filterValue);
        }

        // Dates go first because withDates extends the where clause built above. Sorting and
        // paging are then set on that same query.
        query = withDates(query, fromDate, toDate);
        query = withSorting(query, sortBy);
        query = withLimit(query, offset, limit);

        return query;
    }

    public List<AccessStatisticsEntity> filterByUser(String userKey, Long fromDate, Long toDate, String sortBy,
            Integer offset, Integer limit) {
        Query query = filterQuery("USER_NAME", userKey, fromDate, toDate, sortBy, offset, limit);

        AccessStatisticsEntity[] entities = ao.find(AccessStatisticsEntity.class, query);
        return Lists.newArrayList(entities);
    }

    public List<AccessStatisticsEntity> filterBySpace(String spaceKey, Long fromDate, Long toDate, String sortBy,
            Integer offset, Integer limit) {
        Query query = filterQuery("SPACE_KEY", spaceKey, fromDate, toDate, sortBy, offset, limit);

        AccessStatisticsEntity[] entities = ao.find(AccessStatisticsEntity.class, query);
        return Lists.newArrayList(entities);
    }

    public List<AccessStatisticsEntity> filterByPage(Long pageId, Long fromDate, Long toDate, String sortBy,
            Integer offset, Integer limit) {
        // The page ID becomes a string here and is parsed back to a long in the PAGE_ID branch of
        // filterQuery.
        Query query = filterQuery("PAGE_ID", pageId.toString(), fromDate, toDate, sortBy, offset, limit);

        AccessStatisticsEntity[] entities = ao.find(AccessStatisticsEntity.class, query);
        return Lists.newArrayList(entities);
    }

    /**
     * Expects the query to already have a where clause. It extends that clause with AND conditions
     * and rebuilds it with the old parameters plus the new dates, so fromDate 1000 adds TIME_STAMP
     * >= ? bound to new Date(1000).
     */
    public Query withDates(Query query, Long fromDate, Long toDate) {
        String whereCause = query.getWhereClause();
        List<Object> whereParams = Lists.newArrayList(query.getWhereParams());

        if (fromDate != null && fromDate != 0) {
            whereCause += " AND TIME_STAMP >= ?";
            whereParams.add(new Date(fromDate));
        }
        if (toDate != null && toDate != 0) {
            whereCause += " AND TIME_STAMP <= ?";
            whereParams.add(new Date(toDate));
        }
        return query.where(whereCause, whereParams.toArray());
    }

    public Query withSorting(Query query, String sortBy) {
        // With one argument this is a plain blank check. Null, empty or whitespace leaves the
        // query unsorted, and so does any value other than the three below.
        if (StringUtils.isAnyBlank(sortBy)) {
            return query;
        }
        if ("dateAsc".equals(sortBy)) {
            query = query.order("TIME_STAMP ASC");
        }
        if ("dateDesc".equals(sortBy)) {
            query = query.order("TIME_STAMP DESC");
        }
        if ("user".equals(sortBy)) {
            query = query.order("USER_NAME ASC");
        }
        return query;
    }

    /**
     * Sets offset and limit on the passed query itself and returns the same object. Zero is
     * treated like null, so limit 0 means no limit.
     */
    public Query withLimit(Query query, Integer offset, Integer limit) {
        if (offset != null && offset != 0) {
            query.offset(offset);
        }
        if (limit != null && limit != 0) {
            query.limit(limit);
        }
        return query;
    }

}
