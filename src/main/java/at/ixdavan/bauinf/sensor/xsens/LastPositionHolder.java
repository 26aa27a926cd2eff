package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;

import java.util.List;

class LastPositionHolder {
	private long lastUpdateMillis = 0;
	private RawPosition lastPosition = null;
	
	/**
	 * The last position is added to the list of positions if there are none. 
	 * Usually, that list is the result of a filtering operation.
	 * 
	 * @param positions (already filtered) list of positions 
	 */
	public void repeatLastPosition(List<RawPosition> positions) {
		// Does nothing unless at_least_one_position_per_sample_processing is enabled.
		if(XsensDataTransform.atLeastOnePositionPerSample) { 
			if(positions.size() > 0) {
				/* current data is more up-to-date */
				lastPosition = positions.get(positions.size()-1);
				lastUpdateMillis = System.currentTimeMillis();
			}else if(lastPosition != null){
				/* ensure steady data flow */
				double timeOffset = (System.currentTimeMillis() - lastUpdateMillis) / 1000.0 ;
				RawPosition pos = new RawPosition(lastPosition);
				pos.timestamp = timeOffset + lastPosition.timestamp;
				positions.add(pos);
			}
		} 		
	}
}
