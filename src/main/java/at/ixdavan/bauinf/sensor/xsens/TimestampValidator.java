package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.TabSeparatedFormatter;
import at.ixdavan.bauinf.sensor.xsens.command.MeasurementMessage;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import org.apache.log4j.Logger;

/**
 * Attempts to reconstruct missing or doubled time ticks in packet flow.
 * The tick counter wraps around at 65536, which corresponds to 655.36 seconds; 
 * such wrap-arounds are compensated using a reference time based on the 
 * system clock. Implausible tick jumps invalidate the sample, and too many 
 * of them in sequence flag the sample for a reset.
 */
public class TimestampValidator extends TabSeparatedFormatter {
	public static final int DEFAULT_SKIP_COUNT = 5;
	
	private static final Logger log = Logger.getLogger(TimestampValidator.class);
	
	private final int skipCount;
	private final int maxLostSamples;
	private final int maxImplausibleSamples;
	
	private double referenceTime = -1.0;
	private int lastTick = -1;
	private int sampleCount = 0;
	private int implausibleCounter = 0;
	
	public TimestampValidator(boolean useConfig, int skipCount) {
		this.skipCount = skipCount;
		
		if(useConfig) {
			maxLostSamples = ConfigRegistry.getConfig("General").getInt("max_lost_samples", 20);
			maxImplausibleSamples = ConfigRegistry.getConfig("General").getInt("max_implausible_samples", 5);
		} else {
			maxLostSamples = 20;
			maxImplausibleSamples = 5;
		}
	}
	
	public TimestampValidator(boolean useConfig) {
		this(useConfig, DEFAULT_SKIP_COUNT);
	}
	
	@Override
	public SensorCommand convert(SensorCommand command) {
		// The first skipCount samples, 5 by default, are only marked not running and keep their
		// raw ticks.
		if(sampleCount++ < skipCount) {
			/* the first samples are invalidated */
			command.setRunning(false);
			log.debug("invalidated sample #" + (sampleCount - 1));
		} else {
			MeasurementMessage cmd = (MeasurementMessage) command;
			DataConfiguration dc = cmd.getConfig();
			
			/* scale to seconds */
			int ticks = (int) Math.round(cmd.values[dc.sampleCountOffset]);
			// Ticks count hundredths of a second, e.g. 12345 ticks gives 123.45 s.
			double dataSeconds = ticks / 100.0;
	
			boolean plausible = true;
			if(referenceTime < 0) {
				/* use system time as reference for now */
				double now = System.currentTimeMillis() / 1000.0;
				
				/* used for compensating 0x10000 tick jumps */
				referenceTime = now - dataSeconds;
				
				cmd.values[dc.sampleCountOffset] = now;
			} else {
				if(lastTick >= 0) {
					// The expected tick is the last one plus one, wrapping, so 65535 followed by 0
					// counts as regular.
					if(ticks != ((lastTick + 1) & 0xFFFF)) {
						plausible = checkTickPlausibility(cmd, lastTick, ticks);
						if(plausible) {
							if(log.isDebugEnabled())log.debug(describeTick(ticks, plausible));
						} else {
							log.error(describeTick(ticks, plausible));
						}
					} //else: all right.
				}
				
				// A tick not above the last one is taken as a counter wrap, so the reference moves
				// on by one full period of 655.36 s.
				if(lastTick >= ticks && plausible) {
					referenceTime += 655.36;
				}
				
				double newValue = dataSeconds + referenceTime;
				
				cmd.values[dc.sampleCountOffset] = newValue;
			}
			
			// Implausible samples leave lastTick unchanged, so the next gap is measured from the
			// last plausible tick.
			if(plausible) {
				implausibleCounter = 0;
				lastTick = ticks;
			}
		}
		
		return command;
	}
	
	private String describeTick(int currentTick, boolean plausible) {
		String txt = "missing time tick! last=" + lastTick + ", current=" + currentTick;
		txt += ", plausible=" + plausible + ", implausibleCounter=" + implausibleCounter;
		return txt;
	}
	
	private final boolean checkTickPlausibility(MeasurementMessage cmd, 
			int lastTick, int currentTick) {
		boolean result = true;
		
		boolean stepsOkay;
		// The distance allows for a wrap, e.g. last 65530 and current 4 gives 10.
		int distance = currentTick <= lastTick ? 
				currentTick + 0x10000 - lastTick : currentTick - lastTick;
		
		if(distance <= maxLostSamples) {
			stepsOkay = true;
		} else {
			stepsOkay = false;
			implausibleCounter++;
			
			// Once the limit is passed the sample is flagged for a reset, not dropped, and the
			// method returns true so it is taken as the new tick base.
			if(implausibleCounter > maxImplausibleSamples) {
				/* (unregular) restart of acquisition */
				log.fatal(implausibleCounter +  " implausible sample ticks in sequence, reset...");
				
				cmd.setFlagged(true);
				implausibleCounter = 0;
				return result;
			} else {
				cmd.setRunning(false);
			}
		}
		result = stepsOkay;
		
		return result;
	}

	@Override
	protected double[] extractValues(SensorCommand command) {
		return MeasurementMessage.getValues((MeasurementMessage) command);
	}
}
