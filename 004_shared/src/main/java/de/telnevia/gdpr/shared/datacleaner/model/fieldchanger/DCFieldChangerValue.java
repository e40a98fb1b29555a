/*
 * Holds one field value with an optional record id, and collects the condition matches a
 * data-cleaner task found in it. It serves both field-changer value interfaces, and
 * `getFieldValue` returns the object itself.
 */
package de.telnevia.gdpr.shared.datacleaner.model.fieldchanger;

import de.telnevia.gdpr.shared.newDC.model.changer.ChangerResultDCModel;
import de.telnevia.gdpr.shared.newDC.model.changer.fieldChanger.IFieldChangerValueDC;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A single value of a record field, optionally bound to an identifier
 */
@Getter
@AllArgsConstructor
@Builder
public class DCFieldChangerValue implements DCIFieldChangerValue, IFieldChangerValueDC {

    private Long id;

    private String value;

    /** The condition matches found in the value by a data-cleaner task. */
    private final List<ChangerResultDCModel> changerResult = new ArrayList<>();

    /**
     * Leaves `id` null, so two id-less values are equal exactly when their strings match.
     */
    public DCFieldChangerValue(String value) {
        this.value = value;
    }

    @Override
    public DCIFieldChangerValue getFieldValue() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DCFieldChangerValue)) {
            return false;
        }
        DCFieldChangerValue other = (DCFieldChangerValue) o;
        // `changerResult` is left out of equality and hashing, so adding matches never changes the
        // hash of a value already used as a map key, for example in `applyNewValues`.
        return Objects.equals(id, other.id) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value);
    }
}
