/*
 * Holds a scope value together with its scope type. Lombok generates accessors, equality,
 * constructors and a builder, and both Jackson bindings skip unknown JSON properties when reading
 * it.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.model.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ScopeModel {


    String scope;
    String scopeType;
}
