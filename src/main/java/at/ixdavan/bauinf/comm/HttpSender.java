package at.ixdavan.bauinf.comm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Wraps one HTTP POST connection: connect() must be called before send(), and close() releases the
 * writer and the connection.
 */
public class HttpSender
{
	private static final int RETRY_COUNT = 2;
	private static final int TIMEOUT_MS = 2000;
	
	private static final Logger LOG =  Logger.getLogger(HttpSender.class);
	private HttpURLConnection connection;
	private OutputStreamWriter writer;
	private final URL url;
	
	public HttpSender(URL url)
	{
		this.url = url;
	}
	
	/**
	 * Sets up the connection to the Server
	 */
	public boolean connect()
	{
		try{
			// openConnection does not touch the network yet, so an IOException here only means the
			// connection object could not be created.
			connection = (HttpURLConnection) url.openConnection();
			// The same 2000 ms limit applies to connecting and to waiting for each read of the
			// response.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			return true;
		}catch(IOException e){
			LOG.error("Unable to connect to Server");
			return false;
		}
	}
	
	/**
	 * Write some data to the server via HTTP POST.
	 * Tries to write the data to the server several times
	 * 
	 * @param data to be sent to server
	 * 
	 * @return true if data was sent to server and the server answered with 200, false otherwise
	 */
	public boolean send(final String data)
	{
		//write all the data & get server response
		boolean retVal = writeWithRetries(data, RETRY_COUNT);
		// The response is read only after a successful write; if every write attempt failed, false
		// is returned without contacting the server again.
		if(retVal){
			long start = System.currentTimeMillis();
			retVal = false;
			try {
				// getResponseCode completes the request, so write errors that were buffered can
				// surface here as an IOException.
				retVal = (connection.getResponseCode() == 200);
				if(!retVal){
					LOG.error(describeResponse(connection));
				} else if(LOG.isDebugEnabled()){
					LOG.debug(describeResponse(connection));
				}
			} catch (SocketTimeoutException e){
				// Measures how long the wait for the response lasted, for the log message only.
				long took = System.currentTimeMillis() - start;
				LOG.error("Data has been sent to server, but there was no" +" response from server in time, waited "+took+"ms", e);
			} catch (IOException e) {
				LOG.error("Error while receiving response from server", e);
			}
		}
		return retVal;
	}
	
	private static String describeResponse(HttpURLConnection connection)
	{
		StringBuilder builder = new StringBuilder("http response: ");
		try {
			builder.append(connection.getResponseCode()).append(' ');
			builder.append(connection.getResponseMessage());
			builder.append(" data in response: '");
			// For a status of 400 or above getInputStream throws; the catch below then logs it,
			// and the text built so far is still returned.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while((line = reader.readLine()) != null){
				builder.append(line).append(' ');
			}
			// Replaces the trailing space after the last line with the closing quote; with an
			// empty body it replaces the space after the opening quote instead.
			builder.setCharAt(builder.length()-1, '\'');
		} catch (Exception e) {
			LOG.error("could not create response info message", e);
		}
		return builder.toString();
	}
	
	/**
	 * Write data to server, and try again if a connection fails.
	 * 
	 * @return true if the data was successfully written
	 */
	private boolean writeWithRetries(final String data, int maxRetries)
	{
		// With RETRY_COUNT 2 the data is written at most twice; a maxRetries of 0 or less means no
		// write at all and a result of false.
		int writeTry = 0;
		boolean doWrite = true;
		while(doWrite && writeTry < maxRetries) {
			++writeTry;
			try{
				// A new writer is made on every attempt, and the field keeps only the last one for
				// close().
				writer = new OutputStreamWriter(connection.getOutputStream());
				writer.write(data);
				writer.flush();
				doWrite = false;
			}catch(SocketTimeoutException e){
				LOG.error("Couldn't contact server in time. Please check the current server credentials", e);
			}catch(IOException e){
				LOG.error("Unable to send message to Server", e);
			}
		}
		return !doWrite;
	}
	
	/**
	 * Close the Connection to the Server
	 */
	public void close()
	{
		try {
			if(writer != null){
				writer.close();
			}
		} catch (IOException e) {
			LOG.error("Error: Connection to Server not closed successfully");
		}
		if(connection != null){
			connection.disconnect();
		}
	}
}
