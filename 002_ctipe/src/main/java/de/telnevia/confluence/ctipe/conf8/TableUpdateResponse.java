/*
 * Carries the page version back after a table update; JAXB reads and writes the single field
 * directly because access is set to FIELD, and the value may stay null.
 */
package de.telnevia.confluence.ctipe.conf8;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TableUpdateResponse {
    @XmlElement
    private Integer pageVersion;

    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling.
     */
    public TableUpdateResponse() {
    }
    public TableUpdateResponse(Integer pageVersion) {
        this.pageVersion = pageVersion;
    }

    public Integer getPageVersion() {
        return pageVersion;
    }

    public void setPageVersion(Integer pageVersion) {
        this.pageVersion = pageVersion;
    }
}
