/*
 * Holds one relation between a source and a target object, both bounded by RelatableEntity, with a
 * type tag for each side and a relation name. It is a plain bean whose getters and setters only
 * read and write its fields; it extends ConfluenceEntityObject and is declared Serializable.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager.relations;

import com.atlassian.confluence.core.ConfluenceEntityObject;

import java.io.Serializable;

public class ContentRelationEntity<S extends RelatableEntity, T extends RelatableEntity> extends ConfluenceEntityObject implements Serializable {
    private long id;
    private S sourceContent;
    private T targetContent;
    /**
     * The type tags are stored apart from the source and target objects, and nothing here checks
     * that they agree with them.
     */
    private RelatedEntityTypeEnum targetType;
    private RelatedEntityTypeEnum sourceType;
    private String relationName;

    public long getId() {
        return id;
    }

    public S getSourceContent() {
        return sourceContent;
    }

    public T getTargetContent() {
        return targetContent;
    }

    public RelatedEntityTypeEnum getTargetType() {
        return targetType;
    }

    public RelatedEntityTypeEnum getSourceType() {
        return sourceType;
    }

    public String getRelationName() { return relationName; }

    public void setId(long id) {
        this.id = id;
    }

    public void setSourceContent(S sourceContent) {
        this.sourceContent = sourceContent;
    }

    public void setTargetContent(T targetContent) {
        this.targetContent = targetContent;
    }

    public void setTargetType(RelatedEntityTypeEnum targetType) {
        this.targetType = targetType;
    }

    public void setSourceType(RelatedEntityTypeEnum sourceType) {
        this.sourceType = sourceType;
    }

    public void setRelationName(String relationName) { this.relationName = relationName; }
}
