/*
 * Stand-in for the Facebook SDK 3.x SessionDefaultAudience: not served on Maven Central; the
 * Facebook service is not rebuilt. The audience of posts made through the session.
 */
package com.facebook;

public enum SessionDefaultAudience {
    /**
     * Only FRIENDS is defined; the SDK also has NONE, ONLY_ME and EVERYONE.
     */
    FRIENDS
}
