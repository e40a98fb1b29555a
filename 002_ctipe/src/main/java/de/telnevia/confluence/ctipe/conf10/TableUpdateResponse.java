/*
 * Holds one page version number as a JAXB root element; field access binds the private field
 * directly, so the getter and setter are not used for mapping.
 */
package de.telnevia.confluence.ctipe.conf10;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TableUpdateResponse {
    @XmlElement
    private Integer pageVersion;

    // Necessary for deserialization
    public TableUpdateResponse() {
    }

    public TableUpdateResponse(Integer pageVersion) {
        super();
        this.pageVersion = pageVersion;
    }

    public Integer getPageVersion() {
        return pageVersion;
    }

    public void setPageVersion(Integer pageVersion) {
        this.pageVersion = pageVersion;
    }

}
