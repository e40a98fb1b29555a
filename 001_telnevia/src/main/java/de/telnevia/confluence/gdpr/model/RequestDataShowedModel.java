/*
 * Mirrors RequestDataModel's fields, except that the dates are held as strings and userName plus
 * login stand in place of the user key.
 */
package de.telnevia.confluence.gdpr.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
public class RequestDataShowedModel {

    Integer	id;
    String	userName;
    String	login;
    String	createDate;
    String	startDate;
    String	endDate;
    String	status;
    Boolean	ends;
    Boolean	cancel;
    Boolean	error;
    String	extraFields;
}
