package de.telnevia.gdpr.shared.datacleaner.model;

 /**
 * <p>Entities that implement this interface contain actual content for each issue, it is physical parts of the 
 * original text file, that can be checked to contain needle-strings and then needle-string scatters can take place</p>
 * <p>As a consequence, this interface can be considered as a marker of class which can work with Scatter</p>
 *
 */
public interface IDCContentObject {
}
