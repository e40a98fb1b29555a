/*
 * Registers a component whose isApplicable is true only for Type.PERMISSION; null or any other
 * type gives false.
 */
package de.telnevia.gdpr.shared.newDC.service.template.action.component;

import de.telnevia.gdpr.shared.newDC.model.template.ActionDCModel;

import org.springframework.stereotype.Component;

@Component
public class PermissionActionDC implements IActionsDC{

    @Override
    public void execute(ActionDCModel model) {

    }

    @Override
    public boolean isApplicable(Type type) {
        return Type.PERMISSION.equals(type);
    }
}
