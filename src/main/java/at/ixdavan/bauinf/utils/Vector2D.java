package at.ixdavan.bauinf.utils;

import java.io.Serializable;
import java.text.NumberFormat;

/**
 * this is a 2D vector class for handling simple vector operations this class
 * will not set any of its properties to NaN or remove any existing NaN values
 * on its properties
 *
 */
public class Vector2D implements Serializable, Comparable
{

    /**
     * Fixed serial id, so serialized instances stay compatible as long as the fields do not
     * change.
     */
    private static final long serialVersionUID = -73335543380870472L;

    /**
     * x position
     */
    public double x;
    /**
     * y position
     */
    public double y;

    @Override
    public int compareTo(Object o)
    {
        // Throws ClassCastException for anything other than a Vector2D.
        return compareToVector((Vector2D) o);
    }

    /**
     * create an empty vector in the plane
     */
    public Vector2D()
    {

    }

    /**
     * create a new vector in the plane by cloning an other vector
     *
     * @param v the input vector
     */
    public Vector2D(final Vector2D v)
    {
        this(v.x, v.y);
    }

    /**
     * create a new vector in the plane by cloning an other double-array
     *
     * @param a the first two elements of the input array will be used; if the
     * array is longer the additional values will be ignored
     */
    public Vector2D(final double[] a)
    {
        this(a[0], a[1]);
    }

    /**
     * create a new vector in the plane by cloning a 3D vector
     *
     * @param v the input vector; the z position will be ignored
     */
    public Vector2D(final Vector3D v)
    {
        this(v.x, v.y);
    }

    /**
     * create a new vector in the plane
     *
     * @param x the x position
     * @param y the y position
     */
    public Vector2D(final double x, final double y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * set the values of this vector to the values of the input vector
     *
     * @param v the input vector
     * @return a reference to this vector for concatenation
     */
    public final Vector2D set(final Vector2D v)
    {
        this.x = v.x;
        this.y = v.y;
        return this;
    }

    /**
     * set the values of this vector to the values of the x and y parameters
     *
     * @param x the x position
     * @param y the y position
     * @return a reference to this vector for concatenation
     */
    public final Vector2D set(final double x, final double y)
    {
        this.x = x;
        this.y = y;
        return this;
    }

    /**
     * @return the length (distance between the origin and this vector)
     */
    public final double length()
    {
        return Math.sqrt(this.x * this.x + this.y * this.y);
    }

    /**
     * make the magnitude of this vector 1
     *
     * @return a reference to this vector for concatenation
     */
    public final Vector2D normalize()
    {
        // A zero vector gets NaN components, because 1/0 is infinity and 0*infinity is NaN.
        this.scale(1d / this.length());
        return this;
    }

    /**
     * calculates the dot product of this and the input vector
     *
     * @param v the input vector
     * @return the dot product
     */
    public final double dot(final Vector2D v)
    {
        return (this.x * v.x + this.y * v.y);
    }

    /**
     * calculates the cross product of this and the input vector
     *
     * @param v the input vector
     * @return the cross product in 3D-space (x and y factors always zero)
     */
    public final double cross(final Vector2D v)
    {
        // Only the z component of the 3D cross product. It is positive when v lies
        // counter-clockwise of this vector.
        return (this.x * v.y - this.y * v.x);
    }

    /**
     * scales the length of this vector by a constant factor
     *
     * @param f the factor to multiply this vector with
     * @return a reference to this vector for concatenation
     * @see Vector2D.scaled(double)
     */
    public final Vector2D scale(final double f)
    {
        this.x *= f;
        this.y *= f;
        return this;
    }

    /**
     * scales the length of a copy of this vector by a constant factor
     *
     * @param f the factor to multiply this vector with
     * @return the scaled copy of this vector
     * @see Vector2D.scale(double)
     */
    public final Vector2D scaled(final double f)
    {
        return new Vector2D(this).scale(f);
    }

    /**
     * adds the values of another vector to this one
     *
     * @param v the input vector
     * @return a reference to this vector for concatenation
     * @see Vector2D.plus(Vector2D)
     */
    public final Vector2D add(final Vector2D v)
    {
        this.x += v.x;
        this.y += v.y;
        return this;
    }

    /**
     * adds the values of another vector to a copy of this one
     *
     * @param v the input vector
     * @return a new vector holding the result
     * @see Vector2D.add(Vector2D)
     */
    public final Vector2D plus(final Vector2D v)
    {
        return new Vector2D(this).add(v);
    }

    /**
     * adds the scaled values of an other vector to this one
     *
     * @param v the input vector
     * @return a reference to this vector for concatenation
     * @see Vector2D.plusScaled(Vector2D, double)
     */
    public final Vector2D addScaled(final Vector2D v, double f)
    {
        this.x += v.x * f;
        this.y += v.y * f;
        return this;
    }

    /**
     * adds the scaled values of an other scaled vector to a copy of this one
     *
     * @param v the input vector
     * @param f the factor with which the vector v will be multiplied
     * @return a new vector holding the result
     * @see Vector2D.addScaled(Vector2D, double)
     */
    public final Vector2D plusScaled(final Vector2D v, double f)
    {
        Vector2D n = new Vector2D(this);
        n.x += v.x * f;
        n.y += v.y * f;
        return n;
    }

    /**
     * subtracts the values of another vector from this one
     *
     * @param v the input vector
     * @return a reference to this vector for concatenation
     * @see Vector2D.minus(Vector2D)
     */
    public final Vector2D subtract(final Vector2D v)
    {
        this.x -= v.x;
        this.y -= v.y;
        return this;
    }

    /**
     * subtracts the values of another vector from a copy of this one
     *
     * @param v the input vector
     * @return a new vector holding the result
     * @see Vector2D.subtract(Vector2D)
     */
    public final Vector2D minus(final Vector2D v)
    {
        return new Vector2D(this).subtract(v);
    }

    /**
     * @param ox the x location of the other point
     * @param oy the y location of the other point
     * @return the planar distance between this point and the other point
     */
    public final double distanceToCoords(double ox, double oy)
    {
        return GeometryUtils.planarDistance(x, y, ox, oy);
    }

    /**
     * Gets the distance to the input polyline.
     *
     * @param polyline The input polyline.
     * @return The distance from this vector to the input polyline.
     */
    public final double distanceToPolyline(final double[] polyline)
    {
        return GeometryUtils.distanceToPolyline(polyline, this.x, this.y);
    }

    /**
     * @param v the vector to measure to
     * @return the planar (ignoring z, or 2D) distance
     */
    public final double distanceTo(final Vector2D v)
    {
        return GeometryUtils.planarDistance(this.x, this.y, v.x, v.y);
    }

    /**
     * determines the angle between this and an other position
     *
     * @param b the vector to measure to
     * @return the angle
     */
    public final double angleTo(Vector2D b)
    {
        return GeometryUtils.angleBetween(x, y, b.x, b.y);
    }

    /**
     *  @return x, y, as text without format information
     * @see Vector2D.format(NumberFormat)
     */
    @Override
    public String toString()
    {
        // Uses plain double formatting, so (1.0, 2.0) prints as "(1.0, 2.0)".
        return format(null);
    }

    /**
     * @return a String with format (x, y)
     * @see Vector2D.toString()
     */
    public String format(NumberFormat nf)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(nf != null ? nf.format(x) : x);
        sb.append(", ");
        sb.append(nf != null ? nf.format(y) : y);
        sb.append(")");
        return sb.toString();
    }

