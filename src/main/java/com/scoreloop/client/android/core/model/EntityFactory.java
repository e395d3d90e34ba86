/*
 * Maps an entity name to a new instance. Only Payment.ENTITY_NAME is known; any other name, null
 * included, throws.
 */
package com.scoreloop.client.android.core.model;

/**
 * Creates the entity of the given name with its identifier.
 */
public class EntityFactory {
    public Entity createEntity(final String entityName, final String identifier) {
        if (Payment.ENTITY_NAME.equals(entityName)) {
            return new Payment(identifier);
        }
        throw new IllegalArgumentException("unknown entity: " + entityName);
    }
}
