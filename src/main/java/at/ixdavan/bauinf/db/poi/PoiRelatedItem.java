package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.POI;

/**
 * Instances implementing this interface are related to an instance of the {@link POI} class.
 *
 * @see PoiFile
 *
 */
public interface PoiRelatedItem extends DatabaseItem {
  
  /**
   * Sets the POI that is linked to this INSTANCE.
   * @param poi The POI. Must be equal to the previously set POI, if one was set.
   * @throws PoiRelatedItem.ImmutablePoiException when a different POI was already set.
   */
  public void setPoi(POI poi);
  
  /**
   * Returns the linked POI instance. When the POI was not provided directly, but only its ID, this method will load
   * the related POI instance and assign it to the {@code poi} attribute.
   * @return The linked POI instance, or {@code null}.
   */
  public POI getPoi();

  /**
   * An instance of this class is thrown when setting the related POI to a
   * {@link PoiRelatedItem} instance is not allowed.
   */
  public static final class ImmutablePoiException extends IllegalStateException {
    public ImmutablePoiException() {
      super("Changing the POI to which a PoiRelatedItem instance is linked to is not allowed.");
    }

    /**
     * Passes when nothing is linked yet or when the POI is equal to the linked one. Since getPoi
     * may load from the stored id, this comparison also applies to instances that were loaded but
     * not yet resolved.
     */
    public static final void checkSamePoi(final POI poi, final PoiRelatedItem pri) {
      if (pri.getPoi() != null && !pri.getPoi().equals(poi))
        throw new ImmutablePoiException();
    }
  }

}
