/*
 * Declares an empty package-private class with no members or behaviour.
 */
package at.ixdavan.bauinf.model.ips;

class ConnectionClosure {
}
