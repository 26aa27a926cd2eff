package at.ixdavan.bauinf.utils;

import java.io.Serializable;
import java.text.NumberFormat;

/**
 * this is a 3D vector class for handling simple vector operations this class
 * will not set any of its properties to NaN or remove any existing NaN values
 * on its properties
 *
 */
public class Vector3D implements Serializable
{

    /**
     * X property
     */
    public double x;
    /**
     * Y property
     */
    public double y;
    /**
     * Z property
     */
    public double z;

    /**
     * create an empty vector in 3d-space
     */
    public Vector3D()
    {
    }

    /**
     * this will create a clone of the input vector
     *
     * @param v the input vector
     */
    public Vector3D(final Vector3D v)
    {
        // Copies only the coordinates, so later changes to v do not affect this vector.
        this(v.x, v.y, v.z);
    }

    /**
     * create a new vector in 3D-space by cloning an other double-array
     *
     * @param a the first three values of the input array will be used; if the
     * array is longer additional values will be ignored
     */
    public Vector3D(final double[] a)
    {
        this(a[0], a[1], a[2]);
    }

    /**
     * create a new vector in 3D-space from x y z-input
     *
     * @param x the x position
     * @param y the y position
     * @param z the z position
     */
    public Vector3D(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * create a new vector in 3D-space by cloning a 2D vector
     *
     * @param v the input vector; the z position will be 0
     */
    public Vector3D(final Vector2D v)
    {
        // The z coordinate becomes 0, not NaN.
        this(v.x, v.y, 0);
    }

    /**
     * set the values of this vector to the values of the input vector
     *
     * @param v the input vector
     * @return a reference to this vector for concatenation
     */
    public final Vector3D set(Vector3D v)
    {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
        return this;
    }

    /**
     * set only the x & y values of this vector to the values of the input vector
     * (used for unprojected vectors)
     *
     * @param x the new x value
     * @param y the new y value
     * @return a reference to this vector for concatenation
     */
    public final Vector3D setXY(double x, double y)
    {
        // z is left unchanged.
        this.x = x;
        this.y = y;
        return this;
    }

    /**
     * @return the length (distance between the origin and this vector)
     */
    public final double length()
    {
        // Euclidean length in 3D. For example, (2,3,6) has length 7.
        return Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }

    /**
     * scales the length of this vector by a constant factor
     *
     * @param f the factor to multiply this vector with
     * @return a reference to this vector for concatenation
     * @see Vector3D.scaled(double)
     */
    public final Vector3D scale(final double f)
    {
        this.x *= f;
        this.y *= f;
        this.z *= f;
        return this;
    }

    /**
     * scales the length of a copy of this vector by a constant factor
     *
     * @param f the factor to multiply this vector with
     * @return the scaled copy of this vector
     * @see Vector3D.scale(double)
     */
    public final Vector3D scaled(final double f)
    {
        return new Vector3D(this).scale(f);
    }

    /**
     * adds the values of another vector to this one
     *
     * @param v the input vector
     * @return a reference to this vector for concatenation
     * @see Vector3D.plus(Vector3D)
     */
    public final Vector3D add(final Vector3D v)
    {
        this.x += v.x;
        this.y += v.y;
        this.z += v.z;
        return this;
    }

    /**
     * adds the values of another vector to a copy of this one
     *
     * @param v the input vector
     * @return a new vector holding the result
     * @see Vector3D.add(Vector3D)
     */
    public final Vector3D plus(final Vector3D v)
    {
        return new Vector3D(this).add(v);
    }

    /**
     * subtracts the values of another vector from this one
     *
     * @param v the input vector
     * @return a reference to this vector for concatenation
     * @see Vector3D.minus(Vector3D)
     */
    public final Vector3D subtract(final Vector3D v)
    {
        this.x -= v.x;
        this.y -= v.y;
        this.z -= v.z;
        return this;
    }

    /**
     * subtracts the values of another vector from a copy of this one
     *
     * @param v the input vector
     * @return a new vector holding the result
     * @see Vector3D.subtract(Vector3D)
     */
    public final Vector3D minus(final Vector3D v)
    {
        return new Vector3D(this).subtract(v);
    }

    /**
     * determines the cross-product of two 3D vectors
     *
     * @param a input vector
     * @param b input vector
     * @param r output vector
     * @return r for concatenation
     */
    public final static Vector3D cross(Vector3D a, Vector3D b, Vector3D r)
    {
        // The standard right-handed cross product. r must not be a or b, because the components
        // are overwritten while a and b are still being read.
        r.x = a.y * b.z - a.z * b.y;
        r.y = a.z * b.x - a.x * b.z;
        r.z = a.x * b.y - a.y * b.x;
        return r;
    }

    /**
     * the planar distance between origin and point given by x y coords
     *
     * @param ox the x location of the other point
     * @param oy the y location of the other point
     * @return the distance in 2D between this point's x y and the provided x y
     * coords
     */
    public final double distanceToXY(double ox, double oy)
    {
        return GeometryUtils.planarDistance(x, y, ox, oy);
    }

    /**
     * @param polyline the input polyline
     * @return the distance between (x, y) point and polyline
     */
    public final double distanceToPolyline(final double[] polyline)
    {
        return GeometryUtils.distanceToPolyline(polyline, this.x, this.y);
    }

    /**
     * @param v the other vector
     * @return the planar distance between this vector and other vector given in
     * 3D coords
     */
    public final double planarDistanceTo(final Vector3D v)
    {
        // Ignores z. For example, (0,0,5) and (3,4,0) are 5 apart in the plane.
        return GeometryUtils.planarDistance(this.x, this.y, v.x, v.y);
    }

    /**
     * @param v the other vector
     * @return the planar distance between this vector and other 2D vector
     */
    public final double planarDistanceTo(final Vector2D v)
    {
        return GeometryUtils.planarDistance(this.x, this.y, v.x, v.y);
    }

    /**
     * @param ox the x location of the other point
     * @param oy the y location of the other point
     * @param oz the z location of the other point
     * @return the absolute distance between this points x y z and the other
     * point's x y z
     */
    public final double distanceToCoords(double ox, double oy, double oz)
    {
        return GeometryUtils.spatialDistance(x, y, z, ox, oy, oz);
    }

    /**
     * @param v the other vector
     * @return the absolute distance between this and the other vector
     */
    public final double distanceTo(final Vector3D v)
    {
        // 3D distance, unlike planarDistanceTo, which ignores z.
        return distanceToCoords(v.x, v.y, v.z);
    }

    /**
     * converts this vector to new 2D vector
     *
     * @return 2D vector holding this vector's x and y values
     */
    public final Vector2D toVector2D()
    {
        return new Vector2D(x, y);
    }

    /**
     * converts this vector to an array
     * 
     * @return array holding this vector's x y z values
     */
    public final double[] toArray()
    {
        return new double[]
        {
            this.x, this.y, this.z
        };
    }

    /**
     * @return x, y, z, as text
     */
    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ")";
    }

