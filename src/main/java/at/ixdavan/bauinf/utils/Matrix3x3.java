package at.ixdavan.bauinf.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.DecompositionSolver;
import org.apache.commons.math.linear.LUDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;

/**
 * 
 * This class implements a 3x3 matrix. It implicitly provides
 * all methods of {@linkplain Array2DRowRealMatrix} and additionally handles
 * specific tasks of affine transformations that make it much 
 * more convenient for developers to work with a 3x3 matrix.
 * 
 */
public class Matrix3x3 extends Array2DRowRealMatrix
{
	/**
	 * regular expression for matching a number in a string
	 */
	private static final String NUMBER_REGEX = "([-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+)";
	
	/**
	 * regular expression for matching whitespaces in a string
	 */
	private static final String WHITESPACE_REGEX = "\\s*";
	
	/**
	 * regular expression for matching a 3x3 matrix in a string
	 */
	@SuppressWarnings("nls")
	private static final String MATRIX_REGEX = WHITESPACE_REGEX + "\\["
											   + WHITESPACE_REGEX + NUMBER_REGEX + WHITESPACE_REGEX + "," + WHITESPACE_REGEX + WHITESPACE_REGEX + NUMBER_REGEX + WHITESPACE_REGEX + "," + WHITESPACE_REGEX + WHITESPACE_REGEX + NUMBER_REGEX + WHITESPACE_REGEX + ","
											   + WHITESPACE_REGEX + WHITESPACE_REGEX + NUMBER_REGEX + WHITESPACE_REGEX + "," + WHITESPACE_REGEX + WHITESPACE_REGEX + NUMBER_REGEX + WHITESPACE_REGEX + "," + WHITESPACE_REGEX + WHITESPACE_REGEX + NUMBER_REGEX + WHITESPACE_REGEX + ","
											   + WHITESPACE_REGEX + WHITESPACE_REGEX + NUMBER_REGEX + WHITESPACE_REGEX + "," + WHITESPACE_REGEX + WHITESPACE_REGEX + NUMBER_REGEX + WHITESPACE_REGEX + "," + WHITESPACE_REGEX + WHITESPACE_REGEX + NUMBER_REGEX + WHITESPACE_REGEX
											   + "\\]" + WHITESPACE_REGEX;

	/**
	 * the identity matrix
	 */
	final public static Matrix3x3 IDENTITY = new Matrix3x3(new double[][] { { 1.0, 0.0, 0.0 }, { 0.0, 1.0, 0.0 }, { 0.0, 0.0, 1.0 }});


	/**
	 * The superclass uses this factory for results, for example from multiply. A 3x3 request gives a
	 * 3x3 identity Matrix3x3, any other size gives a plain matrix of the requested dimensions.
	 */
	@Override
	public RealMatrix createMatrix(int rowDimension, int columnDimension)
	{
		if(rowDimension != 3 || columnDimension != 3)
			return new Array2DRowRealMatrix(rowDimension, columnDimension);
		return createIdentity(rowDimension, columnDimension);
	}

	/**
	 * constructor (creates a new identity matrix) 
	 */
	public Matrix3x3()
	{
		// This builds the identity from the 2D array of IDENTITY. It is a copy, so changing the
		// new matrix leaves IDENTITY as it is.
		this(IDENTITY.data);
	}
	
	/**
	 * constructor
	 * 
	 * the given matrix is copied to the internal data storage
	 * 
	 * @param matrix	The matrix to be copied to this instance
	 */
	public Matrix3x3(Matrix3x3 matrix)
	{
		this(matrix.data);
	}
	
	/**
	 * constructor
	 * 
	 * The matrix is set up from the given affine components
	 * (see {@link #setAffineData(double[])}).
	 * 
	 * @param data	The affine data for this matrix. Must have a length of 6.
	 */
	public Matrix3x3(double[] data)
	{
		super(3, 3);
		this.setAffineData(data);
	}
	
	
	/**
	 * constructor
	 * 
	 * The given array is copied to the internal data storage of this matrix.
	 * 
	 */
	public Matrix3x3(double[][] data)
	{
		super(3, 3);
		
		// always copy data
		super.setSubMatrix(data, 0, 0);
	}
	