    /**
     * this method tests for exact equality with the input object this object is
     * considered equal to another if it is instance of Vector2D class and its x
     * and y values are equal to the input vector's x and y values of course
     * this is a very restrictive definition of equality.
     *
     * @param o the object to compare to
     * @return isEqual flag
     * @see Vector2D.equalsWithin(Object, double)
     */
    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        if (o instanceof Vector2D)
        {
            Vector2D oV = (Vector2D) o;
            // Exact comparison. Because NaN != NaN, a vector with a NaN component is never equal
            // to any vector, not even itself, while 0.0 and -0.0 count as equal.
            if (this.x == oV.x && this.y == oV.y)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * this method tests for equality with the input object within a given
     * tolerance in x y positions
     *
     * @param o the object to test equality with
     * @param tolerance the exclusive allowed difference between x y positions
     * of the two vectors
     * @return true only when the input object is a vector and its x and y
     * positions are within tolerance value of this vector
     * @see Vector2D.equals(Object)
     */
    public boolean equalsWithin(Object o, double tolerance)
    {
        boolean result = false;
        // A zero tolerance uses exact equality, because the strict "<" below would otherwise never
        // match.
        if (tolerance == 0)
        {
            result = this.equals(o);
        }
        else
        {
            if (o instanceof Vector2D)
            {
                Vector2D oV = (Vector2D) o;
                // Bounds are exclusive and checked per axis. For example, with a tolerance of 0.1,
                // a difference of exactly 0.1 does not match.
                if (Math.abs(this.x - oV.x) < tolerance && Math.abs(this.y - oV.y) < tolerance)
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * this method gives a hashcode value specific to the x and y properties of
     * this vector
     *
     * @return the integer representation of the 64bit IEEE 754 double value
     */
    @Override
    public int hashCode()
    {
        // Hashes the sum x+y, so (1,2) and (2,1) collide. Vectors that are equal still always hash
        // alike, except for 0.0 and -0.0, whose raw bits differ.
        long x_y = Double.doubleToRawLongBits(x + y);
        return (int) (x_y ^ (x_y >>> 32));
    }

    /**
     * compares the x values of this and the input vector, and the y values
     * when the x values are equal.
     *
     * @param o the input vector
     * @return a value {-1, 0, 1}, the sign of the difference between this
     * vector and the input vector
     */
    public int compareToVector(Vector2D o)
    {
        double xdiff = this.x - o.x;
        // Orders by x, then by y. The sign of the difference is cast to -1, 0 or 1. A NaN
        // difference gives 0.
        return (int) Math.signum(xdiff == 0 ? this.y - o.y : xdiff);
    }
}
