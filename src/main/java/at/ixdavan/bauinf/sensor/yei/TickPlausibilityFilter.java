package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.TabSeparatedFormatter;
import at.ixdavan.bauinf.sensor.yei.protocol.YeiSample;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import org.apache.log4j.Logger;

public class TickPlausibilityFilter extends TabSeparatedFormatter {
	private static final Logger LOG    = Logger.getLogger(TickPlausibilityFilter.class);

	public static final int INITIAL_SKIP_SAMPLES = 5;
	private double tickOffset =-1;
	private double lastTick =-1;
	private static double timeOffset=0.0;

	private int invalidatedCount = 0;
	private int implausibleCount = 0;

	private final double SAMPLE_PERIOD = 0.015;
	private final double maxGap;
	private static int resetTickThreshold = 5;
	private final int maxImplausible;

	public TickPlausibilityFilter(boolean noReset) {
		if(noReset) {
			maxGap = Double.MAX_VALUE;
			maxImplausible = 20;
		}
		else {
			// With the default of 20 lost samples the allowed gap is 20 * 0.015 = 0.3 s; in
			// noReset mode maxGap is unlimited, so no tick counts as a gap.
			maxGap = ConfigRegistry.getConfig("General").getInt("max_lost_samples", 20) * SAMPLE_PERIOD;
			maxImplausible = ConfigRegistry.getConfig("General").getInt("max_implausible_samples", 5);
		}
	};

	@Override
	public SensorCommand convert(SensorCommand cmd) {
		// The counter runs on the increment, so exactly the first INITIAL_SKIP_SAMPLES commands
		// are marked as not running.
		if (invalidatedCount++ < INITIAL_SKIP_SAMPLES) {
			cmd.setRunning(false);
			LOG.debug("invalidated sample #" + (invalidatedCount-1));
		} else {
			YeiSample yeiSample = (YeiSample) cmd;
			final DataConfig config = yeiSample.getConfig();
			// the frame holds a sample count: one count per sample period, scaled to seconds
			double tick = yeiSample.values[config.sampleCountOffset] * SAMPLE_PERIOD;

			// initiate the tick offset (change current tick to last time)
			if (tickOffset <0) {
				// anchor the first tick at the current system time
				final double secondsNow = System.currentTimeMillis()/1000.0;
				// Maps sensor ticks to system seconds; later ticks reuse this offset, e.g. tick 10
				// at 1000 s gives offset 990.
				tickOffset = secondsNow - tick;
				yeiSample.values[config.sampleCountOffset] = secondsNow;
			} else {
				// check the tick against the previous one
				if(lastTick>=0) {
					// Called only once lastTick exists, so the first sample after anchoring is
					// never judged.
					boolean plausible = isPlausible(yeiSample, lastTick,tick+timeOffset);
					if (plausible) {
						if (LOG.isDebugEnabled()) {
							LOG.debug(describeTick(tick + timeOffset, plausible));
						}
					}
					else {
						LOG.error(describeTick(tick + timeOffset, plausible));
					}
				}

				// When the tick runs back by resetTickThreshold seconds or more, timeOffset is set
				// so the new tick continues from the last one; timeOffset is static and shared by
				// all instances.
				if ( lastTick >= timeOffset+tick+resetTickThreshold) {
					timeOffset=lastTick-tick;
				}

				// add offset (computed by first measure) to clock
				double secondsNow = tickOffset + timeOffset + tick;
				yeiSample.values[config.sampleCountOffset] = secondsNow;
			}
			lastTick = timeOffset+tick;
		}

		return cmd;
	}

	private final boolean isPlausible(YeiSample sample, double lastTick2, double tick) {
		if (tick <= lastTick2) {
			// Adding Float.MAX_VALUE ensures dt is larger than any configured maxGap.
			tick += Float.MAX_VALUE; // a tick that did not advance counts as a huge gap
		}
		final double dt = tick-lastTick2;
		boolean result = dt <= maxGap;
		if (!result) {
			// request a reset if more than maxImplausible implausible samples were counted
			if (++implausibleCount > maxImplausible) {
				LOG.fatal(implausibleCount + " implausible sample ticks in sequence, reset...");
				sample.setReset(true);
				implausibleCount = 0;
				return true;
			}
			else {
				// don't use the implausible sample
				sample.setRunning(false);
			}
		}

		return result;
	}

	private String describeTick(double tick, boolean current) {
		String tickInfo = "missing time tick!";
		tickInfo += (" last="+lastTick+", current="+tick);
		tickInfo += (", plausible="+current);
		tickInfo += (", implausibleCounter="+implausibleCount);
		return tickInfo;
	}

	@Override
	protected double[] extractValues(SensorCommand cmd) {
		return YeiSample.valuesOf((YeiSample) cmd);
	}
}
