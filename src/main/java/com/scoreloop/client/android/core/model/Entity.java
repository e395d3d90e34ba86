/*
 * Base class with a fixed identifier that PaymentController puts into paths such as
 * /payments/<id>.
 */
package com.scoreloop.client.android.core.model;

/**
 * An object that the Scoreloop server knows by its identifier.
 */
public abstract class Entity {
    private final String _identifier;

    protected Entity(final String identifier) {
        _identifier = identifier;
    }

    public String getIdentifier() {
        return _identifier;
    }
}
