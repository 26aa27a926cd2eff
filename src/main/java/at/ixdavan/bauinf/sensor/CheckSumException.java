package at.ixdavan.bauinf.sensor;

import java.io.IOException;

/**
 * which is thrown when message sent from the sensor to the host are in some
 * way corrupted.
 */
public class CheckSumException extends IOException {
	
	private static final long	serialVersionUID	= 1L;
	
}
