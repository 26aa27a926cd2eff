/*
 * Runs a server thread that listens on serverPort and handles one request per accepted connection.
 * Each request arrives as a serialized container whose classes are checked by name before they are
 * loaded. The container's type string picks the reply: "LocationStore" returns every location from
 * the database, "Location" starts a SyncServer on the sync socket and returns where to reach it,
 * and an Integer of -1 stops the loop. close() stops the loop from another thread, then waits
 * until run() has released its sockets and notifies.
 */
package at.ixdavan.bauinf.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * This is the code listening for incoming objects.
 *
 */
public class ConnectionController extends Thread {

    private static final Logger logger = Logger.getLogger(ConnectionController.class);
    /**
     * A constant which represents the timeout for a server socket.
     */
    private static final int SOCKET_TIMEOUT_MS = 5000;
    /**
     * Both ports are read only in the constructor, so changing them affects only controllers
     * constructed afterwards.
     */
    public static Integer serverPort = 2900;
    public static Integer syncPort = 2901;
    private CadmsDB database = null;
    private Socket clientSocket = null;
    private ServerSocket serverSocket = null;
    private ServerSocket syncSocket = null;
    private InetAddress localAddress = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * When true, buildServiceObject replies without a sync port instead of starting another
     * SyncServer.
     */
    private boolean connected = false;
    /**
     * Volatile because close() writes it from another thread while run() reads it on each pass.
     */
    private volatile boolean running = true;

    /**
     * Instantiates the controller with the given database and opens the ports we listen on.
     * Call start() explicitly to start running.
     *
     * @param database the database to serve
     */
    public ConnectionController(CadmsDB database) {

        try {
            // If the lookup fails, localAddress stays null and null is what the service objects
            // carry.
            localAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }
        this.database = database;
        try {
            serverSocket = new ServerSocket(ConnectionController.serverPort);
            serverSocket.setSoTimeout(SOCKET_TIMEOUT_MS);
            syncSocket = new ServerSocket(ConnectionController.syncPort);
            syncSocket.setSoTimeout(SOCKET_TIMEOUT_MS);
        } catch (IOException e) {
            e.printStackTrace();
            // without its ports the controller does not run (its loop would roll back the database)
            running = false;
        }
    }

    /**
     * A call that blocks until a new connection has been established.
     *
     * @return a boolean value which expresses whether the connection was established successfully
     */
    private boolean acceptConnection() {
        boolean acceptedSuccessfully = true;
        try {
            // The previous client is closed before the next accept, so at most one connection is
            // open at a time; the last one is closed in run()'s finally block.
            if (clientSocket != null) {
                clientSocket.close();
            }
            clientSocket = serverSocket.accept();
            clientSocket.setReuseAddress(true);
            inputStream = clientSocket.getInputStream();
            outputStream = clientSocket.getOutputStream();
        } catch (SocketTimeoutException e) {
            acceptedSuccessfully = false;
        } catch (IOException e) {
            acceptedSuccessfully = false;
        }
        return acceptedSuccessfully;

    }

