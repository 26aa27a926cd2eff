/*
 * Package-private enum with two constants, local priority and global priority.
 */
package at.ixdavan.bauinf.db.version;

enum CoordinateSystemPriority
{
    LOCAL_PRIORITY,
    GLOBAL_PRIORITY
}
