/*
 * Declares another empty package-private class with no members.
 */
package at.ixdavan.bauinf.comm;

class WClosure {}
