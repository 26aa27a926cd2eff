package at.ixdavan.bauinf.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Write blocks of characters to file asynchronously. Initially queue the given
 * blocks and then actually write them to file in another thread.
 * 
 * Note: this implementation is only for writing characters, no reading or
 * seeking is supported.
 */
public class AsyncFileWriter extends Writer implements Runnable {

    /**
     * Batch size the single-file constructor passes; the writer thread is woken only once this
     * many blocks have queued.
     */
    public static final int DEFAULT_QUEUE_SIZE = 50;
    public static final String THREAD_NAME = "File Writer";

    /**
     * Capacity of the BufferedWriter in chars; writeBatch flushes it after every batch anyway.
     */
    private static final int BUFFER_SIZE = 65536;
    /**
     * Poll interval of flush() while a handed-over batch is still being written.
     */
    private static final long WAIT_MILLIS = 10;

    /** log4j logger */
    private static final Logger LOG = Logger.getLogger(AsyncFileWriter.class);

    /** line separator (uses system property "line.separator") */
    public static final String LINE_SEPARATOR;

    static {
        // If the property cannot be read, "\n" is used so the constant is never left unset.
        String linesep;
        try {
            linesep = System.getProperty("line.separator");
        }
        catch (Exception e) {
            linesep = "\n";
            LOG.fatal("Could not get system property 'line.separator'", e);
        }
        LINE_SEPARATOR = linesep;
    }

    /** Control writer thread */
    private boolean running = true;

    /** thread writing to file */
    private Thread thread = null;

    /**
     * Next batch of blocks to be written to file. This reference is used by the
     * a thread to pick up the blocks for writing. Either pending is
     * <code>null</code> or waiting for file writing this is not
     * <code>null</code>.
     */
    private ArrayList<char[]> pending = null;

    /**
     * Blocks available for being writing to file. Write blocks to this list
     * until {@link #batchSize} blocks have been written.
     */
    private ArrayList<char[]> buffer = new ArrayList<char[]>(DEFAULT_QUEUE_SIZE);

    /** file to be written */
    private final BufferedWriter out;

    /**
     * Limit number of blocks buffered before being written to file.
     * <code>batchSize</code> blocks are written as soon as they have been
     * collected.
     */
    private final int batchSize;

    /**
     * The append flag is passed on to the FileWriter, so an existing file is appended to when it
     * is set and overwritten otherwise.
     */
    public AsyncFileWriter(File file, int batchSize, String threadname,
            boolean append) throws IOException {
        out = new BufferedWriter(new FileWriter(file, append), BUFFER_SIZE);
        this.batchSize = batchSize;
        thread = new Thread(this, threadname);
        // A daemon thread does not keep the JVM alive, so blocks still queued when the program
        // ends without close() are lost.
        thread.setDaemon(true); // auto-kill this thread as soon as main thread
                                // ends
        thread.start();
    }

    public AsyncFileWriter(File file, int batchSize, String threadname)
            throws IOException {
        this(file, batchSize, threadname, false);
    }

    public AsyncFileWriter(File file) throws IOException {
        this(file, DEFAULT_QUEUE_SIZE, THREAD_NAME, false);
    }

    @Override
    public void run() {
        // Reassigned so close() joins the thread that is actually running this loop.
        thread = Thread.currentThread();
        // continue while (explicitly) running or if there is one batch of data
        // not wrote to file yet
        while (running || pending != null) {
            if (pending != null) {
                // pending is cleared only after the batch is written, so flush() waits until
                // this thread is done with it.
                ArrayList<char[]> writeme = pending;
                writeBatch(writeme, out);
                pending = null;
            }
            else {
                try {
                    synchronized (this) {
                        // Woken by queueChars once a batch is full, or by close(); any remaining
                        // blocks in buffer are written after the loop.
                        if (running && pending == null) {
                            wait();
                        }
                    }
                }
                catch (InterruptedException e) {
                    LOG.error("This thread should not be interrupted", e);
                }
            }
        }
        writeBatch(buffer, out);
        LOG.debug("finish thread");
    }