    /**
     * A call that blocks until an object container is received.
     *
     * @return the received object container
     */
    private SerializedObjectContainer readContainer() throws IOException,
            ClassNotFoundException {
        // A new ObjectInputStream reads a stream header first, so each container the client sends
        // must start with its own header.
        ObjectInputStream objectInputStream = new ObjectInputStream(inputStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                // resolveClass is called for every class descriptor in the stream, so nested field
                // types are filtered as well as the container itself.
                if (!isAcceptedClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "class not accepted");
                }
                return super.resolveClass(desc);
            }
        };
        return (SerializedObjectContainer) objectInputStream.readObject();
    }

    /**
     * Accepts the application's own classes, the core Java classes and arrays of these or of primitives.
     */
    static boolean isAcceptedClass(String name) {
        // Array names are stripped of their brackets: "[[I" leaves "I", a one-letter primitive
        // code, and is accepted; "[Ljava.lang.String;" becomes "java.lang.String" and passes the
        // prefix test; "[Lorg.x.Y;" becomes "org.x.Y" and is rejected.
        String element = name;
        while (element.startsWith("[")) {
            element = element.substring(1);
        }
        // A length change means at least one bracket was removed, so the name is an array
        // descriptor rather than a plain class name.
        if (element.length() != name.length()) {
            if (element.length() == 1) {
                return true;
            }
            if (element.startsWith("L") && element.endsWith(";")) {
                element = element.substring(1, element.length() - 1);
            } else {
                return false;
            }
        }
        return element.startsWith("java.") || element.startsWith("at.ixdavan.bauinf.");
    }

    /**
     * Writes the given object, wrapped in a container of the given type, to the output stream.
     */
    private void sendObject(Object obj, String type)
            throws IOException {

        SerializedObjectContainer container =
                new SerializedObjectContainer(type, obj);
        // A fresh ObjectOutputStream writes its own stream header before the container, matching
        // the per-read header in readContainer.
        ObjectOutputStream out = new ObjectOutputStream(outputStream);
        out.writeObject(container);
        out.flush();
    }

    @Override
    public void run() {
        try {
            while (running) {
                //check if database is ok
                try {
                    // The check only clears running, so the current pass still accepts and serves
                    // one more connection before the loop ends.
                    if (!(database != null && database.isAvailable())) {
                        running = false;
                    }
                } catch (Exception e) {
                    logger.error("this error should never happen!", e);
                    running = false;
                }
                if (acceptConnection()) {
                    logger.info("ConnectionController.run() acceptAndReadStreams");
                    try {
                        SerializedObjectContainer container =
                                readContainer();
                        if (container != null) {
                            String expectedType = container.getObjectType();
                            Object o = container.getObject();
                            // handleRequest returns false only for an Integer of -1, which ends
                            // the loop after this request.
                            if (!handleRequest(o, expectedType)) {
                                running = false;
                            }
                        }
                    } catch (Exception ex) {
                        logger.error("ConnectionController.run while failed",
                                ex);
                    }
                }
            }
        } catch (Exception e) {
            // Only exceptions escaping the loop itself reach here; the database is rolled back
            // before the cleanup below.
            database.rollback();
            logger.error("ConnectionController.run  failed", e);
        } finally {
            // Runs however the loop ended, releasing both listening ports and the last client
            // socket.
            try {
                if (clientSocket != null) {
                    clientSocket.close();
                    clientSocket = null;
                }

                if (serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }

                if (syncSocket != null) {
                    syncSocket.close();
                    syncSocket = null;
                }

                if (database != null) {
                    database = null;
                }
            } catch (Exception e) {
                logger.error("ConnectionController.run finally failed", e);
            }
        }

        // Wakes close(), which waits on this same monitor until cleanup has finished.
        synchronized (this) {
            notifyAll();
        }

    }

    private boolean handleRequest(Object object, String type)
            throws IOException, SQLException {

        // The type checks are independent ifs; the object is cast to the class the type names, so
        // a mismatched object throws ClassCastException, which run() logs.
        if (type.equals("LocationStore")) {
            sendObject(fetchLocationStore((LocationStore) object), "LocationStore");
        }

        if (type.equals("Location")) {
            sendObject(
                    buildServiceObject((Location) object),
                    "ConnectionServiceObject");
        }
        if (type.equals("Integer") && (Integer) object == -1) {
            // an Integer of -1 stops the controller
            return false;
        } else {
            return true;
        }
    }

    /**
     * The reply is every location from database.loadAllLocations(); the contents of the received
     * store do not change the result.
     */
    private LocationStore fetchLocationStore(LocationStore locations)
            throws SQLException {
        LocationStore ls = database.loadAllLocations();
        return ls;

    }

    private ConnectionServiceObject buildServiceObject(Location location) {
        ConnectionServiceObject serviceObject = null;
        // When not connected, a SyncServer is built on the shared syncSocket with this controller
        // passed in, and the reply carries its port, this host's address and "synchronize"; it is
        // started only after the reply object is built.
        if (!connected) {
            SyncServer syncServer = new SyncServer(database, syncSocket, this);
            Integer port = syncServer.getLocalPort();
            serviceObject =
                    new ConnectionServiceObject(
                            port, localAddress, "synchronize");

            syncServer.start();
        } else {
            // When already connected, the reply has a null port and null action, so no second
            // SyncServer is started.
            serviceObject =
                    new ConnectionServiceObject(null,
                            localAddress, null);
        }

        return serviceObject;
    }

    /**
     * Terminates communication with the clients (forever).
     */
    public void close() {
        // Only the first call while running does anything; closing serverSocket makes a blocked
        // accept() fail at once, and wait() holds the caller until run() notifies at its end.
        if (running) {
            running = false;
            if (serverSocket != null) {
                synchronized (this) {
                    try {
                        serverSocket.close();
                        wait();
                        logger.info("closed connection controller successfully");
                    } catch (Exception e) {
                        logger.error("exception when closing server socket", e);
                    }
                }
            } else {
                logger.error("close(): running is true but serverSocket is null");
            }
        }
    }

    public void setConnected(boolean connected) {
        this.connected = connected;

    }

    public boolean isConnected() {
        return connected;
    }
}
