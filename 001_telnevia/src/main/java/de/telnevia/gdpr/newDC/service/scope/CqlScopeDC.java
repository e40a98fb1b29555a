/*
 * Registers the CQL scope as a Spring component. The supplier asks the factory for a "cql"
 * iterator each time, so every init gets its own iterator.
 */
package de.telnevia.gdpr.newDC.service.scope;

import de.telnevia.gdpr.shared.datacleaner.service.IDCSearchIteratorFactory;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateScopeType;

import org.springframework.stereotype.Component;

/** Scope "cql": the content a CQL query finds. */
@Component
public class CqlScopeDC extends SearchIteratorScopeDC {

	public CqlScopeDC(IDCSearchIteratorFactory searchIteratorFactory) {
		super(TemplateScopeType.CQL, () -> searchIteratorFactory.getSearchIteratorByType("cql"));
	}
}
