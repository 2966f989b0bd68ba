/*
 * The concrete settings type returned by DebugSettings.get(), keeping every default.
 */
package com.prinorix.settings;

final class DebugSettingsImpl extends DefaultDebugSettingsImpl {
}
