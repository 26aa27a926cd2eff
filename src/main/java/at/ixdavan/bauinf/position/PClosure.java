/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package at.ixdavan.bauinf.position;

class PClosure
{
}
