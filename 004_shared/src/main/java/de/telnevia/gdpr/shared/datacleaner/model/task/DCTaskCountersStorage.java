/*
 * Keeps the progress counters of a data-cleaning task plus per-field object counts in two maps,
 * one for issue objects and one for shared objects. Both update methods go through one helper that
 * either overwrites or adds to a field's count and returns this object, so calls can be chained.
 * `getObjectValue` reads a count back from either map.
 */
package de.telnevia.gdpr.shared.datacleaner.model.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.HashMap;

/**
 * This class holds the progress counters of a data processing task
 */
@AllArgsConstructor
@lombok.Builder
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class DCTaskCountersStorage {

    private Integer taskCurrentNum;
    private Integer taskTotalNum;
    private Integer taskAffectedIssuesNum;
    private Integer taskFoundObjectsNum;
    private Integer taskSharedObjectNum;
    private Integer taskFailedNum;
    private Integer taskSkippedNum;

    private HashMap<String, Integer> issueObjects;

    private HashMap<String, Integer> sharedObjects;

    /**
     * Starts every counter at zero and seeds the issue map with "users-objects" and
     * "mention-objects" at zero.
     */
    public DCTaskCountersStorage(){
    	taskCurrentNum = 0;
        taskTotalNum = 0;
        taskAffectedIssuesNum = 0;
        taskFoundObjectsNum = 0;
        taskSharedObjectNum = 0;
        taskFailedNum = 0;
        taskSkippedNum = 0;
        issueObjects = new HashMap<>();
        sharedObjects = new HashMap<>();
        updateIssueMap("users-objects", 0, true);
        updateIssueMap("mention-objects", 0, true);
    }

    /**
     * Checks the issue map first, so a name present in both maps yields the issue count. Unknown
     * names give 0 rather than null.
     */
    public Integer getObjectValue(String fieldName) {
        if (issueObjects.containsKey(fieldName)) {
            return issueObjects.get(fieldName);
        }

        if (sharedObjects.containsKey(fieldName)) {
            return sharedObjects.get(fieldName);
        }

        return 0;
    }

    public DCTaskCountersStorage updateIssueMap(String fieldName, Integer numObjects, Boolean newData) {
        // The all-args constructor, builder and setters can leave the maps null, so each one is
        // created on first update.
        if (issueObjects == null) {
            issueObjects = new HashMap<>();
        }
        return updateMap(issueObjects, fieldName, numObjects, newData);
    }

    public DCTaskCountersStorage updateSharedMap(String fieldName, Integer numObjects, Boolean newData) {
        if (sharedObjects == null) {
            sharedObjects = new HashMap<>();
        }
        return updateMap(sharedObjects, fieldName, numObjects, newData);
    }

    private DCTaskCountersStorage updateMap(HashMap<String, Integer> objectMap, String fieldName, Integer numObjects,
                                            Boolean newData) {
        if (objectMap == null) {
            objectMap = new HashMap<>();
        }

        // An existing key is overwritten when `newData` is true, otherwise incremented: with 3
        // stored, passing 2 and false gives 5, while passing 2 and true gives 2. A new key is
        // always stored as given, whatever `newData` says.
        if (objectMap.containsKey(fieldName)) {
            if (newData) {
                objectMap.replace(fieldName, numObjects);
            } else {
                Integer prevValue = objectMap.get(fieldName) + numObjects;
                objectMap.replace(fieldName, prevValue);
            }
        } else {
            objectMap.put(fieldName, numObjects);
        }

        return this;
    }

}
