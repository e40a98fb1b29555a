/*
 * Ignored-list checker registered as a Spring component for the TEXT type; isApplicable returns
 * true only for that type.
 */
package de.telnevia.gdpr.shared.newDC.service.template.ignoreList.component;

import de.telnevia.gdpr.shared.newDC.model.template.IgnoredListDCModel;

import org.springframework.stereotype.Component;

@Component
public class TextIgnoredListDC implements IgnoreListsDC {
  @Override
  public void check(IgnoredListDCModel model) {
    //TODO:Search if text is in the list
  }

  @Override
  public boolean isApplicable(Type type) {
    return Type.TEXT.equals(type);
  }
}
