package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.i14y.Line;
import at.ixdavan.bauinf.i14y.LineSegments;
import at.ixdavan.bauinf.io.FloorplanLoader;
import at.ixdavan.bauinf.io.ParserResult;
import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.BuildingModel;
import at.ixdavan.bauinf.model.cafmBased.Room;
import at.ixdavan.bauinf.model.cafmBased.Transition;
import at.ixdavan.bauinf.model.cafmBased.XmlEntity;
import at.ixdavan.bauinf.model.cafmBased.XmlLine;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.position.AbstractPositionSource;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.GeometryUtils;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Main class which takes rough positions and ensures plausibility.
 */
public class PlausibilityManager extends AbstractPositionSource {

    public PlausibilityManager(RegionNode region) {
        FloorplanLoader fpl = new FloorplanLoader();
        fpl.loadFromIps(region);
        ParserResult data = fpl.getMergedResult();
        this.floorModel = new BuildingModel();
        this.floorModel.reset(data);
    }

    /**
     * Accepts a new incoming (non-corrected) position.
     */
    public void processPosition(RawPosition sensorPosition) {
        int previousRoom = currentRoom;

        // Take the rough position and move it onto the global
        // coordinate system (performing rotation if necessary).
        // If we are automatically estimating the global rotation
        // at the moment, we do nothing else here.
        //
        CorrectedPosition sensorPositionRotated = applyGlobalRotation(sensorPosition);
        // Correction only runs once the initial angle estimation has finished, the feature is
        // enabled and the raw position is valid. Every other case falls through to the branch that
        // publishes the position unchanged.
        if (!initialAngleEstimation && PlausibilityManager.doPlausibilityCheck && sensorPosition.isPlausibilityTestAllowed()) {
            logger.debug("after global transformation: " + "p.x: " + sensorPosition.x + "   p.y: " + sensorPosition.y + "   p.z: " + sensorPosition.z);
            
            currentZ = sensorPosition.z;
            updateHeightHistory(sensorPosition);

            CorrectedPosition newCorrectedPosition = correctRoomTransition(sensorPositionRotated, lastPosition);
            updateCurrentArea(newCorrectedPosition);
            logger.debug("current area: " + currentArea);
            setHeight(newCorrectedPosition);

            logRoomState(newCorrectedPosition);

            // If the position was corrected, reset to the corrected position so that
            // the following positions are translated by the necessary offset.
            if (newCorrectedPosition.equals(sensorPositionRotated)) {
                publish(newCorrectedPosition);
            } else {
                // Must be set before resetPosition, which reads it to compute the translation
                // delta.
                this.previousPosition = sensorPositionRotated;
                resetPosition(null, newCorrectedPosition.x, newCorrectedPosition.y, newCorrectedPosition.z);
            }

            lastPosition = newCorrectedPosition;
            if (ApplicationState.getSensorDevice() != null) {
                ApplicationState.getSensorDevice().sendPosition(isNearWall(lastPosition));
            }

            if (previousRoom != currentRoom) {
                Room oldRoom = getRooms().get(previousRoom);
                Room newRoom = getRooms().get(currentRoom);
                throw new RuntimeException("fixme");
            }
        } else {
            CorrectedPosition pos = sensorPositionRotated;
            
            // check whether we have got a position and search for a global correction angle if desired.
            if (initialAngleEstimation && tryGlobalAngleCorrection(sensorPositionRotated)) {
                initialAngleEstimation = false;
                pos = rotatePosition(anchorPosition.toVector2D(), globalAngle, sensorPositionRotated);
                applyTranslation(sensorPositionRotated, pos);
            }

            lastPosition = pos;
            if (ApplicationState.getSensorDevice() != null) {
                ApplicationState.getSensorDevice().sendPosition(isNearWall(lastPosition));
            }

            publish(pos);
            logger.debug("!DO_PLAUSIBILITY_CHECK");
        }
    }

    /**
     * Search for an initial global correction angle.
     *
     * @return true, when we could find a correction, false otherwise.
     */
    private boolean tryGlobalAngleCorrection(CorrectedPosition sensorPositionRotated) {
        boolean foundAngle = false;
        // The anchor is taken while the estimation is running or after a position reset. The angle is then computed
        // once the device has moved farther than initialAngleTestDistance from the anchor, which
        // is 3.0 by default.
        if (positionReset || initialAngleEstimation) {
            if (anchorPosition == null) {
                // Set this position as the anchor position.
                // this used to compute the angle correction in the next step.
                anchorPosition = new CorrectedPosition(sensorPositionRotated);
            } else {
                if (anchorPosition.distanceTo(sensorPositionRotated) > initialAngleTestDistance && initialAngleEstimation) {
                    // This is the midpoint between the anchor and the current position, used to
                    // pick the room and wall the walk most likely followed. For example, an anchor
                    // at (0, 0) and a current position at (4, 2) give (2, 1).
                    Vector3D testPositionAverage = sensorPositionRotated.minus(anchorPosition).scale(0.5).add(anchorPosition);

                    Room currentlyInRoom = floorModel.getNearestRoom(testPositionAverage);

                    Line wallLine = currentlyInRoom.getLineAt(testPositionAverage.x, testPositionAverage.y);

                    // Orders the two points by comparing their projections onto the wall normal
                    // components. Swapping anchor and target would flip the sign of the measured
                    // angle.
                    boolean firstMatches = anchorPosition.projectOnto(wallLine.getNormalY()) + sensorPositionRotated.projectOnto(wallLine.getNormalX())
                            < anchorPosition.projectOnto(wallLine.getNormalX()) + sensorPositionRotated.projectOnto(wallLine.getNormalY());

                    Vector2D anchor = firstMatches ? anchorPosition.toVector2D() : sensorPositionRotated.toVector2D();
                    Vector2D target = firstMatches ? sensorPositionRotated.toVector2D() : anchorPosition.toVector2D();
                    globalAngle = GeometryUtils.angleBetweenPoints(wallLine, anchor, target);

                    // The angle is negated so that applying it rotates the measured track back
                    // onto the wall direction.
                    globalAngle = -GeometryUtils.normalizeAngle(globalAngle);
                    foundAngle = true;
                    logger.info("globale correction angle: " + globalAngle);
                }
            }
        }
        return foundAngle;
    }

    /**
     * Send log messages with current area information.
     *
     * @param newCorrectedPosition The current position.
     */
    private void logRoomState(CorrectedPosition newCorrectedPosition) {
        // Ids 0 (undefined) and -1 (outside) have no room entry, so they are not logged.
        if (logger.isDebugEnabled() && currentRoom != -1 && currentRoom != 0) {
            Room room = getRooms().get(currentRoom);
            XmlArea area = null;
            if (room != null) {
                area = room.getAreas().get(currentArea);
            }
            String st12 = "z-coordinate: " + newCorrectedPosition.z + ", current area (changed: " + areaChanged + "): ";
            st12 += (area != null ? area.toString() : "null");
            logger.debug(st12 + " in room: " + (room != null ? room.getName2() : "null"));
        }
    }

    /**
     * Update the height array.
     *
     * @param sensorPosition The raw input position.
     */
    private void updateHeightHistory(RawPosition sensorPosition) {
        // On the first call every slot gets the same z, so the height sum in applyStairCorrection
        // starts at 0. This prevents a start value of 0 from looking like a climb.
        if (!heightHistoryFilled) {
            // Fill all previous height values with the measured z in the first step.
            for (int i = 0; i < heightHistory.length; i++) {
                heightHistory[i] = sensorPosition.z;
            }
        } else {
            // Shift all elements down by one position.
            for (int i = heightHistory.length - 1; i > 0; i--) {
                heightHistory[i] = heightHistory[i - 1];
            }
            // Store the current value at the front.
            heightHistory[0] = sensorPosition.z;
        }
        heightHistoryFilled = true;
    }