	/**
	 * constructor
	 * 
	 * @param matrix	The matrix to be used as data source for this instance.
	 * 					Must be a 3x3 matrix.
	 * @param copy		If true, the content of the given matrix is copied to this instance,
	 * 					otherwise the internal data storage of the given matrix is used directly.
	 * 					<b>Be very careful with the latter, as all changes to this matrix will be in effect to the given matrix too!</b>
	 */
	private Matrix3x3(RealMatrix matrix, boolean copy)
	{
		super(3, 3);
		
		if(matrix.getColumnDimension() != 3 || matrix.getRowDimension() != 3)
			throw new IllegalArgumentException("The given matrix must be a 3x3 matrix");
		
		// Without a copy the two objects share one array, so a write to either one shows in the
		// other.
		if(!copy && matrix instanceof Array2DRowRealMatrix)
			data = ((Array2DRowRealMatrix)matrix).getDataRef();
		else
			data = matrix.getData();
	}

	public Matrix3x3 createIdentity(int rowDimension, int columnDimension)
	{
		// return an identity matrix
		return new Matrix3x3();
	}

	/**
	 * Returns the inverse of this instance.
	 * 
	 * This method uses an LU-decomposition to invert this matrix.
	 * 
	 * @return instance containing the inverted this matrix or null if this instance is singular
	 */
	public Matrix3x3 inverse()
	{
		// get an LU-decomposition solver for this instance
		DecompositionSolver solver = new LUDecompositionImpl(this).getSolver();

		// if this instance is non-singular return the inverted matrix
		return solver.isNonSingular() ? new Matrix3x3(solver.getInverse(), false) : null;
	}

	/**
	 * multiply this matrix by the other matrix
	 * 
	 * @param m
	 * @return This instance
	 */
	public Matrix3x3 multiplyBy(Matrix3x3 m)
	{
		// This computes this × m, so m is applied first when the result transforms a point.
		data = super.multiply(m).getDataRef();

		return this;
	}

	/**
	 * multiply the other matrix by this matrix
	 * 
	 * @param m
	 * @return This instance
	 */
	public Matrix3x3 preMultiplyBy(Matrix3x3 m)
	{
		// This computes m × this, so m is applied after this.
		data = super.preMultiply(m).getData();

		return this;
	}

	/**
	 * Transform the given point by this matrix (in place).
	 * 
	 * @param point	The point to be transformed
	 * @return		The transformed point
	 */
	public Vector3D transform3D(Vector3D point)
	{
		// The full 3x3 product is used with no homogeneous divide, and the given point is
		// overwritten.
		double[] result = super.operate(new double[] { point.x, point.y, point.z});
		point.x = result[0];
		point.y = result[1];
		point.z = result[2];

		return point;
	}

	/**
	 * Transform the given point by this matrix.
	 * 
	 * @param point	The 2D point to be transformed
	 * @return		The affine transform of the given point
	 */
	public Vector3D transformAffine(Vector3D point)
	{
		// The point is treated as (x, y, 1). Only x and y are overwritten, and z is left
		// unchanged.
		double[] result = super.operate(new double[] { point.x, point.y, 1 } );
		
		point.x = result[0];
		point.y = result[1];
		
		return point;
	}

	/**
	 * Transform the given point with this affine matrix (in place).
	 * 
	 * @param point	The point to be transformed
	 * 
	 * @return The transformed point
	 */
	public Vector2D transformPoint(Vector2D point)
	{
		return transformPoint(point, point);
	}

	/**
	 * Transform the given point with this affine matrix.
	 * 
	 * @param in	The input point
	 * @param out	The output point (if null, a new instance is created)
	 * 
	 * @return The transformed point
	 */
	public Vector2D transformPoint(Vector2D in, Vector2D out)
	{
		// Passing the same object as in and out is allowed, because in is read before out is
		// written.
		double[] result = super.operate(new double[] { in.x, in.y, 1 } );
		
		if(out == null)
			out = new Vector2D();
		
		out.x = result[0];
		out.y = result[1];
		
		return out;
	}

