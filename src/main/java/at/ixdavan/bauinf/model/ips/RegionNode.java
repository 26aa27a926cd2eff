package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.Matrix3x3;

public class RegionNode extends ConnectedNode<IPSNode<?, ?>, Building> {
	/**
	 * identity transformation by default, see {@link #changeMapping(CoordinateTransform)}
	 */
	private CoordinateTransform mapping;
	
	public RegionNode(int nodeId) {
		super(nodeId);
		mapping = CoordinateTransform.IDENTITY;
	}
	
	@Override
	public IPSNodeType getNodeType() {
		return IPSNodeType.REGION;
	}

	/**
	 * @return the mapping between the coordinate systems of this environment and the Indoor Positioning System, see {@link #mapping}
	 */
	public CoordinateTransform getMapping() {
		return mapping;
	}

	/** Same as {@link #getMapping()}. */
	public CoordinateTransform getCoordinateTransform() {
		return mapping;
	}
	/**
	 * sets the mapping between the coordinate systems of this environment and the Indoor Positioning System
	 * without transforming the nodes of this region
	 * 
	 * @param mapping the initial mapping
	 */
	public void setMapping(final CoordinateTransform mapping) {
		this.mapping = mapping;
	}
	
	/**
	 * checks whether the current {@link #getMapping()} is explicitly not {@link CoordinateTransform#IDENTITY}
	 * 
	 * @return whether the current {@link #getMapping()} is not "as-built"
	 */
	public boolean isTransforming() {
		return mapping.isTransforming();
	}
	
	/**
	 * replaces the current {@link #getMapping()} and transforms all nodes of this region's sub-graph accordingly
	 * 
	 * @param revisedMapping the adjusted mapping func
	 */
	public void changeMapping(final CoordinateTransform revisedMapping) {
		// Refuses a change away from the identity mapping; setMapping sets the first mapping
		// without moving any nodes.
		if (mapping.isIdentity())
			throw new IllegalStateException("the region must have a non-identity mapping to allow change of mapping");
		
		// apply the changes on all and to all points
		applyTransform(CoordinateTransform.concatenate(mapping, revisedMapping), CoordinateTransform.sumOffsets(mapping, revisedMapping));
		
		// Stored only after the nodes were transformed, so a failure inside applyTransform keeps
		// the old mapping.
		this.mapping = revisedMapping;
	}

	
	public void transform(Matrix3x3 matrix) {
		applyTransform(matrix, null);
	};
	
	/**
	 * applies a transformation to every point in this region's subgraph:
	 * - the start and end nodes of every {@link Line} get transformed, and the line's length gets shifted
	 * - {@link Area}s whose area type has a constant height get that height shifted
	 * - the layout of each floor gets transformed and its area value shifted
	 * 
	 * @param matrix the transformation applied to the points
	 * @param shiftStretchZ the value added to lengths and heights; can be <code>null</code>, then lines and areas are not shifted
	 */
	private void applyTransform(final Matrix3x3 matrix, final Double shiftStretchZ) {
		// A null shift marks a pure 2D transform that leaves lengths and heights alone.
		final boolean skew = (shiftStretchZ != null);
		final double shiftZ = skew ? shiftStretchZ : 0.;
		
		for (Building b: getChildren())
			for (Floor f: b.getChildren()) {
				for (Area a: f.getChildren()) {
					for (Line l: a.getChildren()) {
						// update internal structure of the set of lines associated with each area
						l.getStartNode().transform(matrix);
						l.getEndNode().transform(matrix);
						// Lines with an unknown (NaN) length keep it unshifted.
						if (skew && !Double.isNaN(l.getLength()))
							l.setLength(l.getLength() + shiftZ);
					}
					
					if (skew && a.getAreaType().hasConstantHeight())
						a.setConstantHeight(a.getConstantHeight() + shiftZ); // only for constant height
				}
				
				if (f.hasLayout()) {
					final Outline l = f.getLayout();
					l.addPointsTo(matrix);
					// This runs even without a shift, adding 0 in that case.
					l.setArea(l.getArea() + shiftZ);
				}
			}
	}
}
