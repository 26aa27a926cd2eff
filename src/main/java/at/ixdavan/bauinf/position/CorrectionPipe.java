/*
 * Builds a pipeline from a source through a user heading/location correction, an optional GPS
 * track matcher and an optional plausibility filter, and applies manual input to it. Manual
 * positions and heading changes briefly intercept the link into the user correction, so live
 * source positions are recorded and held back while the manual value is applied, then replayed.
 * setSource opens a longer correction phase that uses a copy of the correction as interceptor, and
 * reset closes it; isActive reports whether that phase is open.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.plausibility.BimPlausibilityManager;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.plausibility.GpsTrackMatcher;
import at.ixdavan.bauinf.plausibility.HeadingLocationCorrection;
import at.ixdavan.bauinf.plausibility.PlausibilityCheck;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sensor.xsens.XsensDataTransform;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import org.apache.log4j.Logger;

public class CorrectionPipe extends Pipeline implements PlausibilityCheck {

	@SuppressWarnings("unused")
	private final static boolean ENABLED = true;
	
	private final static Logger LOG3 = Logger.getLogger(CorrectionPipe.class);
	
	/**
	 * flag for deciding, whether manual correction may access the low-level
	 * 		heading adjustment or must be done by altering the local position
	 */
	public final static boolean PASS_USER_CORRECTION = ConfigRegistry
			.getConfig("General").getBoolean("pass_user_correction_to_xsensdatatransform", false);

	/**
	 * correction state helper for detecting if the extensive correction phase has been
	 * 		passed through or is currently in progress
	 */
	private HeadingLocationCorrection correction;
	
	/**
	 * If true, the first manual position gets the current system time in seconds; otherwise it
	 * starts at zero.
	 */
	private boolean useSystemTime;
	
	private final HeadingLocationCorrection userCorrection;
	private final GpsTrackMatcher extraCorrection;
	private BimPlausibilityManager filter;
	
	public CorrectionPipe(
			PositionProviderComponent source, 
			BimPlausibilityManager positionCorrector, 
			boolean useSystemTime,
			CoordinateTransform geoReference) 
	{
		this(source, positionCorrector, useSystemTime, geoReference, null);
	}
	
	public CorrectionPipe(
			PositionProviderComponent source, 
			BimPlausibilityManager positionCorrector, 
			boolean useSystemTime,
			CoordinateTransform geoReference,
			GpsTrackMatcher extraCorrection) 
	{
		this.useSystemTime = useSystemTime;
		
		// The order of addElement calls fixes the flow; each later element must accept positions,
		// and the last one must provide them.
		addElement(source);	
		userCorrection = new HeadingLocationCorrection(
				ChangeCause.USER, source.getTrack().getDeviceId());
		addElement(userCorrection);
		// Besides its place in the chain, the user correction also listens directly to the
		// application's position source, as does the matcher below.
		ApplicationState.getPositionSource().addListener(userCorrection);
		
		this.extraCorrection = extraCorrection;
		if (this.extraCorrection != null) {
			addElement(this.extraCorrection);
			ApplicationState.getPositionSource().addListener(this.extraCorrection);
		}
		
		if (positionCorrector != null) { 
			this.filter = positionCorrector;
			addElement(this.filter);
		}
		
		// The reference goes to the last element, so the whole chain's output is globalized;
		// getLastSource throws if that element provides no positions.
		if (geoReference != null)
			getLastSource().setReference(geoReference);
	}
		
	
	// ----------------------------------------------
	// PlausibilityCheck interface
	// ----------------------------------------------
	
	@Override
	public void setSource(PositionListener listener) 
	{ 
		// A fresh copy for each phase receives live positions while the real userCorrection's
		// input is recorded and held back.
		this.correction = userCorrection.copy();
		
		if (listener != null) {
			this.correction.setSource(listener);
		}
		
		this.startInterception(true, this.correction, this.userCorrection);
		LOG3.debug("extensive correction started");
	}

	
	@Override
	public void reset() {
		// Does nothing without a running interception; otherwise the held positions are replayed
		// into userCorrection.
		if (isIntercepting()) {
			assert this.correction != null;
							
			stopInterception();
			this.correction = null;
			LOG3.debug("extensive correction finished");
		}
	}

	
	@Override
	public boolean isActive() {
		return this.correction != null;
	}


	@Override
	public void setThreshold(double threshold) {
		// Outside a correction phase, a short interception brackets the change, so source
		// positions arriving meanwhile are held and replayed afterwards; during a phase, the
		// phase's interception already holds them.
		if (!isActive()) {
			this.startInterception(true, null, this.userCorrection);
		}
		
		// With the flag set and an XsensDataTransform at the head of the pipe, the heading goes
		// straight to that transform.
		if (PASS_USER_CORRECTION
				&& getElements().size() > 0
				&& getElements().get(0) instanceof XsensDataTransform) 
		{
			((XsensDataTransform)getElements().get(0)).setHeading(threshold);
		}
		else {
			// The argument acts as a relative change; example: a current correction of 10 and an
			// argument of 5 set the heading to 15.
			threshold += this.userCorrection.getHeadingCorrection();
			this.userCorrection.setHeading(threshold);
		
			TimestampedPosition pos = this.userCorrection.getTrack().getLastPosition();
			if (pos == null || this.userCorrection.getOffset().equals(pos)) {
				pos = new TimestampedPosition();
				this.userCorrection.applyGlobalization(pos, pos);
			}
		}
		
		if (!isActive()) {
			this.stopInterception();
		}
	}
	

	@Override
	public void setPosition3D(double x, double y, double z) {
		addPositionDetailed(null, x, y, z, true);
	}

	
	@Override
	public void setPosition2D(double x, double y) {
		
		addPositionDetailed(null, x, y, 0, false);
	}
	
	
	public void addPositionAt(Double timestamp, double x, double y) {
		addPositionDetailed(timestamp, x, y, 0, false);
	}

	
	// ----------------------------------------------
	// private methods
	// ----------------------------------------------
	
	private void addPositionDetailed(
			Double timestamp, double x, double y, double z, boolean addZCoord) 
	{	
		
		if (!isActive()) {
			this.startInterception(true, null, this.userCorrection);
		}
		
		TimestampedPosition position = computePosition(timestamp, x, y, z, addZCoord);
		this.userCorrection.publishUncorrected(position);
		
		if (!isActive()) {
			this.stopInterception();
		}
	}
	
	
	/**
	 * Timestamp: an explicit value wins; otherwise the last corrected position's timestamp plus 1
	 * ms, or, for the first position, the system time in seconds or zero. Example: a last position
	 * at 12.000 s gives 12.001 s.
	 */
	private TimestampedPosition computePosition(
			Double timestamp, double x, double y, double z, boolean addZCoord) 
	{
		double timestamp1;
		
		TimestampedPosition pos = this.userCorrection.getTrack().getLastPosition();
		
		if (pos == null) {
			pos = new CorrectedPosition();	
			timestamp1 = this.useSystemTime ? System.currentTimeMillis()/1000. : 0.;
		}
		else {
			timestamp1 = pos.timestamp+.001;
		}

		timestamp1 = timestamp != null ? timestamp.doubleValue() : timestamp1;
		// Without a z value, the z of the last position is kept, or that of a fresh
		// CorrectedPosition when none exists.
		z = addZCoord ? z : pos.z;
		TimestampedPosition position = new TimestampedPosition(timestamp1, x, y, z);
		
		if (PASS_USER_CORRECTION
				&& getElements().size() > 0
				&& getElements().get(0) instanceof XsensDataTransform) 
		{
			((XsensDataTransform)getElements().get(0)).setLastPosition(
					ApplicationState.getLocalToGlobal().transformPoint(position));
		}
		else {
			// Otherwise the user correction's offset is shifted using the new position and the
			// previous one.
			this.userCorrection.shiftOffset(position, pos);
		}
		return position;
	}
}