	/**
	 * Get the 6 affine components of this matrix
	 * 
	 * @return	An array containing the 6 elements of this affine transform
	 */
	public double[] getAffineData()
	{
		// The order is column-major over the top two rows, [m00, m10, m01, m11, m02, m12], the
		// same order setAffineData expects.
		return new double[] {
		
			super.getEntry(0, 0),
			super.getEntry(1, 0),

			super.getEntry(0, 1),
			super.getEntry(1, 1),

			super.getEntry(0, 2),
			super.getEntry(1, 2)
		};
	}
	
	/**
	 * Set the 6 affine components of this matrix.
	 * 
	 * Given the components [m00, m10, m01, m11, m02, m12],
	 * the full matrix (including third row) is set as described below:
	 * <pre>
	 * | m00  m01  m02 |
	 * | m10  m11  m12 |
	 * |  0    0    1  |
	 * </pre>		
	 * @param affineData
	 */
	public void setAffineData(double[] affineData)
	{
		// Any length other than 6 is rejected. A null array throws NullPointerException.
		if(affineData.length != 6)
			throw new IllegalArgumentException("This is not a correct representation of an affine transform");
		
		super.setEntry(0, 0, affineData[0]);
		super.setEntry(1, 0, affineData[1]);
		super.setEntry(2, 0, 0);
		
		super.setEntry(0, 1, affineData[2]);
		super.setEntry(1, 1, affineData[3]);
		super.setEntry(2, 1, 0);
		
		super.setEntry(0, 2, affineData[4]);
		super.setEntry(1, 2, affineData[5]);
		super.setEntry(2, 2, 1);
	}
	
	/**
	 * Checks, if this matrix is an affine transform.
	 * 
	 * This is done by checking, if the bottom row contains 0, 0, 1
	 * 
	 * @return true, if this is an affine transform, otherwise false
	 */
	public boolean isAffine()
	{
		// Exact floating point equality, so a bottom row left by a product with rounding error
		// counts as not affine.
		return data[2][0] == 0 && data[2][1] == 0 && data[2][2] == 1;
	}

	/**
	 * Set this Matrix3x3 to a rotation matrix
	 * 
	 * The matrix is set in a way, that a clockwise rotation is performed around the given center
	 * 
	 * @param angle		angle in radians for the rotation transform 
	 * @param centerX	the x-center of the rotation	
	 * @param centerY	the y-center of the rotation
	 * 
	 * @return This instance (set to the rotation matrix)
	 */
	public Matrix3x3 setRotation(double angle, double centerX, double centerY)
	{
		double cos_t;
		double sin_t;

		sin_t = Math.sin(angle);
		// Snapping cos to 0 where sin is ±1, and sin to 0 where cos is ±1, removes the rounding
		// left over at multiples of π/2. For example, cos(π/2) gives about 6e-17 where the exact
		// value is 0.
		if (sin_t == 1.0 || sin_t == -1.0)
			cos_t = 0.0;
		else
			cos_t = Math.cos(angle);
		if (cos_t == -1.0 || cos_t == 1.0)
			sin_t = 0;

		double one_minus_cos_t = 1.0 - cos_t;

		data[0][0] = cos_t;
		data[0][1] = -sin_t;
		// The translation keeps the center fixed: it equals c − R·c. For example, angle π/2 about
		// (1,0) gives a translation of (1, −1), and the point (1,0) maps to itself.
		data[0][2] = centerX * one_minus_cos_t + centerY * sin_t;
		
		data[1][0] = sin_t;
		data[1][1] = cos_t;
		data[1][2] = centerY * one_minus_cos_t - centerX * sin_t;
		
		data[2][0] = 0;
		data[2][1] = 0;
		data[2][2] = 1;

		return this;
	}
	
	/**
	 * Set this Matrix3x3 to a scale matrix
	 * 
	 * @param xs	the scale factor along the x-axis	
	 * @param ys	the scale factor along the y-axis
	 * 
	 * @return This instance (set to the scale matrix)
	 */
	public Matrix3x3 setScale(double xs, double ys)
	{
		// setup matrix
		data[0][0] = xs;
		data[0][1] = 0;
		data[0][2] = 0;
		
		data[1][0] = 0;
		data[1][1] = ys;
		data[1][2] = 0;
		
		data[2][0] = 0;
		data[2][1] = 0;
		data[2][2] = 1;

		return this;
	}
	
