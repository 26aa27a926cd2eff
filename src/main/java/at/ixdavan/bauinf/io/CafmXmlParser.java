/*
 * Loads the plan with CafmParser and copies its spaces, areas and shapes by layer into a fresh
 * ParserResult, then derives one height and the floor label.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.cafmBased.Room;

import java.io.File;
import java.io.IOException;

/**
 * Reads a CAFM plan (semantic XML referring to a geometry XML) with {@link CafmParser} into a
 * {@link ParserResult}.
 */
public final class CafmXmlParser {

    private CafmXmlParser() {
    }

    /**
     * @return rooms (point entities), areas by OID (line entities) and the shapes by layer of the
     *         plan; the height is the height of its first room (0 without rooms)
     * @throws IOException if the plan could not be read
     */
    public static ParserResult parse(File file) throws IOException {
        FloorPlanData data = new CafmParser().loadFile(file);
        // A null result, or one not marked as loaded, becomes an IOException, so callers see a
        // single failure type.
        if (data == null || !data.isLoaded()) {
            throw new IOException("could not load CAFM plan " + file);
        }
        ParserResult result = new ParserResult();
        result.getPointEntities().putAll(data.getSpaces());
        result.getLineEntities().putAll(data.getAreas());
        result.getShapesByLayer().putAll(data.getShapesByLayer());
        Double height = null;
        // The first room in the map's iteration order that has a uniform height and a non-null
        // height level sets the plan height. Rooms failing either test are skipped, and if none
        // qualifies the height is 0.
        for (Room room : data.getSpaces().values()) {
            if (room.hasUniformHeight() && room.getHeightLevel() != null) {
                height = room.getHeightLevel();
                break;
            }
        }
        result.setHeight(height == null ? Double.valueOf(0) : height);
        result.setFloorLabel(data.getFloorName());
        return result;
    }
}
