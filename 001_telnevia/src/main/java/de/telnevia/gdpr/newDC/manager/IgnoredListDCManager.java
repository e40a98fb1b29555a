package de.telnevia.gdpr.newDC.manager;

import de.telnevia.gdpr.shared.newDC.manager.IIgnoredListDCManager;
import de.telnevia.gdpr.shared.newDC.model.template.IgnoredListDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class IgnoredListDCManager implements IIgnoredListDCManager {

    @Override
    public List<IgnoredListDCModel> getAllIgnoredLists(TemplateDCModel template) {
        return null;
    }

}
