package de.telnevia.confluence.gdpr.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
public class RequestDataModel {

    Integer	id;
    String	userkey;				// User key
    Long		createDate;			// Timestamp when created
    Long		startDate;			// Timestamp when work has started
    Long		endDate;				// Timestamp when work has ended
    String	status;					// Status: create, work, cancel, error, done
    Boolean	ends;
    Boolean	cancel;						// flag for cancel request for data
    Boolean	error;						// flag if an error occurred during processing
    String	extraFields;
}
