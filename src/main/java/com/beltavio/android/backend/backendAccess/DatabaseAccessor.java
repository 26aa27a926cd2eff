/*
 * Declares the map-region loading that DatabaseAccess implements.
 */
package com.beltavio.android.backend.backendAccess;

import at.ixdavan.bauinf.model.ips.RegionNode;

/**
 * interface to databaseAccess
 *
 */
public interface DatabaseAccessor
{

	RegionNode loadMap(int mapId);
}
