/*
 * Downloads a URL over HTTP GET, either into memory through fetch or into a file through
 * downloadFile, reading the body in 65535-byte chunks. Both paths record their outcome in the
 * shared error field. Each run resets that field to null when it starts, and fetch reads it right
 * after the download to build its ByteResult. cancel sets a flag that the running read loop checks
 * after each chunk, and the loop clears the flag again when it stops. One instance therefore
 * tracks one download at a time.
 */
package com.beltavio.android.backend.sync;

import android.util.Log;

import at.ixdavan.bauinf.comm.HttpGetter;
import at.ixdavan.bauinf.comm.TelemetryListener;
import at.ixdavan.bauinf.comm.ByteResult;

import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.utils.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader implements HttpGetter
{

	private static String logTag = HttpDownloader.class.getSimpleName();

	private final boolean enabled = true;

	/**
	 * Margin applied to the advertised content length for the free-space check and for the
	 * progress total, so a 100-byte body counts as 110.
	 */
	private final float sizeFactor = 1.1f;

	/**
	 * Set by cancel, possibly from another thread, and consumed by whichever read loop sees it
	 * next.
	 */
	private boolean aborted = false;

	private Error error = null;

	/**
	 * Returns the whole body, or null when error ends up non-null; a cancelled read also yields
	 * null because finally drops the buffered bytes.
	 */
	private byte[] fetchBytes(final URL url)
	{
		byte[] data = null;
		error = null;
		InputStream in = null;
		HttpURLConnection connection = null;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		try
		{
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				in = connection.getInputStream();

				final byte[] buffer = new byte[65535];
				int len = 0;
				while ((len = in.read(buffer, 0, buffer.length)) != -1)
				{
					out.write(buffer, 0, len);
					// Checked after the chunk is written, so cancellation takes effect only at a
					// chunk boundary.
					if (aborted)
					{
						Log.d(logTag, "HTTP_GET aborted");
						error = Error.DOWNLOAD_ABORTED;
						// Cleared here so the next download on this instance does not stop at
						// once.
						aborted = false;
						break;
					}
				}
			}
			else
			{
				error = Error.UNSPECIFIED;
			}
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			// Any I/O failure, from connecting to reading, is reported as NO_ROUTE_TO_HOST.
			error = Error.NO_ROUTE_TO_HOST;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			error = Error.UNSPECIFIED;
		}
		finally
		{
			try
			{
				if (error == null)
				{
					out.flush();
					data = out.toByteArray();
				}
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				error = Error.UNSPECIFIED;
				data = null;
			}
			try
			{
				out.close();
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		return data;
	}

	/**
	 * Streams the body into destFile and, when listener is not null, reports progress and a final
	 * status to it; returns true only when error is still null at the end.
	 */
	private boolean downloadToFile(final URL url, final File destFile, final TelemetryListener listener)
	{
		error = null;
		InputStream in = null;
		FileOutputStream out = null;
		HttpURLConnection connection = null;
		boolean success = false;

		try
		{
			// FileOutputStream creates or empties destFile before any request is made, so a failed
			// or cancelled download leaves an empty or partial file behind.
			out = new FileOutputStream(destFile);
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				String contentType = connection.getContentType();
				// An HTML response is taken as an error page rather than the file, and nothing is
				// written.
				if (contentType != null && contentType.toLowerCase().contains("text/html"))
				{
					Log.d(logTag, "Aborting download " + " from " + url.toString() + ": " + contentType
							+ " is not a valid HTTP content type for files");
					error = Error.UNSPECIFIED;
				}
				else
				{
					in = connection.getInputStream();

					final double freeFactor = 0.7;
					final long downloadSize = (long)(connection.getContentLength() * sizeFactor);
					// Proceeds only when needed is negative: for a 100 MB body, downloadSize is
					// 110 MB, and with 200 MB free only 140 MB counts, so needed is -30 MB and the
					// download runs.
					long needed = downloadSize - (long)(destFile.getFreeSpace() * freeFactor);
					if (needed < 0)
					{
						long current = 0;
						int progress = 0;

						final byte[] buffer = new byte[65535];
						int len = 0;
						while ((len = in.read(buffer, 0, buffer.length)) != -1)
						{

							out.write(buffer, 0, len);

							if (aborted)
							{
								Log.d(logTag, "HTTP_GET aborted");
								error = Error.DOWNLOAD_ABORTED;
								aborted = false;
								break;
							}

							if (listener != null)
							{
								current += len;
								// A percentage of the inflated size, so a complete 100 MB body
								// ends near 90: after 50 MB of 110 MB this gives 45.
								final int newProgress = (int)(current * 100d / downloadSize);
								// Reports only when the whole-number percentage rises, so at most
								// once per percent.
								if (newProgress > progress)
								{
									progress = newProgress;
									listener.onReport(current, downloadSize, progress, 1, 1);
								}
							}
						}
					}
					else
					{
						error = Error.UNSPECIFIED;
						// With 150 MB free, 105 MB counts against 110 MB, so needed is 5 MB and
						// the toast shows 5.
						Log.e(logTag, "Not enough internal disk space. " + (needed / 1024 / 1024)
								+ " MB more needed to install!");
						AppHelper.showLongToast(AppHelper.getStringRes(StringResources.not_enough_internal_disk_space)
								+ "\n" + (needed / 1024 / 1024 + " "
								+ AppHelper.getStringRes(StringResources.mb_more_needed_to_start)));
					}
				}
			}
			else
			{
				error = Error.UNSPECIFIED;
			}
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			error = Error.NO_ROUTE_TO_HOST;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			error = Error.UNSPECIFIED;
		}
		finally
		{
			try
			{
				if (error == null) out.flush();
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				error = Error.UNSPECIFIED;
			}
			try
			{
				// the stream is missing when the destination file could not be opened
				if (out != null) out.close();
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}

			// Computed in finally so the listener gets a result on every path, including
			// exceptions.
			success = (error == null);

			if (listener != null)
			{
				// Status codes for the listener: 0 for success, 1 for cancelled, 2 for an I/O
				// failure, 7 for any other error.
				int code = 0;
				if (error == Error.DOWNLOAD_ABORTED) code = 1;
				else if (error == Error.NO_ROUTE_TO_HOST) code = 2;
				else if (error != null) code = 7;
				listener.onStatus(success, code);
			}
		}

		return success;
	}


	@Override
	public ByteResult fetch(final URL url)
	{
		Log.d(logTag, "Receiving data " + "from url " + url);

		final byte[] data = fetchBytes(url);

		// Pairs the bytes with the error that fetchBytes left in the shared field.
		final ByteResult result = new ByteResult(data, error);
		Log.d(logTag, "Received data size " + ((data != null) ? data.length : 0) + "B");

		return result;
	}

	public boolean downloadFile(final URL url, final File destFile, final TelemetryListener listener)
	{
		Log.d(logTag, "Receiving file from url " + url);
		final boolean result = downloadToFile(url, destFile, listener);
		// Logs the file's length as found on disk, which is 0 when the file does not exist.
		Log.d(logTag, "Received data size " + destFile.length() + "B for file " + destFile.getAbsolutePath());
		return result;
	}

	@Override
	public void cancel()
	{
		Log.d(logTag, "Received HTTP_GET abort command");
		aborted = true;
	}


}
