/*
 * Lists three anonymization modes: STRING, MACRO and DELETE.
 */
package de.telnevia.confluence.gdpr.model;

public enum AnonimizationType{
    STRING, MACRO, DELETE
}
