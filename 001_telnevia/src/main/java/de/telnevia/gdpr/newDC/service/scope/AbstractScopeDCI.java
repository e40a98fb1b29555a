package de.telnevia.gdpr.newDC.service.scope;

import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.newDC.service.template.scope.IScopesDC;

public abstract class AbstractScopeDCI implements IScopesDC {

	abstract IScopesDC init(String dc, Object user);

	@Override
	public IScopesDC init(String firstCompanyDC, GDPRUserModel dpoAssignee) {
		// Cast selects the abstract Object overload instead of recursing into this method
		return init(firstCompanyDC, (Object) dpoAssignee);
	}

}
