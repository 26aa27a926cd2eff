package at.ixdavan.bauinf.player;

/**
 * An interface that allows for resolving a producer identified by name as an object for later processing by a player.
 */
public interface EntryResolver
{
    /**
     * Shared resolver for when no producer is known; it always returns null, so callers must
     * handle null.
     */
    final static EntryResolver noMatch = new EntryResolver()
    {
        @Override
        public PlayEntry find(final String name)
        {
            return null;
        }
    };

    /**
     * Find a producer for given name and return an entry for play-back.
     *
     * @param name
     *     of producer
     *
     * @return an entry for play-back or {@code null} if neither match can be found
     */
    PlayEntry find(String name);
}
