/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.core.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Named task queues; the stand-in flushes a queue as soon as a task is added. */
public class MultiQueueTaskManager {
    private static final Logger log = LoggerFactory.getLogger(MultiQueueTaskManager.class);

    public void addTask(String queueName, Task task) {
        try {
            task.execute();
        } catch (Exception e) {
            log.error("task of queue {} failed", queueName, e);
        }
    }
}
