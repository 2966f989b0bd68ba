/*
 * Concrete, final form of AbstractText, adding no members of its own.
 */
package com.prinorix.manager.configuration;

public final class Text extends AbstractText { }
