/*
 * Pairs an id with a string value. Equality and hashing use both fields, so two entries with the
 * same text but different ids stay distinct as keys in the map that applyNewValues receives. The
 * one-argument constructor leaves id null.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.model.fieldchanger;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor
public class FieldChangerValue implements IFieldChangerValue {

    private Long id;
    private String value;

    public FieldChangerValue(String value) {
        this.value = value;
    }


    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof FieldChangerValue))
            return false;
        FieldChangerValue c = (FieldChangerValue) o;
        return Objects.equals(id, c.id) && Objects.equals(value, c.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value);
    }
}
