/*
 * Placeholder track owner that only carries a name: listener registration is ignored, and id and
 * name both return that name.
 */
package at.ixdavan.bauinf.position;

class NamedPositionSource implements TrackOwner {
	private final String name;

	public NamedPositionSource(String name) {
		this.name = name;
	}

	@Override
	public void setSource(PositionListener listener) {}

	@Override
	public void unregisterTrack(PositionListener listener) {}

	@Override
	public String getId() {
		return name;
	}

	@Override
	public String getName() {
		return getId();
	}
}
