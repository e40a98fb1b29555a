package de.telnevia.gdpr.shared.datacleaner.model.fieldchanger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.Objects;

/**
 * A single value of a record field, optionally bound to an identifier
 */
@Getter
@AllArgsConstructor
@Builder
public class DCFieldChangerValue implements DCIFieldChangerValue {

    private Long id;

    private String value;

    public DCFieldChangerValue(String value) {
        this.value = value;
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
        return Objects.equals(id, other.id) && Objects.equals(value, other.value);
    }
}
