/*
 * Registry of the injected changers, keyed by each one's changer type for lookup.
 */
package de.telnevia.gdpr.newDC.manager;

import de.telnevia.gdpr.shared.newDC.manager.IChangerDCManager;
import de.telnevia.gdpr.shared.newDC.model.changer.IChangerDC;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ChangerDCManager implements IChangerDCManager {

    private final Map<String, IChangerDC> changers;

    public ChangerDCManager(Set<IChangerDC> changers) {
        // Collectors.toMap throws IllegalStateException if two changers report the same type,
        // which fails bean creation.
        this.changers = changers.stream().collect(Collectors.toMap(IChangerDC::getChangerType, Function.identity()));
    }

    @Override
    public boolean hasChanger(String value) {
        return changers.containsKey(value);
    }

    @Override
    public IChangerDC getChanger(String value) {
        // Returns null for an unknown type, and hasChanger tells the two cases apart.
        return changers.get(value);
    }
}
