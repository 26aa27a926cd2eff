/*
 * Walks a region's tree, collecting every rule violation as a text message instead of stopping at
 * the first one. findProblems checks the connections of the region, each building and each floor,
 * and checks every area under the floors. isValid runs the same walk and then logs either every
 * message or only their count.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.Connection.LinePair;
import at.ixdavan.bauinf.model.ips.ConnectedNode;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.RegionNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Checks an IPS model before it is written or used: each area is a closed loop of at least three
 * lines, an area of constant height has a height, an area whose height comes from its lines has
 * exactly two lines with a height, and every connection pair joins lines of two different areas.
 */
public final class ModelValidator {
	private static final Logger LOGGER = Logger.getLogger(ModelValidator.class);

	private ModelValidator() {
	}

	/**
	 * @param verbose log every problem found (otherwise only their number)
	 * @return true if no problem was found
	 */
	public static boolean isValid(RegionNode region, boolean verbose) {
		// The messages are collected in full even when verbose is false, because their count is
		// logged.
		List<String> problems = findProblems(region);
		if (verbose) {
			for (String problem : problems) {
				LOGGER.warn(problem);
			}
		} else if (!problems.isEmpty()) {
			LOGGER.warn(problems.size() + " problems in model " + region.getNodeId());
		}
		return problems.isEmpty();
	}

	/**
	 * @return descriptions of all problems of the model, empty if it is valid
	 */
	public static List<String> findProblems(RegionNode region) {
		List<String> problems = new ArrayList<String>();
		// Connections are checked on the region, building and floor levels only; areas are checked
		// by checkArea, not for connections.
		checkConnections(region, problems);
		for (Building building : region.getChildren()) {
			checkConnections(building, problems);
			for (Floor floor : building.getChildren()) {
				checkConnections(floor, problems);
				for (Area area : floor.getChildren()) {
					checkArea(area, problems);
				}
			}
		}
		return problems;
	}

	private static void checkArea(Area area, List<String> problems) {
		if (area.getChildren().size() < 3) {
			problems.add("area " + area.getNodeId() + " has less than 3 lines");
			// Returns early because the closed-loop and height checks need at least three lines;
			// such an area yields just this one message.
			return;
		}
		if (!area.isWellFormed()) {
			// The loop check does not stop the height checks, so one area can add several
			// messages.
			problems.add("area " + area.getNodeId() + " is not a closed loop:\n"
					+ Area.describeBorder(area.getChildren(), true));
		}
		Area.AreaType type = area.getAreaType();
		// NaN from getConstantHeight() counts as a missing height.
		if (type.hasConstantHeight() && Double.isNaN(area.getConstantHeight())) {
			problems.add("area " + area.getNodeId() + " of type " + type + " has no height");
		}
		if (type.hasLinesWithHeight()) {
			int linesWithHeight = 0;
			for (at.ixdavan.bauinf.model.ips.Line line : area.getChildren()) {
				// A line counts here when getLength() is not NaN; with 1 or 3 such lines the area
				// is reported, with exactly 2 it passes.
				if (!Double.isNaN(line.getLength())) {
					linesWithHeight++;
				}
			}
			if (linesWithHeight != 2) {
				problems.add("area " + area.getNodeId() + " of type " + type + " needs 2 lines with height, has "
						+ linesWithHeight);
			}
		}
	}

	private static void checkConnections(ConnectedNode<?, ?> node, List<String> problems) {
		for (Connection connection : node.getConnections()) {
			for (LinePair pair : connection) {
				// Compares parents by reference, so two lines whose parent is the same Area object
				// are reported.
				if (pair.line1.getParent() == pair.line2.getParent()) {
					problems.add("connection pair " + pair.line1.getNodeId() + " / " + pair.line2.getNodeId()
							+ " joins lines of one area");
				}
			}
		}
	}
}
