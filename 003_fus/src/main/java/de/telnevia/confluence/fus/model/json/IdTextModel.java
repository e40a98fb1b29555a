/*
 * A JAXB-serialisable pair of an id and a display text, fixed once by the constructor and read
 * through Lombok getters.
 */
package de.telnevia.confluence.fus.model.json;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;

@XmlRootElement
@Getter
public class IdTextModel {
    @XmlElement
    private String id;

    @XmlElement
    private String text;

    public IdTextModel(String id, String text) {
        this.id = id;
        this.text = text;
    }
}
