/*
 * Returns the first injected IScopesDC whose isApplicable accepts the template's parsed scope
 * type. An UNDEFINE type is rejected as a bad request, and a not-found error is thrown when no
 * scope matches.
 */
package de.telnevia.gdpr.shared.newDC.service.template.scope;

import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.exception.GDPRNotFoundException;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateScopeType;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ScopeDCService {

    private final Set<IScopesDC> scopes;

    public ScopeDCService(Set<IScopesDC> scopes) {
        this.scopes = scopes;
    }

    public IScopesDC getScope(TemplateDCModel template) {
        // The type is parsed inside the filter, so with an empty scope set nothing is parsed, and
        // an UNDEFINE type then gives not-found instead of bad request.
        return scopes.stream().filter(scope -> {
            TemplateScopeType type = TemplateScopeType.fromString(template.getScopeType().getScopeType());
            if(TemplateScopeType.UNDEFINE.equals(type)) {
                throw new GDPRBadRequestException(
                        String.format("Undefine scope type: %s", template.getScopeType().getScopeType())
                );
            }
            return scope.isApplicable(type);
        })
                .findFirst()
                .orElseThrow(() -> new GDPRNotFoundException("Scope type service, NOT FOUND"));
    }
}
