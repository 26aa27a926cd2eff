/*
 * Declares an empty public class with no fields or methods.
 */
package at.ixdavan.bauinf.db;

public class EmptyPlaceholder {
}
