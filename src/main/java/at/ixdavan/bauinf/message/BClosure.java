/*
 * Declares an empty package-private class with no fields or methods.
 */
package at.ixdavan.bauinf.message;

class BClosure {
}