    @Override
    public void write(String str) {
        write(str, 0, str.length());
    }

    @Override
    public void write(String str, int offset, int len) {
        // Only this overload rejects writes after close(); write(int) and write(char[],int,int)
        // still queue blocks, but nothing writes them.
        if (!running) {
            throw new RuntimeException("Thread writing data is not running.");
        }
        // The chars are copied so the caller may reuse its string region; each call becomes one
        // block, so a batch counts calls and not characters.
        char[] sub = new char[len];
        str.getChars(offset, offset + len, sub, 0);
        queueChars(sub);
    }

    @Override
    public void write(int c) {
        queueChars(new char[] { (char) c });
    }

    @Override
    public void close() throws IOException {
        // Must be cleared before notify, or the woken thread would go straight back to waiting and
        // join() would never return.
        running = false;
        // wake up writing thread if waiting on "pending == null"
        // to finally flush buffer and exit then
        synchronized (this) {
            notify();
        }
        try {
            // join() must finish before out.close(), because the thread still writes the remaining
            // buffer to out.
            thread.join(); // wait for writing thread to finish
        }
        catch (InterruptedException e) {
            LOG.error("Flushing data not successful.", e);
        }
        out.close(); // close file
    }

    @Override
    public void flush() {
        // wait for previously flushed data
        while (pending != null) {
            try {
                Thread.sleep(WAIT_MILLIS);
            }
            catch (InterruptedException e) {
                LOG.error("Interruption of busy waiting...", e);
            }
        }
        // write actual buffered data
        if (!buffer.isEmpty()) {
            // Writes on the caller's thread, so the thread may still be writing the batch it just
            // took to out at the same time.
            writeBatch(buffer, out);
            buffer.clear();
        }

    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        // The copy keeps the queued block independent of later changes to cbuf.
        char[] sub = new char[len];
        System.arraycopy(cbuf, off, sub, 0, len);
        queueChars(sub);
    }

    /**
     * Write a block of characters to the file asynchronously. The actual
     * writing has to be done by the writing thread. Here blocks of characters
     * are recorded in a buffer and a {@link #pending} block queue is signaled
     * to thread of how many blocks are in this buffer. If the maximum number in
     * this queue is reached the buffer and the queue mutually exchange
     * references and the thread is notified to do the actual writing.
     * 
     * @param sub
     * 
     */
    private void queueChars(char[] sub) {
        // add block of characters
        buffer.add(sub);
        // A new batch is handed over only when the previous one has been taken; until then buffer
        // keeps growing past batchSize.
        if (buffer.size() >= batchSize && pending == null) {
            pending = buffer; // pass reference; thread will write
                              // blocks to file
            buffer = new ArrayList<char[]>(batchSize * 2); // some
                                                           // more
                                                           // space
                                                           // if
                                                           // we
                                                           // have
                                                           // to
                                                           // wait
                                                           // for
                                                           // flushing
                                                           // next
                                                           // batch
            synchronized (this) {
                // A notify can arrive while the thread is busy writing; it is not lost, because
                // the loop checks pending before waiting again.
                notify(); // notify thread waiting for pending batch of
                          // characters to write
            }
        }
    }

    /**
     * Write blocks of given list to given writer.
     * <p>
     * Note: as no enforcement {@link List#size()} is not checked if it complies
     * with {@link #DEFAULT_QUEUE_SIZE}
     */
    private final static void writeBatch(List<char[]> list, BufferedWriter out) {
        for (char[] buf : list) {
            // write block
            try {
                // A failed block is logged with its text and skipped, and the remaining blocks of
                // the batch are still written.
                out.write(buf, 0, buf.length);
            }
            catch (IOException e) {
                LOG.error(
                        "Could not write sample line to file: "
                                + new String(buf), e);
            }
        }
        try {
            // Flushed after each batch so written data reaches the file and does not sit in the 64
            // KiB buffer.
            out.flush();
        }
        catch (IOException e) {
            LOG.error("Could not write data to file.", e);
        }
    }

}
