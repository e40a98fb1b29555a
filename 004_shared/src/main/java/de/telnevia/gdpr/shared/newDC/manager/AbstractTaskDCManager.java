/*
 * Base for ITaskDCManager implementations, giving them one shared job-key constant.
 */
package de.telnevia.gdpr.shared.newDC.manager;

public abstract class AbstractTaskDCManager implements ITaskDCManager {

    protected static final String DATA_CLEANER_JOB_KEY = "telnevia-gdpr-dc-tasks-job-runner";

}
