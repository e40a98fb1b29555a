/*
 * Carries one task's ids, users, timing, status, progress counters and messages as a mutable bean;
 * Lombok generates accessors, equals/hashCode, toString, both constructors and a builder.
 */
package de.telnevia.gdpr.shared.datacleaner.model.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.telnevia.gdpr.shared.datacleaner.model.DCKeyValueModel;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Unknown JSON properties are skipped by both Jackson 2 and the older codehaus Jackson instead of
 * failing, so either mapper accepts payloads with extra fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DCTaskModel {

	/**
	 * The all-args constructor takes parameters in field order, so reordering fields changes its
	 * signature.
	 */
	private Integer id;
	private Integer templateId;
	private String creator;
	private List<String> sourceUsers;
	private String targetUser;
	
	/**
	 * extra fields
	 */
	private GDPRUserModel creatorObject;
	/**
	 * Nothing here keeps these user objects in step with the string fields above.
	 */
	private List<GDPRUserModel> sourceUsersObject;
	private GDPRUserModel targetUserObject;

	private Long createDate;
	private Long startDate;
	private Long endDate;
	private Long duration;

	private Integer status;
	private String statusString;
	private Integer taskType;
	private String taskTypeString;
	private Map<String, String> meta;

	private Integer taskCurrentNum;
	private Integer taskTotalNum;
	private Integer taskAffectedIssuesNum;

	private Integer taskFoundObjectsNum;
	private Integer taskSharedObjectNum;
	private Integer taskFailedNum;
	private Integer taskSkippedNum;

	private Map<String,List<DCKeyValueModel>> fieldsDesc;
	private String taskMessage;

	private Long lastUpdateTime;
}
