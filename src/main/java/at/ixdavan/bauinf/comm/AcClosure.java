/*
 * Declares an empty package-private class that has no members and no behavior.
 */
package at.ixdavan.bauinf.comm;

class AcClosure
{
}
