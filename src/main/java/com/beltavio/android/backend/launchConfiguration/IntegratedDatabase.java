/*
 * Adds no fields; ScreenEntry's element union maps integratedDatabase elements to this type.
 */
package com.beltavio.android.backend.launchConfiguration;

public class IntegratedDatabase extends DatabaseEntry {
}