	/**
	 * Set this Matrix3x3 to a translation matrix
	 * 
		@param xt	the translation along the x-axis	
		@param yt	the translation along the y-axis
	 * 
	 * @return This instance (set to the translation matrix)
	 */
	public Matrix3x3 setTranslation(double xt, double yt)
	{
		// setup matrix
		data[0][0] = 1;
		data[0][1] = 0;
		data[0][2] = xt;
		
		data[1][0] = 0;
		data[1][1] = 1;
		data[1][2] = yt;
		
		data[2][0] = 0;
		data[2][1] = 0;
		data[2][2] = 1;

		return this;
	}

	/**
	 * Create a new Matrix3x3 using {@link #setRotation(double, double, double)}
	 * 
	 * The matrix is set in a way, that all tranformations are performed around the given center
	 * 
	 * @param angle		angle in rad for the rotation transform 
	 * @param centerX	the x-center of the rotation	
	 * @param centerY	the y-center of the rotation
	 * 
	 * @return a new rotation Matrix3x3
	 */
	public static Matrix3x3 rotation(double angle, double centerX, double centerY)
	{
		return (new Matrix3x3()).setRotation(angle, centerX, centerY);
	}

	/**
	 * Create a new Matrix3x3 using {@link #setScale(double, double)}
	 * 
	 * @param sx
	 * @param sy
	 * 
	 * @return a new scale Matrix3x3
	 */
	public static Matrix3x3 scale(double sx, double sy)
	{
		return (new Matrix3x3()).setScale(sx, sy);
	}

	/**
	 * Create a new Matrix3x3 using {@link #setTranslation(double, double)}
	 * @param tx
	 * @param ty
	 * @return a new translation Matrix3x3
	 */
	public static Matrix3x3 translation(double tx, double ty)
	{
		return (new Matrix3x3()).setTranslation(tx, ty);
	}

	/**
	 * Creates a JSON representation of this Matrix3x3
	 * The string serialization is: [m00,m01,m02,m10,m11,m12,m20,m21,m22]
	 * 
	 * @return	a JSON-encoded string
	 */
	public String toJsonString()
	{
		StringBuilder builder = new StringBuilder(256);

		builder.append('[');
		
		builder.append(super.getEntry(0, 0)).append(',');
		builder.append(super.getEntry(0, 1)).append(',');
		builder.append(super.getEntry(0, 2)).append(',');
		builder.append(super.getEntry(1, 0)).append(',');
		builder.append(super.getEntry(1, 1)).append(',');
		builder.append(super.getEntry(1, 2)).append(',');
		builder.append(super.getEntry(2, 0)).append(',');
		builder.append(super.getEntry(2, 1)).append(',');
		builder.append(super.getEntry(2, 2));

		builder.append(']');
		return builder.toString();
	}
	
	/**
	 * Parse a JSON string representation of a Matrix3x3 and create an instance of it.
	 * 
	 * @param json	The encoded JSON string
	 * 
	 * @return The parsed Matrix3x3
	 */
	@SuppressWarnings("nls")
	public static Matrix3x3 parse(String json)
	{
		Pattern p = Pattern.compile(MATRIX_REGEX);
		
		Matcher m = p.matcher(json);
				
		if (!m.matches())
			throw new IllegalArgumentException("This is not a JSON representation of a Matrix3x3: " + json);
		
		Matrix3x3 matrix = new Matrix3x3();
		
		matrix.setEntry(0, 0, Double.parseDouble(m.group(1)));
		matrix.setEntry(0, 1, Double.parseDouble(m.group(2)));
		matrix.setEntry(0, 2, Double.parseDouble(m.group(3)));
		matrix.setEntry(1, 0, Double.parseDouble(m.group(4)));
		matrix.setEntry(1, 1, Double.parseDouble(m.group(5)));
		matrix.setEntry(1, 2, Double.parseDouble(m.group(6)));
		matrix.setEntry(2, 0, Double.parseDouble(m.group(7)));
		matrix.setEntry(2, 1, Double.parseDouble(m.group(8)));
		matrix.setEntry(2, 2, Double.parseDouble(m.group(9)));
				
		return matrix;
	}
}
