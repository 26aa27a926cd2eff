/*
 * Shape contract that each drawable element meets: layer, colour, fill flag, defining points and
 * an in-place transform by matrix and scale factor.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.Serializable;
import java.util.List;

public interface ConvertableToShape extends Serializable {

    String getLayer();

    void transform(Matrix3x3 tx, double factor);

    void setFillShape(boolean value);

    String getColor();

    boolean isFillShape();

    List<Vector2D> getPoints();

}
