/*
 * JAXB-mapped pair of login name and display name, returned by the user search endpoint.
 */
package de.telnevia.confluence.fus.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;

@XmlRootElement
@Getter
public class UserModel {
    @XmlElement
    private String name;

    @XmlElement
    private String displayName;

    /**
     * Lombok generates UserModel.builder() with a nested Builder class whose name and displayName
     * setters feed this constructor.
     */
    @lombok.Builder(builderClassName = "Builder")
    public UserModel(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    // no-args constructor required for JAXB
    public UserModel() {

    }
}
