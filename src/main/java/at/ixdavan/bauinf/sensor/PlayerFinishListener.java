/*
 * Stops the sensor sources of one replay once the player feeding them finishes. The listener holds
 * that player and its source list. On finish, each source is first deregistered from the
 * SensorManager by its id and then stopped. Finish events from other players are only logged.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.player.Player;
import at.ixdavan.bauinf.player.PlayerListenerAdapter;

import java.util.List;

import org.apache.log4j.Logger;

class PlayerFinishListener extends PlayerListenerAdapter {
	
	private static final Logger LOG = Logger.getLogger(PlayerFinishListener.class);
	private final SensorManager manager;
	private final Player player;
	private final List<SensorSource> sensors;
	
	public PlayerFinishListener(
			SensorManager sensorManager, 
			Player player,
			List<SensorSource> detectedSensors) {
		this.manager = sensorManager;
		this.player = player;
		this.sensors = detectedSensors;
	}
	
	@Override
	public void onFinish(Player player) {
		// Compares by reference, so only the exact Player instance given at construction triggers
		// the shutdown.
		if (this.player == player) {
			for (SensorSource bc: sensors) {
				manager.stopSensor(bc.getInfo());
				bc.stop();
			}
		}
		else {
			LOG.debug("unknown player instance finished: " + player + " (known: " + this.player + ")");
		}
	}
}
