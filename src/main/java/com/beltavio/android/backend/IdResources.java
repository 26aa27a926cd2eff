package com.beltavio.android.backend;

/**
 * Holder for id resources; currently empty.
 */
public final class IdResources {

}
