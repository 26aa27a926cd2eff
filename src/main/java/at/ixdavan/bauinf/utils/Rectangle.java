package at.ixdavan.bauinf.utils;

/**
 * A rectangle based on double values.
 *
 */
public class Rectangle {

    /**
     * The x axis position in 2D space.
     */
    public double x;

    /**
     * The y axis position in 2D space.
     */
    public double y;

    /**
     * The width in 2D space.
     */
    public double width;

    /**
     * The height in 2D space.
     */
    public double height;

    /**
     * Creates an empty rectangle.
     */
    public Rectangle() {
    }

    /**
     * Creates a new rectangle with the specified 2D bounds (position, width and height).
     *
     * @param x
     *          The x axis position of the upper left corner
     * @param y
     *          The y axis position of the upper left corner
     * @param width
     *          The rectangle width
     * @param height
     *          The rectangle height
     */
    public Rectangle(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Creates a copy the specified rectangle.
     *
     * @param other
     *          Another rectangle
     */
    public Rectangle(Rectangle other) {
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
    }

    /**
     * Checks whether the specified position is inside the rectangle.
     *
     * @param x
     *          The x axis position of the point to check
     * @param y
     *          The y axis position of the point to check
     * @return
     *          True if the point is inside the rectangle (lower bound inclusive, upper bound exclusive)
     */
    public boolean contains(double x, double y) {
        double left = this.x;
        double top = this.y;
        // Half-open: points on the right or bottom edge are outside, so adjacent rectangles never
        // both contain a shared edge point.
        return (x >= left
            && y >= top
            && x < (left + width)
            && y < (height + top));
    }

    /**
     * Checks whether the specified position is inside the rectangle.
     *
     * @param x
     *          The x axis position of the point to check
     * @param y
     *          The y axis position of the point to check
     * @return
     *          True if the point is inside the rectangle (lower and upper bound inclusive)
     */
    public boolean containsClosed(double x, double y) {
        double left = this.x;
        double top = this.y;
        return (x >= left
            && y >= top
            && x <= (left + width)
            && y <= (height + top));
    }

    /**
     * Check whether two rectangles are the same.
     *
     * @param other
     *          Another rectangle
     *
     * @return
     *          True, if the rectangles are identical
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof Rectangle) {
            Rectangle rect = (Rectangle) other;
            // Exact double comparison, and hashCode is not overridden to match, so hash-based
            // collections will not treat equal rectangles as equal.
            result = x == rect.x
                && y == rect.y
                && width == rect.width
                && height == rect.height;
        }
        return result;
    }

    /**
     * Checks whether the rectangle is empty, i.e. there are no points inside.
     *
     * @return
     *          True if the rectangle is empty
     */
    public boolean isEmpty() {
        // NaN sizes fail both comparisons, so they do not count as empty.
        return width <= 0 || height <= 0;
    }

    /**
     * Checks whether two rectangles overlap.
     *
     * @param other
     *          Another rectangles
     * @return
     *          True if both rectangles have a non empty intersection
     */
    public boolean intersects(Rectangle other) {
        // Edges that only touch do not intersect, because the comparisons are strict.
        return !(isEmpty() || other.isEmpty())
            && (other.x + other.width) > x
            && (other.y + other.height) > y
            && other.x < (x + width)
            && other.y < (y + height);
    }

    /**
     * Modifies the rectangle's bounds.
     *
     * @param x
     *          The new x axis position
     * @param y
     *          The new y axis position
     * @param width
     *          The new width
     * @param height
     *          The new height
     */
    public void setBounds(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Gets the rectangle's origin.
     *
     * @return
     *          The origin of the upper left corner as 2D vector
     */
    public Vector2D getOrigin() {
        return new Vector2D(x, y);
    }

    /**
     * @return the corner opposite the origin, (x + width, y + height)
     */
    public Vector2D getUpperRight() {
        return new Vector2D(x + width, y + height);
    }

    /**
     * Gets the rectangle's center position.
     *
     * @return
     *          The center as 2D vector
     */
    public Vector2D getCenter() {
        // y is the lower edge (see contains), so (0,0,4,2) gives center (2,1).
        return new Vector2D(x + width / 2, y + height / 2);
    }

    /**
     * Scales the rectangle by applying the specified factor to the width and height. The rectangles origin is adapted, so that the area growth is distributed
     * evenly in all directions.
     *
     * @param factor
     *          The scaling factor (x >= 0)
     * @return
     *          This rectangle
     */
    public Rectangle scale(double factor) {
        // compute scaled width and height
        double scaledWidth = width * factor;
        // A factor below 1 shrinks the rectangle and moves its origin inward; a negative factor
        // would give a negative width.
        double scaledHeight = height * factor;
        // adapt origin to scale from the center
        x -= (scaledWidth - width) / 2;
        // y moves like x. For example, scaling (0,0,2,2) by 2 gives x = -1 and y = -1.
        y -= (scaledHeight - height) / 2;
        // store scaled dimensions
        this.width = scaledWidth;
        this.height = scaledHeight;
        return this;
    }
    
    @Override
    public String toString() {
        
        // getClass().toString() prints "class " followed by the full class name.
        StringBuilder result = new StringBuilder(this.getClass().toString());
        result.append(" [x=").append(x).append(", y=").append(y);
        result.append(", width=").append(width).append(", height=").append(height)
                .append(']');
        return result.toString();
    }
}
