/*
 * Gives a per-properties view of a display screen and tears one down with everything stored for
 * it. Screen objects sit in a shared cache keyed by their ScreenProperties: the constructor
 * registers itself, and forProperties, getAll and findActive reuse a cached object or create one.
 * The getters read location, graph, paths, root categories and POIs through the properties. delete
 * first removes elements that lack a category anywhere in the database, then this screen's IPS
 * models, images, actions, paths, POI links, properties, category tree and graph, and ends in one
 * commit or rollback on the shared connection.
 */
package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.maintenance.ScreenElementQuery;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiScreenLocationRelation;
import at.ixdavan.bauinf.db.poi.ScreenElement;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Screen
{
    private static final Logger log = Logger.getLogger(Screen.class);

    private static final Map<ScreenProperties, Screen> instances =
            CadmsDB.createCache();

    private final ScreenProperties properties;

    public Screen(final ScreenProperties properties)
    {
        this.properties = properties;

        // Registering here means a Screen built directly with new also replaces any cached entry
        // for equal properties.
        instances.put(properties, this);
    }

    public static Screen findActive()
    {
        Screen screen = null;

        for (final ScreenProperties p : ScreenProperties.loadAll())
        {
            // Every home screen overwrites the previous pick, so with several the last one in
            // loadAll order wins; with none the result is null.
            screen = p.isHomeScreen() ? Screen.forProperties(p) : screen;
        }

        return screen;
    }

    public static List<Screen> getAll()
    {
        final List<Screen> screens = new ArrayList<Screen>();

        for (final ScreenProperties p : ScreenProperties.loadAll())
        {
            screens.add(Screen.forProperties(p));
        }

        return screens;
    }

    public static Screen forProperties(final ScreenProperties properties)
    {
        final Screen screen = instances.get(properties);

        // A cache miss builds a new Screen, whose constructor stores it, so the next call for the
        // same properties returns that same object.
        return screen == null ? new Screen(properties) : screen;
    }

    public ScreenProperties getProperties()
    {
        return properties;
    }

    public Location getLocation()
    {
        return properties.getLocation();
    }

    public Graph getGraph()
    {
        return Graph.findByLocation(getLocation());
    }

    public List<Path> getPaths()
    {
        return Path.findByLocation(properties.getLocation());
    }

    public PoiCategory getPrimaryCategory()
    {
        return properties.getOoiRootCategory();
    }

    public PoiCategory getSecondaryCategory()
    {
        return properties.getTopologyRootCategory();
    }

    public List<POI> getPois()
    {
        final List<POI> pois = new ArrayList<POI>();

        for (final PoiScreenLocationRelation psl :
                PoiScreenLocationRelation.findByScreen(properties))
        {
            pois.add(psl.getPoi());
        }

        return pois;
    }

    @Override
    public String toString()
    {
        String s = null;

        if (properties != null)
        {
            s = properties.getName();

            if (s != null)
            {
                s = "Screen: " + s;
            }
        }

        return s == null ? super.toString() : s;
    }

    /**
     * Deletes the screen and everything attached to it, then commits only if every step
     * succeeded and rolls back otherwise.
     */
    public boolean delete() throws SQLException
    {
        boolean deleted = false;
        boolean ips, images, actions, paths, pois;
        boolean pcs;
        boolean graph;
        boolean screenProperties;
        final boolean corruptedElements;

        // Runs first and is not limited to this screen.
        corruptedElements = this.deleteCorruptedElements();

        ips = true;
        for (final IpsModel model : IpsModel.findByLocation(
                this.properties.getLocation()))
        {
            // Each delete runs before the AND, so one failure does not skip the remaining models;
            // every loop below follows the same pattern.
            final boolean result = model.delete();

            ips = ips && result;
        }

        images = true;
        for (final DbImage image : DbImage.findByLocation(
                this.properties.getLocation()))
        {
            final boolean result = image.delete();

            images = images && result;
        }

        actions = true;
        for (final ElementAction action :
                ElementAction.getByScreen(this.properties))
        {
            // Screen-change actions go through isValid, which deletes their attached elements and
            // the action itself; all other actions are removed through deleteElement(true).
            final boolean result = action instanceof ScreenChangeAction ?
                    ((ScreenChangeAction)action).isValid() :
                    action.deleteElement(true);

            actions = actions && result;
        }

        paths = true;
        for (final Path path : this.getPaths())
        {
            final boolean result = path.delete();

            paths = paths && result;
        }

        pois = true;
        for (final POI poi :
                POI.findByLocation((Location)null, this.properties))
        {
            // Each POI found for these properties is detached from this screen only, not deleted
            // outright.
            final boolean result = poi.deleteFromScreen(this.properties);

            pois = pois && result;
        }

        // start with the root categories
        final List<PoiCategory> categories = new ArrayList<PoiCategory>();

        categories.add(properties.getOoiRootCategory());
        categories.add(properties.getTopologyRootCategory());

        // The list grows while it is walked, so appended children are visited as well and the
        // whole tree is expanded breadth first: roots A and B give A, B, then A's children, then
        // B's, then grandchildren.
        for (int i = 0; i < categories.size(); i ++)
        {
            final PoiCategory parent = categories.get(i);

            categories.addAll(parent.getChildren());
        }

        // The category list is already collected from the roots, so it no longer needs the
        // properties row removed here.
        screenProperties = this.properties.delete();

        Collections.reverse(categories); // start with the leaf-categories
        pcs = true;
        for (final PoiCategory category : categories)
        {
            final boolean result = category.delete();

            pcs = pcs && result;
        }

        // Looked up through the location still held by the in-memory properties; a missing graph
        // counts as success.
        final Graph g = this.getGraph();

        graph = g != null ? g.delete() : true;

        deleted = corruptedElements && ips && images && actions && paths
                && pois;

        // Any false flag discards every change since the last commit; only when all pass does the
        // commit's own result become the return value.
        if (!deleted || !pcs || !graph || !screenProperties)
        {
            deleted = false;

            CadmsDB.getInstance().rollback();
        }
        else
        {
            deleted = CadmsDB.getInstance().commit();
        }

        return deleted;
    }

    /**
     * Returns true when nothing needed removing or every removal succeeded.
     */
    private boolean deleteCorruptedElements() throws SQLException
    {
        boolean success = true;
        final List<Integer> ids =
                ScreenElementQuery.findElementIdsWithoutCategory(
                        CadmsDB.getInstance());

        if (!ids.isEmpty())
        {
            success = true;

            for (final Integer id : ids)
            {
                final ScreenElement e = ScreenElement.getById(id);
                boolean deleted = false;
                final POI poi = e.getPoi();

                // An element with no POI is deleted directly; otherwise its POI is detached from
                // the element's own screen, which removes the element indirectly.
                if (poi == null)
                {
                    deleted = e.delete();

                    if (deleted)
                    {
                        log.info("deleted corrupted ScreenElement (id=" + id +
                                ")");
                    }
                }
                else
                {
                    deleted = poi.deleteFromScreen(e.getScreenProperties());

                    if (deleted)
                    {
                        log.info("deleted poi (id=" + poi.getId() + ")" +
                                " of corrupted ScreenElement (id=" + id + ")");
                    }
                }

                success = success && deleted;
            }
        }

        return success;
    }
}
