/*
 * An element action of type SCREEN_CHANGE naming a target screen, an optional view mode stored as
 * a number in the parameter text, and a category that must belong to the target screen's OOI tree
 * before saving. isValid is not a pure check: for a stored action it deletes the attached screen
 * elements' POI links and categories and then the action, reporting whether every step succeeded.
 */
package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.screen.ScreenProperties.ViewMode;

import org.apache.log4j.Logger;

public class ScreenChangeAction extends ElementAction
{
    private static final Logger log =
            Logger.getLogger(ScreenChangeAction.class);

    public ScreenChangeAction(final ScreenProperties properties)
    {
        this.setScreen2(properties);
    }

    @SuppressWarnings("unused")
    protected ScreenChangeAction()
    {
    }

    @Override
    public Type getType()
    {
        return Type.SCREEN_CHANGE;
    }

    public ScreenProperties getScreen2()
    {
        return super.getScreen();
    }

    public void setScreen2(final ScreenProperties screen)
    {
        assert screen != null;

        super.setScreen(screen);
    }

    public void setViewMode(final ViewMode viewMode)
    {
        if (viewMode == null)
        {
            super.setParameters("");
        }
        else
        {
            // The mask is stored as decimal text, so a mask of 5 is saved as "5"; null is stored
            // as an empty string, which getViewMode reads back as null.
            super.setParameters(ViewMode.toBitMask(viewMode) + "");
        }
    }

    public ViewMode getViewMode()
    {
        final String params = super.getParameters();
        ViewMode vm = null;

        // Null or empty parameters, non-numeric text and masks rejected by fromBitMask all yield
        // null, the last two also logging an error.
        if (params != null && params.length() > 0)
        {
            try
            {
                vm = ViewMode.fromBitMask(Integer.parseInt(params));
            }
            catch (final NumberFormatException e)
            {
                log.error("Unparsable parameter in ScreenChangeAction", e);
            }
            catch (final IllegalArgumentException e)
            {
                log.error("Wrong parameter in ScreenChangeCation", e);
            }
        }

        return vm;
    }

    public PoiCategory getCategory2()
    {
        final PoiCategory category = super.getCategory();

        // Falls back to the screen's default selected OOI category when none is set, so save
        // checks the default too.
        return category == null ?
                this.getScreen2().getDefaultSelectedOoiCategory() : category;
    }

    public void setCategory2(final PoiCategory category)
    {
        super.setCategory(category);
    }

    @Override
    public boolean save()
    {
        // Throws before anything is saved when the category, or the screen's default one, has a
        // different root from the screen's OOI root.
        checkCategoryOnScreen(this.getCategory2(), this.getScreen2(), true);

        return super.save();
    }

    public static boolean checkCategoryOnScreen(
            final PoiCategory category, final ScreenProperties screen,
            final boolean throwException)
    {
        // Starts true, so a null screen, a null category or a screen without an OOI root all count
        // as on screen; only a root mismatch gives false.
        boolean onScreen = true;

        if (screen != null && category != null)
        {
            final PoiCategory root = screen.getOoiRootCategory();

            if (root != null)
            {
                onScreen = root.equals(category.getRoot());
            }
        }

        if (throwException && !onScreen)
        {
            throw new IllegalArgumentException("PoiCategory instance must " +
                    "be on the given screen (category=" + category +
                    ", screen" + screen);
        }

        return onScreen;
    }

    public boolean isValid()
    {
        // An unsaved action has nothing stored, so it returns true without deleting anything.
        final boolean isBrandNew = super.getId() == null;
        boolean valid = isBrandNew;

        if (!isBrandNew)
        {
            valid = true;
            for (final ScreenElement e : ScreenElement.findByActions(this,
                                                                     this,
                                                                     false))
            {
                final boolean deletedPoi = e.getPoi() == null ||
                        e.getPoi().deleteFromScreen(e.getScreenProperties());
                // Runs for every element even when the POI step failed, because both results are
                // computed before being combined.
                final boolean deletedCategory = e.getCategory().delete();

                valid = valid && deletedPoi && deletedCategory;
            }

            // The action itself is deleted last, after its elements, and even when an element step
            // failed.
            final boolean deletedAction = super.deleteElement(true);

            valid = valid && deletedAction;
        }

        return valid;
    }
}
