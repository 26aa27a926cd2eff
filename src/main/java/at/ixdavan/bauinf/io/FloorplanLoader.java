package at.ixdavan.bauinf.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.Room;
import at.ixdavan.bauinf.model.cafmBased.Transition;
import at.ixdavan.bauinf.model.ips.RegionNode;

/**
 * Utility class that loads one ore more floorplans. Provides access to parser
 * results and a map where floornames are associated with levels.
 */
public class FloorplanLoader {

    /** log4j logger */
    private static final Logger LOG = Logger.getLogger(FloorplanLoader.class);

    /** list of model objects */
    private ArrayList<ParserResult> results;
    /** single merged model objects */
    private ParserResult mergedResult;
    /**
     * mapping from heights to floor labels (maintains natural order of heights)
     */
    private TreeMap<Double, String> levelMap;

    /**
     * Get list of parser results.
     * 
     * @return list of parser results
     */
    public ArrayList<ParserResult> getResults() {
        return results;
    }

    /**
     * Get the parser result merged from all loaded plans.
     * 
     * @return merged parser result
     */
    public ParserResult getMergedResult() {
        return mergedResult;
    }

    /**
     * Get mapping of floor height to floor label.
     * 
     * @return map (Z level=&gt; Floor label)
     */
    public TreeMap<Double, String> getLevelMap() {
        return levelMap;
    }

    /**
     * Load (potentially multiple) plans from region in IPS.
     * 
     * @param region
     */
    public void loadFromIps(RegionNode region) {
        // results is replaced as a whole, and levelMap and mergedResult are rebuilt from it.
        results = new CafmModelBuilder(region).buildResults();
        mergeResults();
    }

    /**
     * Load given CADMS XML file.
     * <p>
     * Relative filenames are resolved to absolute files first.
     * 
     * @param file
     *            file to load
     * @throws IOException
     * 
     * @throws XPathExpressionException
     * @see File#getAbsoluteFile()
     */
    public void load(File file) throws IOException,
            ParserConfigurationException, XPathExpressionException,
            SAXException {
        if (!file.isAbsolute()) {
            file = file.getAbsoluteFile();
        }
        long time = System.currentTimeMillis();
        LOG.info("start loading file...");
        // parseFiles resolves relative paths against the working directory, while plan names
        // listed inside a ".txt" file are resolved against that file's directory.
        results = parseFiles(file);
        // The discard rules are built from the top file, so every plan it lists uses the same
        // rules.
        ParserResult.DiscardedLayerMap discardedLayers = new ParserResult.DiscardedLayerMap(file);
        for (ParserResult result : results) {
            result.discardLayers(discardedLayers);
        }
        mergeResults();
        LOG.info("... loading finished ("
                + (System.currentTimeMillis() - time) + "ms)");
    }

    /**
     * Perform additional steps necessary for processing of the parser output
     * and connecting the parsed parts.
     * <p>
     * Precondition: variables results are set and non-<code>null</code>.
     */
    private void mergeResults() {
        for (ParserResult result : results) {
            // Transforms are applied before heights are compared, so plans are merged by height
            // after the transform.
            result.applyTransform();
        }
        mergeDuplicateLevels(results);

        // join multiple files (= levels)
        mergedResult = new ParserResult();
        levelMap = new TreeMap<Double, String>();

        for (ParserResult result : results) {
            // The first result sets the height; a later result with a flagged surface overrides
            // it, and the last such one wins.
            if (mergedResult.getHeight() == null || result.hasFlaggedSurface()) {
                mergedResult.setHeight(result.getHeight());
            }
            result.updateLabels();
            // After merging duplicate levels each height occurs once, so no label is replaced
            // here.
            levelMap.put(result.getHeight(), result.getFloorLabel());
            mergedResult.mergeEntities(result);
        }

        // Done after all plans are merged, so transitions between floors can find areas that came
        // from other files.
        connectTransitions(mergedResult);

        if (LOG.isDebugEnabled()) {
            logDebugInfo(mergedResult);
        }

    }

    /**
     * Parse one or several plan xml description files. To distinguish between
     * exports of single and several plans the filename has to end with ".txt"
     * if multiple files are to be parsed.
     * 
     * @throws ParserConfigurationException
     * @throws XPathExpressionException
     * @throws IOException
     * 
     * @return result of parser
     */
    private static ArrayList<ParserResult> parseFiles(File file)
            throws IOException, ParserConfigurationException,
            XPathExpressionException, SAXException {

        if (!file.isAbsolute()) {
            file = file.getAbsoluteFile();
        }

        ArrayList<ParserResult> results = new ArrayList<ParserResult>();
        if (file.getName().endsWith(".txt")) {
            // disjunct plans
            FileReader fileReader = new FileReader(file);
            BufferedReader br = new BufferedReader(fileReader);
            String line = br.readLine();
            // Each following line is a plan file name taken relative to the ".txt" file's
            // directory. Empty lines are not skipped.
            if (line != null && line.startsWith(CadmsFileFilter.MULTI_PLAN_HEADER)) {
                while ((line = br.readLine()) != null) {
                    results.add(CafmXmlParser.parse(new File(
                            file.getParent(), line)));
                }
            }
            else {
                LOG.error(file.getName() + " is not a correct multi floor description file");
            }
            // The reader is not closed if parse throws.
            br.close();
        }
        else {
            // single plan
            results.add(CafmXmlParser.parse(file));
        }
        return results;
    }

