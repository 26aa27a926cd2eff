/*
 * Declares an empty package-private class with no members or behavior.
 */
package at.ixdavan.bauinf.sensor.lpms;

class DClosure {}
