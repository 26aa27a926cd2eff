/*
 * Groups line pairs that join the same two areas, each pair tagged with a PairType. The first pair
 * fixes which two areas the group stands for: addPair asserts that new pairs match it, and
 * connects looks only at it. Matching of lines and areas ignores order.
 */
package at.ixdavan.bauinf.model.ips;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Connection implements Iterable<Connection.LinePair> {

    private List<LinePair> pairs = new ArrayList<LinePair>();

    public void addPair(Line line1, Line line2, LinePair.PairType type) {
        LinePair linePair = new LinePair(line1, line2, type);

        // Each new pair is checked against the first pair only; with assertions disabled, a
        // mismatching pair is stored anyway.
        if (pairs.size() > 0) {
            LinePair firstPair = pairs.get(0);
            assert firstPair.matchesPair(linePair);
        }

        pairs.add(linePair);
    }

    @Override
    public Iterator<LinePair> iterator() {
        return pairs.iterator();
    }

    public int size() {
        return pairs.size();
    }

    public boolean connects(Area area1, Area area2) {
        // An empty connection connects nothing.
        return pairs.size() > 0 && pairs.get(0).connectsAreas(area1, area2);
    }

    public LinePair findPair(Line line1, Line line2) {
        for (LinePair pair : pairs) {
            if (pair.connectsLines(line1, line2))
                return pair;
        }

        return null;
    }

    /**
     * One link between two lines, usually of different areas; line order does not matter for
     * matching.
     */
    public static class LinePair {

        /**
         * The initializer is overwritten by the constructor, and the field is public and mutable
         * afterwards.
         */
        public PairType pairType = PairType.getDefault();
        public final Line line1;
        public final Line line2;

        LinePair(Line line1, Line line2, PairType pairType) {
            this.line1 = line1;
            this.line2 = line2;
            this.pairType = pairType;
        }

        public boolean matchesPair(LinePair pair) {
            return connectsAreas(pair.line1.getParent(), pair.line2.getParent());
        }

        /**
         * If line1's area equals area1, line2's must equal area2; otherwise the swapped assignment
         * is tried.
         */
        private boolean connectsAreas(Area area1, Area area2) {
            return line1.getParent().equals(area1) ? line2.getParent().equals(area2)
                    : (line1.getParent().equals(area2) && line2.getParent().equals(area1));
        }

        public boolean connectsLines(Line line1, Line line2) {
            boolean result = false;
            if (this.line1.equals(line1))
                result = this.line2.equals(line2);
            else if (this.line1.equals(line2))
                result = this.line2.equals(line1);
            return result;
        }

        public enum PairType {

            GLUE,
            DOOR,
            WINDOW
            ;

            /**
             * Expects the lower-case form from toString, e.g. "door".
             */
            public static PairType fromString(String name) {
                PairType result = null;

                for (PairType pairType : PairType.values()) {
                    if (pairType.toString().equals(name)) {
                        result = pairType;
                        break;
                    }
                }

                if (result == null) {
                    throw new RuntimeException("unknown type: '" + name + "'");
                }

                return result;
            }

            public static PairType getDefault() {
                return GLUE;
            }

            public boolean isGlue() {
                return this == getDefault();
            }

            public static boolean isValidName(String name) {
                boolean result = false;

                for (PairType pairType : PairType.values()) {
                    if (pairType.toString().equals(name)) {
                        result = true;
                        break;
                    }
                }

                return result;
            }

            @Override
            public String toString() {
                return super.toString().replace('_', '-').toLowerCase(Locale.ENGLISH);
            }
        }
    }
}
