/*
 * Declares an empty package-private class with no members.
 */
package at.ixdavan.bauinf.utils;

class EClosure {}
