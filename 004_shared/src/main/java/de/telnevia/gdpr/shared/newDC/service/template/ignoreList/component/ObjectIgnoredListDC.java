/*
 * Ignored-list checker registered as a Spring component for the OBJECT type; isApplicable returns
 * true only for that type.
 */
package de.telnevia.gdpr.shared.newDC.service.template.ignoreList.component;

import de.telnevia.gdpr.shared.newDC.model.template.IgnoredListDCModel;

import org.springframework.stereotype.Component;

@Component
public class ObjectIgnoredListDC implements IgnoreListsDC {
  @Override
  public void check(IgnoredListDCModel model) {
    //TODO:Search if object is in list
  }

  @Override
  public boolean isApplicable(Type type) {
    return Type.OBJECT.equals(type);
  }
}
