package com.beltavio.db.stream;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * An {@link InputStream} which closes any resources it's built from when all data was read from it or {@link #close()} is called. Closing means
 * {@link ResultSet#close() Closing} the associated {@link ResultSet} and {@link InputStream#close() Closing} the wrapped stream.
 */
public class ResultSetInputStream extends InputStream {
  /**
   * Read and close failures are logged here because close() itself never throws.
   */
  private static final Logger LOG = Logger.getLogger(ResultSetInputStream.class);

  /**
   * False once resources are released, either by close() or by reaching the end of the data.
   */
  private boolean open = true;
  /**
   * True only after an explicit close(). It separates that case from plain exhaustion: after
   * exhaustion reads return -1, after close() they throw.
   */
  private boolean closed = false;
  private ResultSet resultSet;
  private InputStream inputStream;
  private int remaining;

  /**
   * Creates a new {@link ResultSetInputStream}.
   * 
   * @param resultSet
   *          the {@link ResultSet} which provided the stream; will be closed when no more data is available from the stream.
   * @param inputStream
   *          the stream
   * @param bytesAvailable
   *          the number of bytes expected to be available from the stream.
   */
  public ResultSetInputStream(ResultSet resultSet, InputStream inputStream, int bytesAvailable) {
    // Checked only when assertions are enabled. A value of 0 or less makes the first read release
    // the resources.
    assert bytesAvailable > 0;
    this.resultSet = resultSet;
    this.inputStream = inputStream;
    this.remaining = bytesAvailable;
  }

  @Override
  public int available() {
    // This is the count given to the constructor minus the bytes read so far. It is not asked of
    // the wrapped stream, and it drops to 0 once resources are released.
    return remaining;
  }

  @Override
  public int read() throws IOException {
    int result = -1;
    // When the stream is exhausted but close() was not called, this branch is skipped and -1 is
    // returned.
    if (open) {
      try {
        result = inputStream.read();
      } catch (IOException e) {
        LOG.error("could not read from stream", e);
        close();
        throw e;
      }
      // End of stream forces the count to 0 even if fewer bytes arrived than expected, so the
      // resources get released.
      this.remaining = (result == -1 ? 0 : this.remaining - 1);
      closeIfExhausted();
    } else if (closed) {
      throw new IOException("stream already closed");
    }
    return result;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int count = -1;
    if (open) {
      try {
        count = inputStream.read(b, off, len);
      } catch (IOException e) {
        LOG.error("could not read from stream", e);
        close();
        throw e;
      }
      // For example, 100 remaining and a read of 40 leaves 60. Returning -1 zeroes it.
      this.remaining = count == -1 ? 0 : this.remaining - count;
      closeIfExhausted();
    } else if (closed) {
      throw new IOException("stream already closed");
    }
    return count;
  }

  /** @see java.io.InputStream#close() */
  @Override
  public void close() {
    // This is set before the release so that later reads throw instead of returning -1.
    closed = true;
    releaseResources();
  }

  /**
   * Releases as soon as the expected byte count is consumed, without waiting for the wrapped
   * stream to return -1.
   */
  private void closeIfExhausted() {
    if (remaining <= 0) {
      releaseResources();
    }
  }

  private void releaseResources() {
    // This guard makes the release run at most once, whether it is triggered by close(), by
    // exhaustion or by a read error.
    if (open) {
      if (resultSet != null) {
        try {
          resultSet.close();
        } catch (SQLException e) {
          LOG.error("could not close result set", e);
        }
        resultSet = null;
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          LOG.error("could not close input stream", e);
        }
        resultSet = null;
      }
    }
    open = false;
    remaining = 0;
  }

}
