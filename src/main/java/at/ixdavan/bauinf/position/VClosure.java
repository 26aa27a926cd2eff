/*
 * Declares an empty package-private class with nothing in its body.
 */
package at.ixdavan.bauinf.position;

class VClosure
{
}
