/*
 * Adds only a public no-argument constructor to FieldReferenceSource; subclasses supply the
 * annotated fields.
 */
package com.prinorix.manager.configuration;

/**
 * Base of the configuration entities read from the plist files and from the getconfiguration
 * JSON; each one can resolve references to its own annotated fields.
 */
public abstract class BaseConfigEntity extends FieldReferenceSource {

    public BaseConfigEntity() {}
}
