/*
 * Client side of the location exchange with a sync server on port 2900. connectTo stores the
 * server address and opens a socket. fetchLocations then sends an empty LocationStore and keeps
 * the returned location list. syncLocation sends one Location, and if the server's
 * ConnectionServiceObject reports complete, it hands over to a SynchronizationClient. Every
 * message is a SerializedObjectContainer carrying a type string, and incoming classes are
 * restricted by name during deserialization.
 */
package at.ixdavan.bauinf.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class LocationClient {
    /**
     * Read timeout set on each new socket, so a silent server makes readResponse throw after 2 s
     * instead of blocking.
     */
    private static final int READ_TIMEOUT_MS = 2000;
    private CadmsDB db = null;    
    private Integer port = 2900;
    private Socket socket = null;
    private InetAddress serverAddress = null;
    private InputStream input = null;
    private OutputStream output = null;
    private ArrayList <Location> locations = new ArrayList <Location>();
    
    public LocationClient(CadmsDB db) {
        super();
        this.db=db;
    }

    /**
     * Opens a new socket only when none is open: 1 s connect timeout, then the read timeout, then
     * the streams. If a socket is already open, it is closed and false is returned, so a caller's
     * next attempt starts fresh. Any failure also closes the socket and returns false.
     */
    private boolean connect(){
        boolean result = false;

        try {
            if(socket == null) {
                socket = new Socket();
                InetSocketAddress socketAdresse = new InetSocketAddress(serverAddress, port);
                socket.connect(socketAdresse,1000);
                socket.setSoTimeout(READ_TIMEOUT_MS);
                input = socket.getInputStream();
                output = socket.getOutputStream();
                result = true;
            } else {
                disconnect();
            }
        } catch(Exception e) {
            disconnect();
        }
        return result;
    }

    /**
     * Failures while shutting down or closing are ignored. The socket is always nulled so that
     * connect opens a new one next time.
     */
    private void disconnect(){
        try {
            socket.shutdownInput();
            socket.shutdownOutput();
            socket.close();
        } catch (Exception e) {
            // no-op
        }
        socket = null;
    }

    private SerializedObjectContainer readResponse()
    throws IOException, ClassNotFoundException {
        // A new ObjectInputStream is created per response, matching sendObject, which writes a new
        // stream header per message. Each class named in the stream is checked before it is
        // resolved.
        ObjectInputStream objInput = new ObjectInputStream(input) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
                if (!isAcceptedClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in response");
                }
                return super.resolveClass(desc);
            }
        };
        return (SerializedObjectContainer)objInput.readObject();

    }

    /**
     * Array names are reduced to their element class. "[[Lat.ixdavan.bauinf.db.Location;" loses
     * its brackets and L...; wrapper and is accepted by prefix. A primitive array such as "[I"
     * returns true directly. Plain names must start with "at.ixdavan.bauinf." or "java.".
     */
    private static boolean isAcceptedClass(String name) {
        String element = name;
        while (element.startsWith("[")) {
            element = element.substring(1);
        }
        if (element.length() != name.length()) {
            if (element.startsWith("L") && element.endsWith(";")) {
                element = element.substring(1, element.length() - 1);
            } else {
                return true;
            }
        }
        return element.startsWith("at.ixdavan.bauinf.") || element.startsWith("java.");
    }

    /**
     * Wraps the object with its type tag and flushes at once, so the server receives it before
     * readResponse starts waiting.
     */
    private void sendObject(Object object, String type)
    throws IOException {        
        SerializedObjectContainer objContainer = 
            new SerializedObjectContainer(type, object);
        ObjectOutputStream oos = new ObjectOutputStream(output);
        oos.writeObject(objContainer);
        oos.flush();
    }

    /**
     * Drops the server address and the fetched list but leaves any open socket as it is.
     */
    public void reset(){
        this.serverAddress = null;
        locations = new ArrayList <Location>();
    }
    
    public boolean connectTo(InetAddress server){
        serverAddress = server;
        return connect();
    }
    
    /**
     * Needs a prior successful connectTo: it writes to the already open stream and never connects
     * itself. The socket is always closed afterwards. On any failure the trace is printed, the
     * list stays empty and false is returned.
     */
    public boolean fetchLocations(){
        boolean result = false;
        if(serverAddress == null) return result;
        locations = new ArrayList <Location>();
        SerializedObjectContainer recvObjCont = null;
        LocationStore sendLocationStore = new LocationStore();
        
        try {
            sendObject(sendLocationStore, "LocationStore");
            recvObjCont = readResponse();
            locations = ((LocationStore)recvObjCont.getObject()).getLocations();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnect();
        return result;
    }
    
    public ArrayList <Location> getLocations(){
        return locations;
    }
    
    /**
     * Notifies Server and initiates synchronisation if the Server is ready 
     * @see    SynchronizationClient
     * @param  locationToSync the location to synchronise
     * @param  counters the counters handed to the synchronisation
     * @return true if sync connection to Server and Client where established
     */
    public boolean syncLocation(Location locationToSync, SyncCounters counters){
        // Up to three connect attempts, 50 ms apart. One success sets the counter to 0, so the
        // exchange runs once.
        int connAttempts = 3;
        ConnectionServiceObject recvObj = null;
        boolean result = false;
        SerializedObjectContainer recvObjCont = null;
        
        if( locationToSync == null || serverAddress == null || db == null){
            return result;
        }
        
        while(connAttempts > 0){
            try {
                if(connect()) {
                    connAttempts = 0;
                } else {
                    connAttempts--;
                    Thread.sleep(50);
                    continue;
                }
                sendObject(locationToSync,"Location");
                recvObjCont = readResponse();
                recvObj = (ConnectionServiceObject)recvObjCont.getObject();
                disconnect();
                
                // Waits 200 ms before starting the transfer. result becomes true before startSync
                // runs, so an exception inside it still returns true.
                if(recvObj.isComplete()){
                    Thread.sleep(200);
                    
                    //Start the synchronizationClient
                    result = true;
                    // The reply is given the address this client used, and the
                    // SynchronizationClient is built from that reply.
                    recvObj.setServerIpAddress(serverAddress);
                    startSync(locationToSync, recvObj, counters);
                }
            } catch (Exception e) {
                disconnect();
                return result;
            }
        }
        return result;
    }

    /*
     * Initiates the transfer
     */
    private void startSync(Location locationToSync, ConnectionServiceObject recvObj, SyncCounters counters){
        SynchronizationClient sc = new SynchronizationClient(db, recvObj, locationToSync,counters);
        sc.start();
    }
}
