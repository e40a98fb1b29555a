/*
 * Mutable progress record for a walk over spaces and their pages; Lombok supplies getters,
 * setters, a builder and both constructors.
 */
package de.telnevia.confluence.gdpr.model;

import com.google.gson.Gson;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RequestProcessStatus {
	
	Integer spaceCount;
	Integer currentSpaceNum;
	Integer pageCount;
	Integer currentPageNum;
	Integer foundElements;
	String currentSpaceKey;
	String currentPageTitle;
	
	@Override
	public String toString() {
		// A new Gson is made on each call, and fields that are null are left out of the JSON.
		return new Gson().toJson(this);
	}

}
