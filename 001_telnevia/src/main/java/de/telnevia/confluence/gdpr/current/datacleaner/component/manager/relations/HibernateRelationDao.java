/*
 * Declares a generic type over two RelatableEntity bounds, with no members.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager.relations;

public class HibernateRelationDao<S extends RelatableEntity, T extends RelatableEntity> {
}
