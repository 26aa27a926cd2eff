/*
 * Writes one track's positions to a file, shifted so the first written position becomes the origin
 * in space and time. The constructor writes the track's history and then gets live positions as a
 * listener; close detaches and closes the file. The output directory comes from configuration,
 * falling back to the working directory.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.io.FileUtils;
import at.ixdavan.bauinf.io.PositionFile;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Configuration;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class TrackFileWriter implements PositionListener {
	
	private final static Logger LOG = Logger.getLogger(TrackFileWriter.class);
	
	public static final String OUTPUT_DIR;
	
	static {
		Configuration config = ConfigRegistry.getConfig("General");
		
		// Kept when the key is missing or the directory is not writable.
		String dir = ".";
		
		if (config.hasProperty("track_output_dir")) {
			File dirHandle = config.getFile("track_output_dir", ".");
			if (FileUtils.isWritable(dirHandle))
				dir = dirHandle.getAbsolutePath();
			else
				LOG.error("track_output_dir either is not a directory or could not be created: " + dirHandle);
		}
		else
			LOG.error("config problem: save_track_to_file = true but track_output_dir not available");
		
		OUTPUT_DIR = dir;
	}

	private TimestampedPosition firstPosition;
	private PositionFile file;
	private PositionTrack track;
	
	public TrackFileWriter(PositionTrack track, File outputFile) throws IOException {
		this.file = PositionFile.createWriter(outputFile, false);
		this.track = track;
		
		// Holding this monitor while the history is written makes live positions, whose onPosition
		// is synchronized, wait until it is done, which keeps file order.
		synchronized (this) {
			for (TimestampedPosition pos : this.track.takeSnapshot(this, true))
				onPosition(this.track, pos);
		}
	}
	
	public synchronized void close() {
		if (this.track != null) {
			this.track.unregisterTrack(this);
			this.track = null;
		}
		
		if (this.file != null) {
			this.file.close();
			this.file = null;
		}
	}
	
	@Override
	public synchronized void onPosition(TrackOwner provider, TimestampedPosition position) {
		// After close, track and file are both null, so the call is accepted but nothing is
		// written.
		if (provider == this.track || this.track == null) {
			if (this.track != null && this.file != null) {
				if (this.firstPosition == null) {
					this.firstPosition = new TimestampedPosition(position);
				}
				
				TimestampedPosition position1 = new TimestampedPosition(position);
				// Example: a first position at t=100 s, (10,5,0) and a later one at t=101.5 s,
				// (12,5,0) are written as t=1.5 s, (2,0,0); the first is written as all zeros.
				position1.subtract(firstPosition);

				// timestamps relative to the first position
				position1.timestamp -= firstPosition.timestamp;

				this.file.writePosition(position1);
			}
		}
		else {
			LOG.error("received position from unknown source: " + provider);
		}
	}
}
