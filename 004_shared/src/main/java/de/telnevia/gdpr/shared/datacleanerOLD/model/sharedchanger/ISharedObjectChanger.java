/*
 * Contract for a Changer that pulls values out of a list of input strings, or applies new ones
 * guided by a human classification, returning per-field value descriptions.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.model.sharedchanger;

import de.telnevia.gdpr.shared.datacleanerOLD.model.Changer;

import java.util.List;

public interface ISharedObjectChanger extends Changer {

    List<ISharedObjectChangerValue> extractValues(List<String> xmlChaosFrom);

    List<ISharedObjectChangerValue> applyNewValues(List<String> xmlChaosFrom, String humanClassification);
}
