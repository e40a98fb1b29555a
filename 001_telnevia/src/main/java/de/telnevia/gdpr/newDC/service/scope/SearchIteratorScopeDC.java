/*
 * Each bean acts as a prototype holding a scope type and an iterator supplier. init returns a new
 * instance with its own freshly supplied and initialised iterator, and leaves the bean itself
 * without one. next, hasNext and getTotal forward to that iterator, so they work only on instances
 * from init; on the bean they throw NullPointerException.
 */
package de.telnevia.gdpr.newDC.service.scope;

import de.telnevia.gdpr.shared.datacleaner.model.template.IDCQueryParam;
import de.telnevia.gdpr.shared.datacleaner.service.IDCCustomSearchIterator;
import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateScopeType;
import de.telnevia.gdpr.shared.newDC.service.template.scope.IScopesDC;

import java.util.function.Supplier;

/** A template scope walked by one of the data cleaner's search iterators; init gives a fresh walk. */
public class SearchIteratorScopeDC extends AbstractScopeDCI {

	private final TemplateScopeType type;
	private final Supplier<IDCCustomSearchIterator> iterators;
	private IDCCustomSearchIterator iterator;

	public SearchIteratorScopeDC(TemplateScopeType type, Supplier<IDCCustomSearchIterator> iterators) {
		this.type = type;
		this.iterators = iterators;
	}

	@Override
	IScopesDC init(String query, Object user) {
		SearchIteratorScopeDC scope = new SearchIteratorScopeDC(type, iterators);
		scope.iterator = iterators.get();
		try {
			scope.iterator.init(new IDCQueryParam() {
				public String getType() {
					// Reports the type in lower case, so TemplateScopeType.CQL gives "cql".
					return type.name().toLowerCase();
				}

				public String getQuery() {
					return query;
				}
			}, (GDPRUserModel) user);
		} catch (Exception e) {
			// The user cast sits inside the try, so a wrong user type ends, like any init failure,
			// as a bad request carrying the original message.
			throw new GDPRBadRequestException(e.getMessage());
		}
		return scope;
	}

	@Override
	public Object next() {
		return iterator.next();
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public Integer getTotal() {
		return iterator.total();
	}

	@Override
	public boolean isApplicable(TemplateScopeType type) {
		return this.type.equals(type);
	}
}
