/*
 * Immutable holder for the six coefficients of a 2D affine transform, printed one per line.
 */
package at.ixdavan.bauinf.model.georef;

public class AffineCoefficients {

    private final double a;
    private final double b;
    private final double e;
    private final double d;
    private final double c;
    private final double f;

    /**
     * The parameter order a, b, e, d, c, f differs from the a to f order that toString prints, so
     * arguments must be matched by name.
     */
    public AffineCoefficients(double a, double b, double e, double d, double c, double f) {
        this.a = a;
        this.b = b;
        this.e = e;
        this.d = d;
        this.c = c;
        this.f = f;
    }

    @Override
    public String toString() {
        // Fixed a, b, c, d, e, f order with no trailing newline after f.
        StringBuilder sb = new StringBuilder();
        sb.append(a).append('\n');
        sb.append(b).append('\n');
        sb.append(c).append('\n');
        sb.append(d).append('\n');
        sb.append(e).append('\n');
        sb.append(f);
        return sb.toString();
    }
}
