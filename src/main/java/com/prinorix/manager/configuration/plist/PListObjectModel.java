package com.prinorix.manager.configuration.plist;

/**
 * Marks a class whose instances are populated as nested models from a PList dictionary
 */
public interface PListObjectModel {}
