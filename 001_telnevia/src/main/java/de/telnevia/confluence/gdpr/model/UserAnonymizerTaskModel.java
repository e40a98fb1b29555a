/*
 * Mutable record of one anonymizer task: its status, message, the thread that ran it and its list
 * of content change results.
 */
package de.telnevia.confluence.gdpr.model;

import java.util.List;

public class UserAnonymizerTaskModel {

	private String status, message, threadName;
	private List<ContentChangerResult> results;

	/**
	 * Parameter order is status, message, results, threadName, which differs from the field order,
	 * so check positional calls.
	 */
	public UserAnonymizerTaskModel(String status, String message, List<ContentChangerResult> results, String threadName) {
		this.status = status;
		this.message = message;
		this.results = results;
		this.threadName = threadName;
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
	public List<ContentChangerResult> getResults() {
		return results;
	}
	public String getThreadName() {
		return threadName;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * The list is stored as given, so later changes made by the caller show through here.
	 */
	public void setResults(List<ContentChangerResult> results) {
		this.results = results;
	}
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

}