    /**
     * Decide whether we're in the vicinity of a wall (= about to perform a wall correction) or area transition.
     *
     * @param pos The current position.
     * @return true if a transition area is within the stair radius of the last position.
     */
    private boolean isNearWall(CorrectedPosition pos) {
        // Find current room.
        XmlEntity detectedRoom = detectEntity(pos.x, pos.y, pos.z);
        if (detectedRoom != null) {
            // Fill a list of possible transition areas.
            List<XmlArea> nearAreaList = new ArrayList<XmlArea>();
            if (detectedRoom instanceof Room) {
                Room room = (Room) detectedRoom;
                // Collects the transition areas of the room. When standing on a transition, it
                // collects those of the rooms at both of its ends.
                nearAreaList.addAll(room.computeTransforms(floorModel));
                nearAreaList.addAll(room.getTransformsForLevel(1));
            } else {
                XmlEntity entity;
                XmlEntity transition = detectedRoom;
                entity = getRooms().get(((Transition) transition).getLowerLevel());
                if (entity != null) {
                    Room lowerRoom = (Room) entity;
                    nearAreaList.addAll(lowerRoom.computeTransforms(floorModel));
                    nearAreaList.addAll(lowerRoom.getTransformsForLevel(1));
                }
                Room upperRoom = getRooms().get(((Transition) transition).getUpperLevel());
                if (upperRoom != null) {
                    nearAreaList.addAll(upperRoom.computeTransforms(floorModel));
                    nearAreaList.addAll(upperRoom.getTransformsForLevel(1));
                }
            }
            for (XmlArea nearArea : nearAreaList) {
                // Measures from lastPosition. Both callers pass lastPosition as pos, so the two
                // are the same point.
                if (nearArea.distanceTo(lastPosition) <= stairRadius) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Allows height correction with stairs or elevators.
     *
     * @param actualCorrectedPosition The current position.
     * @param correctedHeightChange   The supposed absolute height change.
     * @return The reachable stair with the least distance.
     */
    private XmlArea findReachableStair(CorrectedPosition actualCorrectedPosition, double correctedHeightChange) {
        XmlArea closestReachableStair = null;

        // Make sure we are either at the entry of a transition or a room.
        XmlEntity detectedRoom = detectEntity(actualCorrectedPosition.x, actualCorrectedPosition.y, actualCorrectedPosition.z);
        if (detectedRoom == null && (currentRoom == 0 || currentRoom == -1)) {
            return null;
        }

        XmlEntity room;
        Room currentRoomR = getRooms().get(currentRoom);
        if (currentRoomR instanceof Room) {
            room = currentRoomR;
            logger.debug("room is instance of XmlRoom: " + room.getClass());
        } else {
            currentRoomR = getRooms().get(currentRoom);
            room = currentRoomR;
            logger.debug("room is not instance of XmlRoom. No current room for stair correction.");
            return null;
        }

        List<XmlArea> reachableStairs = new ArrayList<XmlArea>();

        Room adjacentRoom;
        for (Integer adjRoomId : ((Room) room).getAdjacency().keySet()) {
            adjacentRoom = getRooms().get(adjRoomId);
            if (adjacentRoom != null) {
                reachableStairs.addAll(adjacentRoom.computeTransforms(floorModel));
                reachableStairs.addAll(adjacentRoom.getTransformsForLevel(1));
            }
        }
        reachableStairs.addAll(room.getTransformsForLevel(1));

        if (logger.isDebugEnabled()) {
            logger.debug("reachable stairs: ");
            for (XmlArea stair : reachableStairs) {
                logger.debug(stair.getName2());
            }
        }

        double smallestDistance = Double.MAX_VALUE;
        XmlArea clst = null;

        List<TimestampedPosition> recentPositions = LocationHelper.getRecentPositions();
        // Requires at least two recent positions, because index 1 is read.
        double heightChangeInd = recentPositions.get(0).z - recentPositions.get(1).z;

        logger.debug("most recent position.z: " + recentPositions.get(0).z + " second recent position.z: " + recentPositions.get(1).z);

        logger.debug("heightChangeInd: " + heightChangeInd + "\t\tsum: " + correctedHeightChange);

        for (XmlArea reachableStair : reachableStairs) {
            double[] range = reachableStair.getRange(floorModel);
            // The target height may lie up to 0.25 (0.5 * 0.5) outside the stair's height range.
            // For example, a range of [3.0, 6.0] accepts a target z strictly between 2.75 and
            // 6.25.
            boolean fitIntoHeight = actualCorrectedPosition.z + correctedHeightChange > range[0] - 0.5 * 0.5
                    && actualCorrectedPosition.z + correctedHeightChange < range[1] + 0.5 * 0.5;
            if (reachableStair.distanceTo(actualCorrectedPosition) < smallestDistance) {
                // The stair the device is already on is returned immediately, but only when the
                // last two recent positions and the summed change agree in sign, meaning the same
                // direction of travel.
                if (reachableStair.getId() == currentArea) {
                    logger.debug("heightChangeInd: " + heightChangeInd + "\t\tsum: " + correctedHeightChange);
                    if (heightChangeInd > 0.0 && correctedHeightChange > 0.0 || heightChangeInd < 0.0 && correctedHeightChange < 0.0) {
                        return reachableStair;
                    }
                } else {
                    // Other stairs compete on distance only if the target height fits their range.
                    if (fitIntoHeight) {
                        smallestDistance = reachableStair.distanceTo(actualCorrectedPosition);
                        clst = reachableStair;
                    }
                }
            }
        }

        if (clst != null) {
            logger.debug("closest stair: " + clst.getName2() + "   distance to pos: " + clst.distanceTo(actualCorrectedPosition));
            // hardcoded stair correction radius
            if (clst.distanceTo(actualCorrectedPosition) > 7.0) {
                clst = null;
            }
        }

        closestReachableStair = clst;
        return closestReachableStair;
    }

    /**
     * Apply the global mapper-to-world rotation.
     *
     * @param sensorPosition The interim position.
     * @return A position with the global rotation (if required) applied.
     */
    private CorrectedPosition applyGlobalRotation(RawPosition sensorPosition) {
        CorrectedPosition rotatedSensorPosition = new CorrectedPosition(sensorPosition);

        // The translation is added before any rotation, so the rotation pivots around positions
        // that are already shifted into world coordinates.
        if (translation != null) {
            rotatedSensorPosition.add(translation);
            logger.trace("translated by " + translation + ": " + rotatedSensorPosition);
        }

        CorrectedPosition toBeTransformed = rotatedSensorPosition;

        TimestampedPosition currentPosition = LocationHelper.getCurrentPosition();
        // Rotation is skipped while the angle is still being estimated, when no current position
        // exists to pivot around, or when the angle is exactly zero.
        if (currentPosition == null || globalAngle == 0.0 || initialAngleEstimation) {
            rotatedSensorPosition = toBeTransformed;
        } else {
            // project the position onto the global coordinate system now.
            rotatedSensorPosition = rotatePosition(currentPosition.toVector2D(), globalAngle, toBeTransformed);
            applyTranslation(toBeTransformed, rotatedSensorPosition);
        }

        logger.trace("transformed: " + rotatedSensorPosition);
        return rotatedSensorPosition;
    }

    /**
     * Rotate a position around another position by a certain amount of degrees (sign decides rotation direction).
     *
     * @param pivotPosition  The position around which is rotated.
     * @param degree         The amount of change in degree (positive or negative).
     * @param previousResult The rotation input position.
     * @return The modified position.
     */
    private static CorrectedPosition rotatePosition(Vector2D pivotPosition, double degree, CorrectedPosition previousResult) {
        Vector2D p = previousResult.toVector2D();

        Matrix3x3.rotation(GeometryUtils.toRadians(degree), pivotPosition.x, pivotPosition.y).transformPoint(p);
        CorrectedPosition newPosition = new CorrectedPosition(previousResult);
        newPosition.setXY(p.x, p.y);

        logger.trace("rotated position: " + newPosition);
        return newPosition;
    }

    private double averageAngleCorrection() {
        double correction = 0, maxAngle = Double.MIN_VALUE, minAngle = Double.MAX_VALUE;
        int n = 0;
        for (int i = 0; i < angleHistoryLength; i++) {
            if (angleHistory[i] != 0) {
                if (angleHistory[i] > maxAngle) {
                    maxAngle = angleHistory[i];
                }
                if (angleHistory[i] < minAngle) {
                    minAngle = angleHistory[i];
                }
                n++;
            }

            correction += angleHistory[i];
        }

        // only correct when there are 3 wall rotations in angleHistory
        // and make sure the rotation isn't too big
        if (n == 3 && (maxAngle - minAngle) <= 10 && maxAngle < 25) {
            correction /= n;

            logger.debug("3 wall rotations occurred." + " minAngle: " + minAngle + " maxAngle: " + maxAngle + " mean angle: " + correction
                    + " array intAngles resetted");

            for (int i = 0; i < angleHistory.length; i++) {
                angleHistory[i] = 0;
            }
            anglesReset = true;
            globalAngle = -correction;
        } else {
            return 0;
        }

        return correction;
    }

    private final Map<Integer, Room> getRooms() {
        return floorModel.getRooms();
    }

    private final Map<Integer, Transition> getTransitions() {
        return floorModel.getTransitions();
    }

    private final Room findRoomAt(Vector3D point) {
        return floorModel.getRoomAt(point, 1.0);
    }

    private final Room findRoomAt3d(double x, double y, double z) {
        return floorModel.getRoomByPosition(x, y, z, 1.0);
    }

    private XmlEntity detectEntity(double x, double y, double z) {
        XmlEntity entity;
        logger.debug("detectInside!");
        // Rooms are checked first. Transitions are searched only when no room matches, and the
        // first matching transition wins.
        XmlEntity room = findRoomAt3d(x, y, z);
        if (room == null) {
            for (Transition transition : getTransitions().values()) {
                entity = transition;
                if (transition.containsPoint(x, y)) {
                    double height = transition.getHeightLevelAt(floorModel, x, y);
                    // A transition counts only if z lies within 1.0 of its height at (x, y). For
                    // example, a height of 4.0 accepts z from 3.0 to 5.0.
                    if (z >= height - 1.0 && z <= height + 1.0) {
                        room = entity;
                        logger.debug("found transition: " + transition.getName2());
                        break;
                    }
                }
            }
        }
        return room;
    }

    /**
     * Find the room containing the point with a 2D containment test, ignoring the height.
     */
    private Room findRoom2d(double x, double y) {
        Room room = null;

        for (Room candidate : getRooms().values()) {
            if (candidate.containsPoint(x, y)) {
                room = candidate;
                break;
            }
        }

        return room;
    }

    /**
     * Method calculates the intersection of the movement and relevant transition and then corrects the position.
     *
     * @return The corrected position.
     */
    private CorrectedPosition correctRoomTransition(CorrectedPosition newPosition, CorrectedPosition previousPosition) {
        CorrectedPosition roomCorrectedPosition = new CorrectedPosition(newPosition);
        CorrectedPosition wallCorrectedPosition = null;

        // First try 2.5D room detection.
        XmlEntity detectedRoom = detectEntity(roomCorrectedPosition.x, roomCorrectedPosition.y, roomCorrectedPosition.z);
        if (detectedRoom != null) {
            // Room detection by sensor position was successful.
            if (currentRoom == 0) { // Initial position.
                currentRoom = detectedRoom.getId();
            } else if (detectedRoom.getId() != currentRoom) {
                // Check whether there is actually a transition between the rooms.
                if (detectedRoom.hasLevel(currentRoom)
                        // Check whether the movement crosses a transition line.
                        && checkTransitionLine(detectedRoom, roomCorrectedPosition, previousPosition) == true) {
                    // Valid transition found.
                    logger.debug("room transition happened.");
                    currentRoom = detectEntity(roomCorrectedPosition.x, roomCorrectedPosition.y, roomCorrectedPosition.z).getId();
                    logger.debug("current room: " + currentRoom);
                } else {
                    // When coming from outside, the position is snapped to the nearest point
                    // outside all rooms instead of being moved into the current room.
                    if (currentRoom == -1) {
                        logger.debug("correction outside");
                        snapToWall(roomCorrectedPosition, previousPosition);
                    } else {
                        // 2. Do wall correction.
                        wallCorrection(roomCorrectedPosition, previousPosition);
                    }
                }
            }


            // Runs after the room or wall step and before the stair step, so that only
            // wall-correction offsets are summed.
            accumulateWallCorrection(newPosition, roomCorrectedPosition);

            // 3. Adjust the position to stairs if needed.
            wallCorrectedPosition = applyStairCorrection(roomCorrectedPosition);
        } else { // Room detection by sensor position failed.
            // Detect room transition from inside to outside.
            if (currentRoom != 0 && currentRoom != -1) {
                // Check whether there is actually a transition between the rooms.
                Room outsideRoom = new Room();
                outsideRoom.setId(-1);
                // Leaving to the outside requires the current room to list level -1 and a
                // transition crossing toward it.
                if (getRooms().get(currentRoom).hasLevel(-1)
                        && checkTransitionLine(outsideRoom, roomCorrectedPosition, previousPosition) == true) {
                    currentRoom = -1;
                } else {
                    // 2. Do wall correction.
                    wallCorrection(roomCorrectedPosition, previousPosition);
                }
            } else {
                // coming from the outside
                currentRoom = -1;
            }

            accumulateWallCorrection(newPosition, roomCorrectedPosition);

            // 3. Adjust the position to stairs if needed.
            wallCorrectedPosition = applyStairCorrection(roomCorrectedPosition);
        }

        return wallCorrectedPosition;
    }

    private Boolean checkTransitionLine(XmlEntity tempRoom, CorrectedPosition newPosition,
            CorrectedPosition lastPositionWithinRoomBounds) {
        CorrectedPosition newPos = newPosition;
        CorrectedPosition lastPositionWithinRoomBounds1 = lastPositionWithinRoomBounds;
        Boolean returnBoolean = false;

        // get current room
        Room room = getRooms().get(Integer.valueOf(currentRoom));
        // get levels of temporal room
        Set<Integer> accessibleTransitions = tempRoom.getId() != -1 ? tempRoom.getLevels() : room.getLevels();
        // get id of current room or -1 if current room = 0
        int currentRoomId = -1;
        if (currentRoom != -1) {
            room = getRooms().get(Integer.valueOf(currentRoom));
            currentRoomId = room.getId();
        }
        // use the outside id if the temporal room is outside
        if (tempRoom.getId() == -1) {
            currentRoomId = -1;
        }

        double tempDistMin = Double.MAX_VALUE, absMinDist = Double.MAX_VALUE;
        int closestTransitionId = -1;
        Transition closestTransition, tempTransition;

        // Find the closest (thus, most likely) transition.
        for (int i : accessibleTransitions) {
            tempTransition = getTransitions().get(i);
            // check whether currentRoom and tempRoom have same height level
            if (tempTransition.getLowerLevel() == currentRoomId || tempTransition.getUpperLevel() == currentRoomId) {
                if (tempTransition.intersectWithSegment(lastPositionWithinRoomBounds1.x, lastPositionWithinRoomBounds1.y, newPos.x, newPos.y) != null) {
                    returnBoolean = true;
                    logger.trace("linetest passed");
                }

                tempDistMin = tempTransition.distanceTo(newPosition);

                if (tempDistMin < absMinDist) {
                    absMinDist = tempDistMin;
                    closestTransitionId = tempTransition.getId();
                }
            }
        }

        logger.debug("absMinDist: " + absMinDist);

        closestTransition = getTransitions().get(closestTransitionId);

        double angleToDoor = angleToDoor(newPos, closestTransitionId);
        logger.debug("Angle between current path and door: " + angleToDoor);

        if (returnBoolean == true) {
            // Transition line intersects position.
            if (closestTransition.getTransitionType() == 1) {
                // Precise doors.
                return true;
            } else if (angleToDoor > 45 && angleToDoor < 135) {
                // Intersection angle okay.
                return true;
            } else {
                // Try to correct angle.
                Boolean drc = correctDoorPosition(closestTransition, newPos, lastPositionWithinRoomBounds1);
                return drc;
            }
        } else if (absMinDist < 2.0 /* hard coded radius of doors */) {
            // no intersection with transitionLine but transition near
            if (angleToDoor > 60 && angleToDoor < 120) {
                correctWithTransition(closestTransitionId, tempRoom, newPos, lastPositionWithinRoomBounds1);
                logger.debug("angle: " + angleToDoor + "   closestTransition: " + closestTransition.getName2());
                return true;
            }
            // Angle not okay, try to correct angle.
            Boolean containsTransition = correctDoorPosition(closestTransition, newPos, lastPositionWithinRoomBounds1);
            return containsTransition;
        } else {
            logger.debug("linetest failed");
            return false;
        }
    }

    /**
     * Try to correct the incoming and previous position by line intersection.
     *
     * @return true when correction was possible, false otherwise.
     */
    private boolean correctDoorPosition(Transition tempTransition, CorrectedPosition newPos, CorrectedPosition lastPositionWithinRoomBounds1) {
        Room room = new Room();

        boolean correctionSuccessful = false;
        if (currentRoom != -1) {
            room = getRooms().get(currentRoom);
            Line intersection = room.intersectWithSegment(newPos.x, newPos.y, lastPositionWithinRoomBounds1.x, lastPositionWithinRoomBounds1.y);
            Vector2D p = XmlLine.intersect(intersection, LineSegments.fromCoords(newPos.x, newPos.y, lastPositionWithinRoomBounds1.x, lastPositionWithinRoomBounds1.y));

            // Offset p into the room using the normal vector of the transition line.
            Line line = tempTransition.getLine();
            // Builds a normal to the transition line from its coefficients. Dividing 0.5 by the
            // line scale offsets the intersection point by 0.5 to either side.
            double x = -line.getC() - line.getE();
            double y = line.getB() - line.getD();
            double scale = 0.5 / line.getScale();
            Vector2D tmpPoint1 = new Vector2D(p.x + scale * x, p.y + scale * y);
            logger.debug("doorCorrection");

            double distPosPreviouspos = GeometryUtils.distanceBetween(newPos.x, newPos.y, lastPositionWithinRoomBounds1.x, lastPositionWithinRoomBounds1.y);

            double distPreviousposP = lastPositionWithinRoomBounds1.planarDistanceTo(p);
            // This is the fraction of the step that remains after the intersection. For example, a
            // step of 4.0 with the intersection 1.0 from the previous position gives 0.75, and
            // that share of the movement is reapplied beyond the door.
            double correction = (distPosPreviouspos - distPreviousposP) / distPosPreviouspos;
            Matrix3x3 correctionM = Matrix3x3.scale(correction, correction);
            Vector2D prevCorrected = newPos.toVector2D().subtract(lastPositionWithinRoomBounds1.toVector2D());
            correctionM.transformPoint(prevCorrected);
            // Tries the side on the positive normal first, then the opposite side. In each case
            // the remaining movement is added only if the result stays inside the room.
            if (room.containsPoint(tmpPoint1)) {
                // Correction 1.
                logger.debug("door correction: 1. attempt");
                newPos.x = tmpPoint1.x;
                newPos.y = tmpPoint1.y;

                tmpPoint1.add(prevCorrected);
                if (room.containsPoint(tmpPoint1)) {
                    newPos.x = tmpPoint1.x;
                    newPos.y = tmpPoint1.y;
                }
                correctionSuccessful = true;
            } else {
                // Correction 2.
                Vector2D tmpPoint2 = new Vector2D(p.x - scale * x, p.y - scale * y);
                if (room.containsPoint(tmpPoint2)) {
                    logger.debug("door correction: 2. attempt");
                    newPos.x = tmpPoint2.x;
                    newPos.y = tmpPoint2.y;

                    tmpPoint2.add(prevCorrected);
                    if (room.containsPoint(tmpPoint2)) {
                        newPos.x = tmpPoint2.x;
                        newPos.y = tmpPoint2.y;
                    }
                    correctionSuccessful = true;
                }
            }
        }
        return correctionSuccessful;
    }

    private double angleToDoor(CorrectedPosition newPos, int closestGate) {
        double angle;

        Transition transition = getTransitions().get(closestGate);
        List<TimestampedPosition> pos = LocationHelper.getRecentPositions();
        double dx = pos.get(0).x;
        double dy = pos.get(0).y;
        Line dLine = LineSegments.fromCoords(dx, dy, newPos.x, newPos.y);

        angle = GeometryUtils.normalizeAngle(GeometryUtils.angleBetween(dLine, transition.getLine()));
        // Folds the angle into [0, 180], because a crossing direction and its reverse meet the
        // door line at the same angle.
        if (angle > 180) {
            angle -= 180;
        }

        return angle;
    }

    /**
     * Adjusts the measured position using the intersection of the movement with the relevant transition: the offset to the
     * intersection is applied from the transition centre and reduced until the position lies inside the destination room.
     *
     * @return always 0
     */
    private int correctWithTransition(int closestTransitionNumber, XmlEntity newCurrentAreaRoom, CorrectedPosition cPos, CorrectedPosition lPos) {
        logger.debug("adjust measurement result with plausCorrection!");

        // Determine the target room on the other side of the transition.
        Transition closestTransition = getTransitions().get(closestTransitionNumber);
        Room destRoom = new Room();
        // The destination is the end of the transition that is not the current room. The lower end
        // is checked first.
        if (getTransitions().get(closestTransitionNumber).getLowerLevel() != currentRoom) {
            destRoom = getRooms().get(getTransitions().get(closestTransitionNumber).getLowerLevel());
        } else if (getTransitions().get(closestTransitionNumber).getUpperLevel() != currentRoom) {
            destRoom = getRooms().get(getTransitions().get(closestTransitionNumber).getUpperLevel());
        }
        if (destRoom != null) {
            logger.debug("destRoom: " + destRoom.getId());
        }

        // Preallocate the traveled distance line.
        Line dLine = LineSegments.defaultSegment();
        dLine = LineSegments.fromCoords(lPos.x, lPos.y, cPos.x, cPos.y);

        // Room from which is calculated which side is allowed to enter.
        XmlEntity tempRoom;

        // current entry room; contains wall so that line intersects only once
        if (currentRoom != -1) {
            tempRoom = getRooms().get(currentRoom);
        } else {
            // entry room undefined
            if (newCurrentAreaRoom.getId() != -1) {
                // correction entry room indicates entry room
                tempRoom = newCurrentAreaRoom;
            } else {
                logger.error("no room defined for plausibility correction");
                return 0;
            }
        }

        // Without an intersecting wall, a default segment is used so the intersection can still be
        // computed.
        Line wallLine = tempRoom.findIntersection(dLine);
        if (wallLine == null) {
            wallLine = LineSegments.defaultSegment();
        }
        Vector2D pi = XmlLine.intersect(wallLine, dLine);

        double x0 = cPos.x - pi.x;
        double y0 = cPos.y - pi.y;

        // Reduce the offset until the position lies in the destination room.
        double m_step = 1;

        Vector2D currentAreaPoint = closestTransition.getCenter();

        // The offset from the transition centre is divided by 1, 2, 4 and so on (cumulative
        // divisors 1, 2, 8, 64, ...) until it lands in the destination room. The limit of m_step
        // <= 32 allows at most six rounds. For example, an offset of 4.0 tries 4.0, then 2.0, then
        // 0.5.
        do {
            x0 /= m_step;
            y0 /= m_step;
            m_step *= 2;
        } while (destRoom != null && destRoom.containsPoint(currentAreaPoint.x + x0, currentAreaPoint.y + y0) == false && m_step <= 32);

        cPos.x = currentAreaPoint.x + x0;
        cPos.y = currentAreaPoint.y + y0;
        return 0;
    }

    /**
     * Correct the position that it falls within room bounds again.
     */
    private void wallCorrection(CorrectedPosition newPos, CorrectedPosition lastPos) {
        logger.debug("entered wallCorrection");
        // Tries rotating the step first and falls back to the barycentre method. If the result
        // moved 2.0 or more from the measurement, it keeps the original direction and shortens the
        // step instead.
        double[] vector = wallCorrectionRotation(newPos, lastPos);
        if (vector == null) {
            vector = wallCorrectionBarycentre(newPos);
        }

        double dist = newPos.distanceToXY(vector[0], vector[1]);
        logger.debug("Distance of corrected position and measured position: " + (100 * dist));
        if (dist >= 2) {
            vector = wallCorrectionOriginalDirection(newPos, lastPos);
        }
        newPos.x = vector[0];
        newPos.y = vector[1];
        newPos.wallCorrection = true;
    }

    private double[] wallCorrectionOriginalDirection(TimestampedPosition p0, TimestampedPosition p1) {
        Room room = getRooms().get(currentRoom);

        double[] newPos = new double[2];

        for (int i = 1; i <= 10; i++) {
            // Shortens the step by 10 % at a time, from 0.9 down to 0.0. If nothing fits, the
            // result is the previous position itself.
            double scaleFactor = 1.0 - (i / 10.0);
            newPos[0] = p1.x + (p0.x - p1.x) * scaleFactor;
            newPos[1] = p1.y + (p0.y - p1.y) * scaleFactor;

            if (room.containsPoint(newPos[0], newPos[1])) {
                logger.debug("performed wall correction original direction with factor: " + scaleFactor);
                return newPos;
            }
        }
        return newPos;
    }

    /**
     * Try to find a corrected position by rotating the measured direction.
     */
    private double[] wallCorrectionRotation(TimestampedPosition p0, TimestampedPosition p1) {
        Matrix3x3 mat = new Matrix3x3();
        Vector2D point = p0.toVector2D();
        Vector2D newPos = new Vector2D();

        Vector2D newPos1 = null, newPos2 = null;
        int angle1 = Integer.MAX_VALUE, angle2 = Integer.MAX_VALUE;

        Room room = getRooms().get(currentRoom);
        // Rotates the measured point around the previous position by up to 180 degrees each way.
        // At the first angle inside the room, it tries 20 more degrees to move clear of the wall.
        for (int i = 0; i <= 180; i++) {
            mat.setRotation(GeometryUtils.toRadians(i), p1.x, p1.y);
            newPos = mat.transformPoint(point, newPos);

            if (room != null && newPos1 == null && room.containsPoint(newPos)) {
                newPos1 = new Vector2D(newPos);

                mat.setRotation(GeometryUtils.toRadians(i + 20), p1.x, p1.y);
                newPos = mat.transformPoint(point, newPos);
                if (room.containsPoint(newPos)) {
                    newPos1 = new Vector2D(newPos);
                }
                logger.debug("angle newPos1 = " + i);
                angle1 = i;
            }

            mat.setRotation(GeometryUtils.toRadians(-i), p1.x, p1.y);
            newPos = mat.transformPoint(point, newPos);
            if (room != null && newPos2 == null && room.containsPoint(newPos)) {
                newPos2 = new Vector2D(newPos);

                mat.setRotation(GeometryUtils.toRadians(-i - 20), p1.x, p1.y);
                newPos = mat.transformPoint(point, newPos);
                if (room.containsPoint(newPos)) {
                    newPos2 = new Vector2D(newPos);
                }
                logger.debug("angle newPos2 = " + i);
                angle2 = i;
            }
        }
        double[] newPosFinal = new double[2];
        if (newPos1 != null || newPos2 != null) {
            // The smaller rotation wins. On a tie, or when only the negative side found a point,
            // the negative rotation is used.
            if (newPos1 != null && angle1 < angle2) {
                newPosFinal[0] = newPos1.x;
                newPosFinal[1] = newPos1.y;
                logger.debug("wall correction rotation angle: " + angle1);
            } else {
                newPosFinal[0] = newPos2.x;
                newPosFinal[1] = newPos2.y;
                logger.debug("wall correction rotation angle: " + angle2);
            }

            // Wall angles are recorded only while anglesReset is false.
            if (!anglesReset) {
                updateWallAngle(p0, p1);
            }
        } else {
            return null;
        }

        return newPosFinal;
    }

    /**
     * Calculates the angle between the absolute position and the closest wall and writes it into an array for global angle correction.
     *
     * @param p0 The start point.
     * @param p1 The end point.
     */
    private void updateWallAngle(TimestampedPosition p0, TimestampedPosition p1) {
        Vector2D currentPos = LocationHelper.getCurrentPosition().toVector2D();

        // Get the wall of the room intersected by the movement.
        Line closestWall = ((XmlEntity) getRooms().get(Integer.valueOf(currentRoom))).intersectWithSegment(p0.x, p0.y, p1.x, p1.y);

        // Calculate the angle between the current position and the closest wall.
        double angle = GeometryUtils.normalizeAngle(GeometryUtils.angleBetween(closestWall, LineSegments.fromCoords(p0.x, p0.y, currentPos.x, currentPos.y)));
        // Reduces angles of 90 degrees or more by 90 so that only the deviation from the wall
        // direction is stored.
        if (angle >= 90) {
            angle -= 90;
        } else if (angle <= -90) {
            angle += 90;
        }

        angleHistory[0] = angle;

        logger.debug("intersecting angle between wall and trajectory: " + angle);
    }

    /**
     * Move the position to the closest point that lies outside of all rooms.
     *
     * @param actualCorrectedPosition The position to correct.
     * @param wallCorrectedPosition   This variable can be null.
     */
    private void snapToWall(CorrectedPosition actualCorrectedPosition, CorrectedPosition wallCorrectedPosition) {
        int signs[] = {-1, 1};
        int m_step = 1;

        double[] x0 = new double[2];
        double[] y0 = new double[2];
        x0[0] = actualCorrectedPosition.x;
        y0[1] = actualCorrectedPosition.y;

        double xConst[] = { -1, -1 };
        double yConst[] = { -1, -1 };
        boolean xConstFound = false, yConstFound = false;
        do {
            for (int i = 0; i <= 1; i++) {
                // Probes along each axis in steps of 0.01, in both directions, for up to 1000
                // steps (10.0 in total). The first point whose own position and four neighbours at
                // correctionStep * 0.01 all lie outside every room is kept.
                x0[1] = actualCorrectedPosition.y + (signs[i] * m_step * 0.01);
                y0[0] = actualCorrectedPosition.x + (signs[i] * m_step * 0.01);

                // Compare with old position:
                // 1. in x is constant
                boolean xConstCase1 = findRoom2d(x0[0], x0[1]) == null;
                boolean xConstCase2 = findRoom2d(x0[0], x0[1] + (correctionStep * 0.01 * signs[i])) == null;
                boolean xConstCase3 = findRoom2d(x0[0], x0[1] - (correctionStep * 0.01 * signs[i])) == null;
                boolean xConstCase4 = findRoom2d(x0[0] + (correctionStep * 0.01 * signs[i]), x0[1]) == null;
                boolean xConstCase5 = findRoom2d(x0[0] - (correctionStep * 0.01 * signs[i]), x0[1]) == null;

                if (xConstFound == false && xConstCase1 && xConstCase2 && xConstCase3 && xConstCase4 && xConstCase5) {
                    xConstFound = true;
                    xConst[0] = x0[0];
                    xConst[1] = x0[1];
                }

                // 2. in y is constant
                boolean yConstCase1 = findRoom2d(y0[0], y0[1]) == null;
                boolean yConstCase2 = findRoom2d(y0[0], y0[1] + (correctionStep * 0.01 * signs[i])) == null;
                boolean yConstCase3 = findRoom2d(y0[0], y0[1] - (correctionStep * 0.01 * signs[i])) == null;
                boolean yConstCase4 = findRoom2d(y0[0] + (correctionStep * 0.01 * signs[i]), y0[1]) == null;
                boolean yConstCase5 = findRoom2d(y0[0] - (correctionStep * 0.01 * signs[i]), y0[1]) == null;

                if (yConstFound == false && yConstCase1 && yConstCase2 && yConstCase3 && yConstCase4 && yConstCase5) {
                    yConstFound = true;
                    yConst[0] = y0[0];
                    yConst[1] = y0[1];
                }
            }
            m_step++;
        } while (m_step <= 1000);

        // Choose the nearest corrected position.
        double distanceXConst = actualCorrectedPosition.distanceToXY(xConst[0], xConst[1]);
        double distanceYConst = actualCorrectedPosition.distanceToXY(yConst[0], yConst[1]);

        logger.debug("distanceXConst = " + distanceXConst + " m" + "\t\t" + "distanceYConst = " + distanceYConst + " m");

        // The nearer of the two axis candidates is taken. An axis with no candidate keeps (-1,
        // -1).
        if (distanceXConst <= distanceYConst) {
            actualCorrectedPosition.x = xConst[0];
            actualCorrectedPosition.y = xConst[1];
        } else {
            actualCorrectedPosition.x = yConst[0];
            actualCorrectedPosition.y = yConst[1];
        }
    }

    private double[] wallCorrectionBarycentre(CorrectedPosition newPos) {
        logger.debug("wallCorrectionBarycentre");
        Vector2D barycentre = getRooms().get(currentRoom).getBarycentre(),
                measured = newPos.toVector2D().subtract(barycentre);
        // monteCarloDistance is chosen so each counter step changes the vector length by 0.01. For
        // example, at a distance of 5.0 the stretch step is 0.002, and 5.0 * 0.002 = 0.01.
        double totalDistance = newPos.planarDistanceTo(barycentre), monteCarloDistance = 1 / (totalDistance * 100.0), stretch = 1;

        Vector2D destination = new Vector2D(-1, -1);
        int counter = 1;
        int signs[] = {-1, 1};
        do {
            for (int i = 0; i <= 1; i++) {
                stretch = 1.0 + (signs[i] * counter * monteCarloDistance);
                destination = measured.scaled(stretch);
                destination.add(barycentre);
                if (getRooms().get(currentRoom).containsPoint(destination)) {
                    // Once inside, the point is pushed a further correctionStep steps (0.5 * 0.01
                    // by default) so it is not left exactly on the wall.
                    stretch = 1.0 + (signs[i] * (counter + correctionStep) * monteCarloDistance);
                    destination = measured.scaled(stretch);
                    destination.add(barycentre);
                    return new double[]{destination.x, destination.y};
                }
            }
            counter++;
        } while (counter <= 10000);

        return new double[]{destination.x, destination.y};
    }

    private void accumulateWallCorrection(CorrectedPosition sensorPositionRotated, CorrectedPosition actualPosition) {
        double distance = actualPosition.distanceTo(sensorPositionRotated);
        if (actualPosition.wallCorrection == false) {
            wallCorrectionSum[0] = 0;
            wallCorrectionSum[1] = 0;
            wallCorrectionCount = 0;
            wallCorrectionDistance = 0.0;
        } else {
            wallCorrectionCount++;
            wallCorrectionSum[0] += actualPosition.x - sensorPositionRotated.x;
            wallCorrectionSum[1] += actualPosition.y - sensorPositionRotated.y;
            wallCorrectionDistance += distance;

            // A heavy drift correction is considered after three consecutive wall corrections that
            // together moved the position by at least 3.0. Any uncorrected position resets the
            // counters.
            if (wallCorrectionCount == 3 && wallCorrectionDistance >= 3.0) {
                // Removing the summed offsets gives the point the device would have reached
                // without the wall corrections.
                TimestampedPosition posTemp = new TimestampedPosition(0.0, actualPosition.x
                        - wallCorrectionSum[0], actualPosition.y - wallCorrectionSum[1], 0.0);
                posTemp.z = LocationHelper.getCurrentPosition().z;
                Room tempRoom = findRoomAt(posTemp);
                boolean correctionPossible;

                logger.debug("numberOfWallCorrections = 3");
                logger.debug("currentRoom = " + currentRoom);

                if (tempRoom == null) {
                    // outside case
                    correctionPossible = getRooms().get(currentRoom).hasLevel(-1);
                    // While outside, the heavy shift is always allowed.
                    if (currentRoom == -1) {
                        // heavy correction entitled to happen outside
                        correctionPossible = true;
                    }
                } else {
                    if (tempRoom.getId() == currentRoom) {
                        correctionPossible = true;
                        logger.debug("tempRoom = currentRoom");
                    } else {
                        correctionPossible = tempRoom.hasLevel(currentRoom);
                    }
                }

                if (correctionPossible) {
                    // Shift the current position by the wall correction sum.
                    actualPosition.x -= wallCorrectionSum[0];
                    actualPosition.y -= wallCorrectionSum[1];

                    // The room follows the shifted position, and -1 is used when it lands outside
                    // all rooms.
                    currentRoom = tempRoom != null ? tempRoom.getId() : -1;
                    logger.debug("performed heavy drift correction");
                } else {
                    // Get the most recent positions.
                    List<TimestampedPosition> historyCopy = LocationHelper.getRecentPositions();
                    // The rotation pivots around the third most recent position, so at least three
                    // are needed.
                    if (historyCopy.size() >= 3) {
                        double correctionVector[] = heavyDriftRotation(posTemp, historyCopy.get(2));
                        if (correctionVector != null) {
                            actualPosition.x = correctionVector[0];
                            actualPosition.y = correctionVector[1];
                        }
                    }
                }
                // The counters restart after every heavy-correction attempt, whether or not it
                // succeeded.
                wallCorrectionCount = 0;
                wallCorrectionDistance = 0.0;
                wallCorrectionSum[0] = 0;
                wallCorrectionSum[1] = 0;
            }
        }
    }

    /**
     * Determine the level the current position is on.
     *
     * @param position The current position.
     */
    private void setHeight(CorrectedPosition position) {
        if (currentRoom == -1) {
            // Outside, the height is pinned to the model's base height.
            position.z = floorModel.getBaseHeight();
        } else {
            position.z = (getRooms().get(currentRoom)).getHeightLevelAt(floorModel, position.x, position.y);
        }
    }

    private void updateCurrentArea(CorrectedPosition currentPosition) {
        Room currentAreaRoom;
        if (currentRoom != 0 && currentRoom != -1) {
            currentAreaRoom = getRooms().get(currentRoom);

            for (XmlArea area : currentAreaRoom.getAreas().values()) {
                if (area.containsPoint(currentPosition.x, currentPosition.y)) {
                    if (area.getId() != currentArea) {
                        areaChanged = true;
                        // Fill height array with the current z if the new area is not of type 1.
                        if (area.getType() != XmlArea.TYPE_STAIRS) {
                            for (int i = 0; i < heightHistory.length; i++) {
                                heightHistory[i] = currentZ;
                            }
                        }
                    } else {
                        areaChanged = false;
                    }

                    currentArea = area.getId();
                }
            }
        }
    }

    private CorrectedPosition applyStairCorrection(CorrectedPosition newCorrectedPosition) {
        // 1. Calculate logical height change.
        double sum = 0;
        // The sum telescopes to heightHistory[0] - heightHistory[5], the height change over the
        // last six samples. For example, heights 3.2, 3.0, 2.7, 2.5, 2.4, 2.3 (newest first) give
        // 0.9.
        for (int i = heightHistory.length - 1; i > 0; i--) {
            sum += (heightHistory[i - 1] - heightHistory[i]);
        }
        logger.debug("sum: " + sum);
        // lastStairId is kept only while the device stays in the same area, so each stair area
        // gets at most one correction until the area changes.
        if (currentArea != lastStairId) {
            lastStairId = 0;
        }

        // 2. Check whether there is the need to search for a stair.
        if (Math.abs(sum) >= 0.8) {
            // Search a nearby stair.
            logger.debug("stair correction necessary");
            // 3. Apply stair correction by the adjacent stair.
            XmlArea adjacentStair = findReachableStair(newCorrectedPosition, sum);
            if (adjacentStair != null) {
                logger.debug("stair correction necessary and stair reachable");
                logger.debug("adjacent stair: " + adjacentStair.getName2());
                if (lastStairId == 0) // No stair correction performed in this area yet.
                {
                    CorrectedPosition c = adjacentStair.computeExitPosition(floorModel, sum);

                    if (logger.isDebugEnabled()) {
                        logger.debug("stair for stair correction: " + adjacentStair.getName2());

                        // Checking the stair and return the corrected position (exit point of the stair)
                        logger.debug("tempPos.x: " + c.x + "   tempPos.y: " + c.y);

                        logger.debug("newCorrectedPosition.x: " + newCorrectedPosition.x + "   newCorrectedPosition.y: " + newCorrectedPosition.y);
                    }

                    logger.debug("performed stair correction, stair: " + adjacentStair.getName2());

                    lastStairId = adjacentStair.getId();
                    // currentRoom takes the stair's depth value after the jump to the stair exit.
                    currentRoom = adjacentStair.getDepth();
                    newCorrectedPosition = c;
                }
            }
        }

        return newCorrectedPosition;
    }

    /**
     * Retrieve the current room id (or the lower one in case of a transition).
     *
     * @param position The sensor position.
     * @return A room id including the undefined (-1) id.
     */
    private int findRoomId(CorrectedPosition position) {
        // The result is 0 only when initialised. It becomes a room id, the lower level of a
        // transition, or -1 when nothing is found.
        int roomId = 0;
        XmlEntity room = findRoomAt(position);
        if (room != null) {
            roomId = room.getId();
        } else {
            XmlEntity transition = detectEntity(position.x, position.y, position.z);
            roomId = transition == null ? -1 : ((Transition) transition).getLowerLevel();
        }

        return roomId;
    }

    /**
     * Reset the position to the provided values, falling back to the values of the previous position.
     *
     * @param timestamp Either the timestamp of the previous position + delta or the timestamp of the real new position.
     * @param x         The new x position value.
     * @param y         The new y position value.
     * @param z         The new z position value.
     */
    private void resetPosition(Double timestamp, double x, double y, Double z) {
        // Prefers the uncorrected rotated position stored just before a correction, so the
        // translation delta below measures corrected minus measured rather than corrected minus
        // the last published position.
        CorrectedPosition previousPosition = (this.previousPosition != null) ? this.previousPosition : lastPosition;
        if (previousPosition == null) {
            logger.debug("no position available to reset, assume it is (0, 0, 0) at time 0");
            previousPosition = new CorrectedPosition();
            timestamp = 0.0;
        }

        // Without an explicit timestamp the reset position is stamped 1 ms after the previous one.
        // For example, a previous timestamp of 12.000 gives 12.001, which keeps the published
        // sequence strictly increasing.
        double aTimestamp = (timestamp != null) ? timestamp : previousPosition.timestamp + 0.001;
        double aZ = (z != null) ? z : previousPosition.z;

        lastPosition = new CorrectedPosition(aTimestamp, x, y, aZ);
        currentRoom = findRoomId(lastPosition);
        logger.debug("currentRoom: " + currentRoom);

        // Publish the new position.
        publish(lastPosition);
        // Runs after publishing, so listeners see the reset position first. The accumulated
        // translation then moves every later raw position by the same offset inside
        // applyGlobalRotation.
        applyTranslation(previousPosition, lastPosition);
        // Cleared so a later reset that has no fresh uncorrected position falls back to
        // lastPosition.
        this.previousPosition = null;

        positionReset = true;
        logger.debug("position reset");
    }

    /**
     * Accumulate the translation for all incoming positions in order to move the incoming position onto the world coordinate system.
     *
     * @param oldPosition The position before reset.
     * @param newPosition The position after reset.
     */
    private void applyTranslation(Vector3D oldPosition, Vector3D newPosition) {
        // The delta is added to the running translation rather than replacing it, so successive
        // corrections stack. For example, corrections of (1, 0) and then (0, 2) shift later raw
        // input by (1, 2).
        Vector3D delta = newPosition.minus(oldPosition);
        translation.add(delta);
    }

    @Override
    public String getId() {
        return "BIM based PlausibilityManager";
    }

    @Override
    public String getName() {
        return getId();
    }

    @Override
    public void stop() {
        // Removing the listeners stops all further publishing.
        getListeners().clear();
    }

    /**
     * When we change the room, we have to rotate the position back and forth until we find a valid angle.
     *
     * @param actualSensorPosition       The actually measure filter position to start rotation with.
     * @param heavilyDriftedSensorPosite The last position we consider to be still on the correct position.
     * @return The corrected x and y values, or null if no valid rotation was found.
     */
    private double[] heavyDriftRotation(TimestampedPosition actualSensorPosition, TimestampedPosition heavilyDriftedSensorPosite) {
        logger.debug("entered correctHevayDriftRotation, distance to displayed position: " + wallCorrectionDistance);
        Matrix3x3 mat = new Matrix3x3();
        Vector2D point = actualSensorPosition.toVector2D();
        Vector2D newPos = new Vector2D();

        Vector2D newPos1 = null, newPos2 = null;
        int angle1 = Integer.MAX_VALUE, angle2 = Integer.MAX_VALUE;

        Room prevRoom1 = new Room();
        Room prevRoom2 = new Room();

        Room tempRoom = null;
        double correctedPositionPair[] = new double[2];
        // Searches up to 90 degrees each way for a room that is reachable from the current room
        // and is not the current room. When found, it tries 5 more degrees to get farther inside.
        for (int i = 0; i <= 90; i++) {
            mat.setRotation(GeometryUtils.toRadians(i), heavilyDriftedSensorPosite.x, heavilyDriftedSensorPosite.y);
            newPos = mat.transformPoint(point, newPos);

            // Room lookups use the z of the current position, so they stay on the current floor.
            tempRoom = findRoomAt(new TimestampedPosition(0.0, newPos.x, newPos.y, LocationHelper.getCurrentPosition().z));
            String name = tempRoom == null ? "null" : tempRoom.getName2();
            logger.debug(i + " \ufffd    " + name);
            if (tempRoom != null && newPos1 == null && tempRoom.hasLevel(currentRoom) && tempRoom.getId() != currentRoom) {
                logger.debug("tempRoom 1: " + tempRoom.getName2() + " angle: " + i);
                newPos1 = new Vector2D(newPos);
                mat.setRotation(GeometryUtils.toRadians(i + 5), heavilyDriftedSensorPosite.x, heavilyDriftedSensorPosite.y);
                newPos = mat.transformPoint(point, newPos);
                if (tempRoom.containsPoint(newPos)) {
                    newPos1 = new Vector2D(newPos);
                }

                logger.debug("angle newPos1 = " + i);
                angle1 = i;
                prevRoom1 = tempRoom;
            } else {
                tempRoom = prevRoom1;
            }

            mat.setRotation(GeometryUtils.toRadians(-i), heavilyDriftedSensorPosite.x, heavilyDriftedSensorPosite.y);
            newPos = mat.transformPoint(point, newPos);
            tempRoom = findRoomAt(new TimestampedPosition(0.0, newPos.x, newPos.y, LocationHelper.getCurrentPosition().z));
            if (tempRoom != null && newPos2 == null && tempRoom.hasLevel(currentRoom) && tempRoom.getId() != currentRoom) {
                logger.debug("tempRoom 2: " + tempRoom.getName2() + " angle: " + i);
                newPos2 = new Vector2D(newPos);
                mat.setRotation(GeometryUtils.toRadians(-i - 5), heavilyDriftedSensorPosite.x, heavilyDriftedSensorPosite.y);
                newPos = mat.transformPoint(point, newPos);
                if (tempRoom.containsPoint(newPos)) {
                    newPos2 = new Vector2D(newPos);
                }
                logger.debug("angle newPos2 = " + i);
                angle2 = i;
                prevRoom2 = tempRoom;
            }
        }

        if (newPos1 != null || newPos2 != null) {
            if (newPos1 != null && angle1 < angle2) {
                correctedPositionPair[0] = newPos1.x;
                correctedPositionPair[1] = newPos1.y;
                currentRoom = prevRoom1.getId();
                logger.debug("correctHeavyDriftRotation neg angle: " + angle1 + " new room: " + getRooms().get(Integer.valueOf(currentRoom)).getName2()
                        + "   distance to displayed position: " + wallCorrectionDistance);
                logger.debug("distance to displyed Position: " + wallCorrectionDistance);
            } else {
                correctedPositionPair[0] = newPos2.x;
                correctedPositionPair[1] = newPos2.y;
                currentRoom = prevRoom2.getId();
                logger.debug("correctHeavyDriftRotation pos angle: " + angle2 + " new room: " + getRooms().get(Integer.valueOf(currentRoom)).getName2()
                        + "   distance to displayed position: " + wallCorrectionDistance);
                logger.debug(wallCorrectionDistance);
            }
        } else {
            logger.debug("newPos1 and newPos2 = null " + tempRoom);
            return null;
        }

        return correctedPositionPair;
    }

    private static final double halfStep = 0.5;

    /**
     * Last published position and the uncorrected position kept for the next reset.
     */
    private CorrectedPosition lastPosition, previousPosition;

    /**
     * Current z coordinate of the tracked device.
     */
    private double currentZ;

    private Vector3D translation = new Vector3D();

    private static final Logger logger = Logger.getLogger(PlausibilityManager.class);

    /**
     * Id of current room, (-1) corresponds to Outside, 0 to undefined.
     */
    private int currentRoom = 0;
    /**
     * Current area within a certain room as id in the corresponding area type.
     */
    private int currentArea = 0;
    /**
     * Step size used in the corrections, defaults to 0.5.
     */
    private double correctionStep = halfStep;
    /**
     * Read once per class load. The default radius is 2.0.
     */
    private static final double stairRadius = ConfigRegistry.getConfig("General").getDouble("Integration.IF_TREPPE_RADIUS", 2.0);

    /**
     * Summed up correction value in x and y. Used to heavily correct the position after three consecutive wall corrections.
     */
    private double wallCorrectionSum[] = new double[2];
    /**
     * Counter for the wall corrections used to perform the heavy correction.<br>
     * Keeping track if a heavy correction is sensible.
     */
    private int wallCorrectionCount = 0;
    /**
     * Combined distance of the consecutive wall corrections.
     */
    private double wallCorrectionDistance = 0.0;
    /**
     * Array used for the height correction.<br>
     * It stores the most recent height values, the newest at index 0.
     */
    private double heightHistory[] = new double[6];
    /**
     * Flag indicating whether the <code>heightHistory</code> array is complete already.
     */
    private boolean heightHistoryFilled = false;
    private int lastStairId = 0;
    /**
     * Flag indicating whether the area of the current position has changed since the last call to {@link #processPosition(RawPosition)}.
     */
    private boolean areaChanged = true;
    /**
     * Whether plausibility correction is enabled.
     */
    public static final boolean doPlausibilityCheck = ConfigRegistry.getConfig("General").getBoolean("do_plausibility_check", true);
    /**
     * Distance from the anchor position after which the initial global angle is estimated.
     */
    private static final double initialAngleTestDistance = ConfigRegistry.getConfig("General").getDouble("initial_angle_test_distance", 3.0);

    /**
     * Number of stored angle correction values.
     */
    private final int angleHistoryLength = 20;
    /**
     * Array of all angle correction values.
     */
    private double angleHistory[] = new double[angleHistoryLength];
    private boolean anglesReset = true;

    /**
     * Global correction angle.
     */
    private double globalAngle = 0.0;
    /**
     * Position used to compute the {@link #globalAngle} in {@link #tryGlobalAngleCorrection(CorrectedPosition)}.
     */
    private CorrectedPosition anchorPosition = null;

    private boolean positionReset = false;

    /**
     * Whether the initial global angle is still to be estimated automatically.
     */
    private boolean initialAngleEstimation = ConfigRegistry.getConfig("General").getBoolean("perform_initial_angle_estimation", false);

    private final BuildingModel floorModel;
}