    /**
     * @return a String with format (x, y, z)
     * @see Vector3D.toString()
     */
    public String format(NumberFormat nf)
    {
        // A null format falls back to toString.
        return nf == null ? toString() : "(" + nf.format(x) + ", " + nf.format(y) + ", " + nf.format(z) + ")";
    }

    /**
     * this method tests for exact equality with the input object this object is
     * considered equal to another if it is instance of Vector3D class and its x
     * y and z values are equal to the input vector's x y and z values of course
     * this is a very restrictive definition of equality.
     *
     * @param o the object to compare to
     * @return isEqual flag
     * @see Vector3D.equalsWithin(Object, double)
     */
    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        if (o instanceof Vector3D)
        {
            Vector3D oV = (Vector3D) o;
            // Exact comparison. A NaN component makes the vector unequal to everything, including
            // itself.
            if (this.x == oV.x && this.y == oV.y && this.z == oV.z)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * this method tests for equality with the input object within a given
     * tolerance in x y z positions
     *
     * @param o the object to test equality with
     * @param tolerance the exclusive allowed difference between x y z positions
     * of the two vectors
     * @return true only when the input object is a vector and its x y and z
     * positions are within tolerance value of this vector
     * @see Vector3D.equals(Object)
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
            if (o instanceof Vector3D)
            {
                Vector3D oV = (Vector3D) o;
                if (Math.abs(this.x - oV.x) < tolerance && Math.abs(this.y - oV.y) < tolerance && Math.abs(this.z - oV.z) < tolerance)
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * this method gives a hashcode value specific to the x y and z properties
     * of this vector
     *
     * @return the integer representation of the 64bit IEEE 754 double value
     */
    @Override
    public int hashCode()
    {
        // Vectors that are equal always produce the same hash.
        long y_bits = Double.doubleToLongBits(this.y);
        long x_y = Double.doubleToLongBits(this.x) | (y_bits | y_bits >> 32);
        long xy_z = x_y | Double.doubleToLongBits(this.z);
        return (int) (xy_z ^ (xy_z >>> 32));
    }
}
