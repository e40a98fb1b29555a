package de.telnevia.gdpr.newDC.manager;

import org.springframework.stereotype.Component;

@Component
public class PropertyStoreDCManager extends AbstractPropertyStoreDCManager {

    @Override
    String getProperty(Object user, Object issue, String key) {
        return null;
    }
}
