package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;

/**
 * Implemented by model entities whose geometry can be moved by a 3x3 matrix.
 */
public interface Transformable {

	/**Transforms all points defined by the entity with the given matrix.
	 * @param matrix the transformation matrix
	 */
	void transform(Matrix3x3 matrix);

}