    /**
     * Join plans with same height into one ParserResult each.
     * <p>
     * The first ParserResult in this collection available on the specific
     * height is kept, all others are removed.
     * 
     * @param results
     */
    private static void mergeDuplicateLevels(ArrayList<ParserResult> results) {
        for (int r1 = 0; r1 < results.size(); r1++) {
            ParserResult result1 = results.get(r1);
            // Runs backwards so removing r2 does not shift the indices still to be visited; r1
            // stays valid because only entries different from r1 are removed.
            for (int r2 = results.size() - 1; r2 >= 0; r2--) {
                ParserResult result2 = results.get(r2);
                // getHeight() must be non-null for every result, or this throws.
                if (r1 != r2 && result2.getHeight().equals(result1.getHeight())) {
                    result1.mergeFrom(result2);
                    results.remove(r2);
                }
            }
        }
    }

    /**
     * Connect transitions with enclosing rooms.
     * 
     * @param result
     *            parser result
     */
    @SuppressWarnings("boxing")
    private static void connectTransitions(ParserResult result) {
        // loop through transitionMap and add connecting rooms to room map for
        // computing later
        TreeMap<Integer, Room> roomMap = result.getPointEntities();

        TreeMap<Integer, XmlArea> areas = result.getLineEntities();

        for (Transition transition : result.getSurfaceEntities().values()) {
            LOG.debug("Übergang: " + transition.getName2());

            // A transition joining an area with itself is only logged and is still connected
            // below. The log line shows a null ID if that area is not loaded.
            if (transition.getWidth() == transition.getDepth()) {
                String logmessage = "transition id=" + transition.getId()
                        + " connects an area with itself!";
                logmessage += "area OID=" + transition.getWidth() + " ID="
                        + (areas.get(transition.getWidth()) != null
                                ? areas.get(transition.getWidth()).getId() : null);
                LOG.warn(logmessage);
            }

            XmlArea lowerArea = areas.get(transition.getWidth());
            if (lowerArea != null) {
                // two areas to be connected, get lower and upper level
                transition.setLowerLevel(lowerArea.getDepth());
                // add connecting transition to areas
                lowerArea.addTransitionId(transition.getId());
            }
            else {
                LOG.debug("file(s) loaded contain references to not yet loaded files");
            }

            if (transition.getOpen() == false) {
                XmlArea upperArea = areas.get(transition
                        .getDepth());
                if (upperArea != null) {
                    transition.setUpperLevel(upperArea.getDepth());
                    // add connecting transition to areas
                    upperArea.addTransitionId(transition.getId());
                }
                else {
                    LOG.debug("file(s) loaded contain references to not yet loaded files");
                }
            }
            else {
                // An open transition leads out of the model; -1 marks an upper side that has no
                // room.
                transition.setUpperLevel(-1);
            }
            // put open transitions so rooms know they have an access
            // outside the model
            try {
                // A missing lower room throws and is caught below, and no adjacency is recorded
                // for either side.
                roomMap.get(transition.getLowerLevel())
                        .addAdjacentRoom(transition.getUpperLevel(),
                                transition.getId());
                // The upper room is optional; for open transitions (-1) it is normally absent, so
                // only the lower room records the link.
                if (roomMap.get(transition.getUpperLevel()) != null) {
                    roomMap.get(transition.getUpperLevel()).addAdjacentRoom(
                            transition.getLowerLevel(), transition.getId());
                }
            }
            catch (NullPointerException npe) {
                // (Closed) area(s) might not yet be placed in the map
                String logmessage = "transition id=" + transition.getId()
                        + " cannot be connected to its rooms";
                logmessage += " (" + transition.getLowerLevel() + ", "
                        + transition.getUpperLevel() + "). ";
                logmessage += "Not within loaded plan(s)?";
                LOG.warn(logmessage);
            }
        }
    }

    /**
     * Log details of given parser results at debug level.
     * 
     * @param result
     *            ParserResult
     */
    static void logDebugInfo(ParserResult result) {
        // Area Map-Inhalt ausgeben
        TreeMap<Integer, XmlArea> areas = result.getLineEntities();
        LOG.debug("Map-Size von areas: " + areas.size());
        LOG.debug("floor level: " + result.getHeight());
        for (Integer iterator : areas.keySet()) {
            XmlArea a = areas.get(iterator);
            LOG.debug(a.toString() + "\t" + a.describeTransitionIds());
        }
        // Transition Map-Inhalt ausgeben
        TreeMap<Integer, Transition> transitions = result.getSurfaceEntities();

        LOG.debug("Map-Size von transitions: " + transitions.size());
        for (Integer iterator : transitions.keySet()) {
            Transition t = transitions.get(iterator);
            LOG.debug(t.toString());
        }

        // Room Map-Inhalt ausgeben
        TreeMap<Integer, Room> rooms = result.getPointEntities();
        LOG.debug("Map-Size von rooms: " + rooms.size());

        for (Integer iterator : rooms.keySet()) {
            Room t = rooms.get(iterator);
            LOG.debug(t.toString());
        }
    }
}
