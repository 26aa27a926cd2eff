/*
 * Declares an empty final class with no fields, no methods and nothing to initialise.
 */
package com.beltavio.android.resources;

public final class ResourceStub {
}
