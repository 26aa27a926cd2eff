package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.TabSeparatedFormatter;
import at.ixdavan.bauinf.sensor.lpms.stream.LpmsSample;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import org.apache.log4j.Logger;

/**
 * Turns the sensor's tick counter into wall-clock seconds, discards the first samples after start
 * and detects lost or implausible ticks.
 */
public class LpmsTimeTickFilter extends TabSeparatedFormatter {

	/** Number of invalid samples after reset (e.g., due to zero bias calculation). */
	public static final int INITIAL_INVALID_SAMPLES = 5;

	private static final Logger logger = Logger.getLogger(LpmsTimeTickFilter.class);

	/** Current time offset to be added (subtracted) to (from) the sensor's internal counter. */
	private double timeOffset = -1d;

	/** Last sample count (used for time offset computation). */
	private double lastTick = -1d;

	/** Number of processed samples, used to invalidate the first samples. */
	private int invalidatedCount = 0;

	/** Number of samples with implausible sensor counter differences (used to detect LPMS-B completely resetting its counter). */
	private int implausibleCount = 0;

	/** The static time span between two consecutive sensor sample ticks (in seconds). */
	private final double TICK_PERIOD = 0.015d;
	/** Maximum delay indicating that messages have been skipped. */
	private final double maxLostTime = ConfigRegistry.getConfig("General").getInt(
			"max_lost_samples", 20)
			* TICK_PERIOD;
	/** Maximum amount of implausible samples before an LPMS-B reset is assumed. */
	private final int maxImplausibleSamples = ConfigRegistry.getConfig("General").getInt(
			"max_implausible_samples", 5);

	@Override
	public SensorCommand convert(SensorCommand command) {
		// The first five samples are marked not running; the post-increment keeps invalidatedCount
		// growing, so this applies only once per filter.
		if (invalidatedCount++ < INITIAL_INVALID_SAMPLES) {
			command.setRunning(false);
			logger.debug("invalidated sample #" + (invalidatedCount - 1));
		}
		else {
			LpmsSample sample = (LpmsSample) command;
			DataConfiguration config = sample.getConfig();
			double tick = sample.values[config.sampleCountOffset];
			// The first valid sample anchors the offset so that offset + tick equals the current
			// time in seconds.
			if (timeOffset < 0.0d) {
				double now = (System.currentTimeMillis() / 1000.0);
				timeOffset = now - tick;
				sample.values[config.sampleCountOffset] = now;
			}
			else {
				if (lastTick >= 0d && tick >= lastTick + TICK_PERIOD) {
					boolean plausible = checkTickPlausibility(sample, lastTick, tick);
					if (plausible) {
						if (logger.isDebugEnabled())
							logger.debug(describeMissingTick(tick, plausible));
					}
					else
						logger.error(describeMissingTick(tick, plausible));
				}
				// A non-increasing counter shifts the offset so that the adjusted time continues one
				// tick period after the last one, keeping adjusted times increasing.
				if (lastTick >= tick) {
					// a non-increasing counter is treated as a restart of the counter
					timeOffset += lastTick - tick + TICK_PERIOD;
				}
				double adjusted = timeOffset + tick;
				sample.values[config.sampleCountOffset] = adjusted;
			}
			lastTick = tick;
		}
		return command;
	}

	private String describeMissingTick(double tick, boolean plausible) {
		String message = "missing time tick! last=" + lastTick + ", current=" + tick;
		message += ", plausible=" + plausible + ", implausibleCounter=" + implausibleCount;
		return message;
	}

	/**
	 * A gap larger than max_lost_samples ticks (default 20 × 0.015 s = 0.3 s) is implausible; such
	 * samples are discarded until more than max_implausible_samples occur, then a reset is
	 * requested on the current sample and the counter restarts.
	 */
	private final boolean checkTickPlausibility(LpmsSample sample, double lastTick, double tick) {
		double lostTime = (tick <= lastTick ? tick + Float.MAX_VALUE : tick) - lastTick;
		boolean plausible = (lostTime <= maxLostTime);
		if (!plausible) {
			++implausibleCount;
			if (implausibleCount > maxImplausibleSamples) {
				logger.fatal(implausibleCount + " implausible sample ticks in sequence, reset...");
				sample.setResetRequested(true);
				plausible = true;
				implausibleCount = 0;
			}
			else
				sample.setRunning(false);
		}
		return plausible;
	}

	@Override
	protected double[] extractValues(SensorCommand command) {
		return LpmsSample.getValues((LpmsSample) command);
	}

}
