package de.telnevia.confluence.gdpr.model;

public enum RequestRelationTypeEnum {

	CREATOR_PAGE(0), // This type is used for indicating that the user has created the page in question
	CREATOR_SPACE(1), // This type is used for indicating that the user has created the space in question
	CREATOR_COMMENT(2), // This type is used for indicating that the user has created the comment in question
	CREATOR_ATTACH(3), // This type is used for indicating that the user has created the attachment in question
	WATCHER_PAGE(4), // This type is used for indicating that the user is watching to the page in question.
	WATCHER_SPACE(5), // This type is used for indicating that the user is watching to the space in question.
	MENTION_PAGE(6), // This type is used for indicating that the user is mentioned in the page in question.
	MENTION_COMMENT(7);// This type is used for indicating that the user is mentioned in the comment in question.

	private final Integer code;

	RequestRelationTypeEnum(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}
}
