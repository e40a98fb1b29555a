/*
 * Condition that reports each case-insensitive, whole-word occurrence of the search string in the
 * field value; isApplicable ties it to TEXT.
 */
package de.telnevia.gdpr.shared.newDC.service.template.condition.component;

import de.telnevia.gdpr.shared.newDC.model.changer.ChangerResultDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.ConditionDCModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class TextConditionDC implements IConditionsDC {
  @Override
  public List<ChangerResultDCModel> getAffectedValue(ConditionDCModel condition, String fieldValue) {
    List<ChangerResultDCModel> result = new ArrayList<>();
    // the search text is matched literally, as a whole word
    String regex = String.format("\\b%s\\b", Pattern.quote(String.valueOf(condition.getSearchString())));
    Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(fieldValue);
    // Each hit keeps the field's own casing: searching Bob in bob, Bobby yields only bob, since
    // the word boundary rejects Bobby.
    while (matcher.find()) {
      result.add(ChangerResultDCModel.builder()
              .conditionId(condition.getId())
              .affectedValue(matcher.group())
              .build());
    }
    return result;
  }

  @Override
  public boolean isApplicable(Type type) {
    return Type.TEXT.equals(type);
  }

}
