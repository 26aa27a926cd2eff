package com.beltavio.android.backend.sensor;

import android.bluetooth.BluetoothSocket;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.yei.commands.ResetCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sensor connection over a bluetooth socket.
 */
public class BluetoothSensorConnection extends BluetoothImuSensor
{
	private OutputStream outputStream;
	
	public BluetoothSensorConnection(BluetoothSocket socket)
	{
		super(socket);
	}
	
	/**
	 * The output stream is kept in a field so that reset() can send on it later. If the streams
	 * cannot be obtained the command is not run and false is returned.
	 */
	@Override
	public boolean accept(SensorCommand command)
	{
		InputStream inputStream = null;
		outputStream = null;
		try
		{
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if (inputStream != null)
		{
			command.execute(outputStream, inputStream);
			return command.getRunning();
		}
		return false;
	}

	@Override
	public void reset()
	{
		// reset() relies on the output stream stored by an earlier accept(); without one, no
		// command is sent before the socket is closed.
		if (socket != null)
		{
			try
			{
				// send the reset command, then close the socket
				byte[] resetCommand = ResetCommand.getBytes();
				
				if (outputStream != null)
				{
					outputStream.write(resetCommand);
					outputStream.flush();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// The socket is cleared even when the write or close fails, so reset() runs at
				// most once per connection.
				try
				{
					socket.close();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
				socket = null;
			}
		}
	}
}
