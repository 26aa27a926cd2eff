/*
 * Declares an empty package-private class that has no fields, methods or behavior.
 */
package at.ixdavan.bauinf.db.download;

class BClosure {
}
