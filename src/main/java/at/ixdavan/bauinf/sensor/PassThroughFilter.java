package at.ixdavan.bauinf.sensor;

import java.util.List;

public class PassThroughFilter extends PositionFilter {
    /**
     * @param positions         the list of not yet filtered positions
     * @return                  the unchanged list of positions 
     */
    @Override
    public List<RawPosition> filter(List<RawPosition> positions) {
        // Returns the same list instance, not a copy.
        return positions;
    }
}
