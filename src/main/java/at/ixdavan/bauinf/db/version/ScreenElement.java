/*
 * Plain holder for one screen element row; the ids are final, while the two click actions and
 * ooiCategoryId stay writable so a merge can change them.
 */
package at.ixdavan.bauinf.db.version;

/**
 * A screen_element row as the version 33 schema holds it, read and merged by UpgradeV33ToV34.
 */
class ScreenElement {

    /**
     * screen element ID
     */
    final int id;

    /**
     * category ID (topology or OOI category, depending on the screen's root)
     */
    final int categoryId;

    final int screenId;

    final int poiId;

    /**
     * Boxed, so either click action may be null.
     */
    Integer shortClickAction;

    Integer longClickAction;

    /**
     * OOI category the merged element is filed under; null until a merge sets it
     */
    Integer ooiCategoryId;

    ScreenElement(int id, int categoryId, int screenId, int poiId, Integer shortClickAction, Integer longClickAction) {
        this.id = id;
        this.categoryId = categoryId;
        this.screenId = screenId;
        this.poiId = poiId;
        this.shortClickAction = shortClickAction;
        this.longClickAction = longClickAction;
    }
}
