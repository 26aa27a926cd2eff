package at.ixdavan.bauinf.db;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * <p>
 * Server side of the synchronization.
 * The SyncServer accepts a connection on the given ServerSocket, receives objects sent
 * by a client, processes them, and returns objects with results to the client.
 * A callback is informed about the connection state.
 * </p>
 * <p>
 * Server side steps:
 * <ol>
 * <li>Receive an object from the input stream and acknowledge it with the UUID of its container</li>
 * <li>Dispatch the object by its type to the corresponding method</li>
 * <li>Store objects into the database as necessary</li>
 * <li>Send objects back to the client as necessary</li>
 * <li>Repeat until the client sends an Integer 0 (end) or -1 (rollback), or too many errors occurred</li>
 * <li>Commit or roll back the database changes</li>
 * </ol>
 * Each sent object is acknowledged with the UUID of its container, which is compared with the local one
 * in order to check whether the object has been delivered.
 * </p>
 *
 */
public class SyncServer extends Thread {
	private static final int socketTimeoutMs = 5000; // milliseconds
	private static final int sleepMs = 1000; // milliseconds
	private static final int maxRetries = 5;
	private static final Logger logger = Logger.getLogger(SyncServer.class);
	
	private CadmsDB db = null;
	private Socket socket = null;
	private ServerSocket serverSocket = null;
	private InputStream input = null;
	private OutputStream output = null;
	private int receiveCount = 0;
	private int sendCount = 0;
	private boolean running = true;
	private Date startTime = null;

	private ConnectionController callback = null;

	/**
	 * Constructor for a complete SyncServer that provides a callback for (re/dis)connection events
	 * 
	 * @param db
	 * @param serverSocket
	 * @param callback
	 */
	public SyncServer(CadmsDB db, ServerSocket serverSocket, ConnectionController callback) {
		startTime = new Date();
		this.db = db;
		this.callback = callback;
		this.serverSocket = serverSocket;
	}

	/**
	 * Constructor without callback
	 * 
	 * @param db
	 * @param serverSocket
	 */
	public SyncServer(CadmsDB db, ServerSocket serverSocket) {
		this(db, serverSocket, null);
	}

	/**
	 * Report a change in connection status to the user through the callback.
	 * 
	 * @param connected
	 *            Connection status (true = connected, false = disconnected)
	 */
	private void reportStatus(boolean connected) {
		if (callback != null)
			callback.setConnected(connected);
	}

	/**
	 * Wait for a client connection on the ServerSocket (with the configured timeout) and open its streams
	 * 
	 */
	private void startSocket() {
		try {
			serverSocket.setSoTimeout(socketTimeoutMs);
			socket = serverSocket.accept();
			input = new BufferedInputStream(socket.getInputStream());
			output = new BufferedOutputStream(socket.getOutputStream());
			reportStatus(true);
		} catch (IOException e) {
			logger.error("SynchronizationServer startSocket failed", e);
		}
	}

	/**
	 * Close the socket and nullify resources
	 * 
	 */
	private void stopSocket() {
		try {
			if (output != null)
				output.close();
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {

			}
			// Without an accepted socket the listening socket, shared with the ConnectionController,
			// stays open.
			if (socket != null) {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
				serverSocket.close();
			}
			socket = null;
			serverSocket = null;
		} catch (IOException e) {
			logger.error("SynchronizationServer stopSocket failed", e);
		}
	}

	/**
	 * Receive serialized data (packed in SerializedObjectContainer), deserialize it, acknowledge it and return it
	 * 
	 * @return SerializedObjectContainer object that has been received
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private SerializedObjectContainer receiveContainer() throws IOException, ClassNotFoundException {
		receiveCount++;
		ObjectInputStream ois = new AcceptedClassInputStream(input);
		SerializedObjectContainer sc = (SerializedObjectContainer) ois.readObject();
		sendAcknowledge(sc.getContainerId());
		return sc;
	}

	/**
	 * Receive an serialized object, deserialize it and return
	 * 
	 * @return derserialized object
	 */
	private Object receiveObject() {
		Object o = null;
		boolean repeat = true;
		int errorCounter = 0;

		while (repeat) {
			if (errorCounter < maxRetries) {
				try {
					o = receiveContainer().getObject();
					errorCounter = 0;
					repeat = false;
				} catch (Exception e) {
					errorCounter += 1;
					logger.error("SynchronizationServer receiveObject failed", e);
					stopSocket();
					startSocket();
				}
			} else {
				repeat = false;
			}
			if (errorCounter > 0 && errorCounter < maxRetries) {
				try {
					Thread.sleep(sleepMs); // wait for the connection to come up
				} catch (InterruptedException e) {
					logger.error("SynchronizationServer Thread.sleep() failed", e);
				}
			}
		}
		logger.debug("Sync Server receiveObject() end");
		return o;
	}

	/**
	 * Receives the UUID sent by the peer as acknowledgment
	 * 
	 * @return the received UUID, or a random UUID if receiving failed
	 */
	private UUID receiveAcknowledge() { // receive an UUID as acknowledgment
		UUID ret;
		receiveCount++;
		try {
			ObjectInputStream ois = new AcceptedClassInputStream(input);
			SerializedObjectContainer sc = (SerializedObjectContainer) ois.readObject();
			ret = (UUID) sc.getObject();
		} catch (Exception e) {
			ret = UUID.randomUUID();
			logger.error("SynchronizationServer receiveAcknowledge failed", e);
		}
		return ret;
	}

	/**
	 * Called after an object was received; sends the UUID of its container back to the peer
	 * 
	 * @param id
	 * @throws IOException
	 */
	private void sendAcknowledge(UUID id) throws IOException { // send an UUID as acknowledgment
		SerializedObjectContainer acknowledge = new SerializedObjectContainer("ack", id);
		ObjectOutputStream oos = new ObjectOutputStream(output);
		oos.writeObject(acknowledge);
		oos.flush();
		sendCount++;
	}

	/**
	 * Send an object to the stream and receive the acknowledged UUID from the client, which has to match the UUID
	 * of the sent container. If sending does not succeed it is reattempted up to "maxRetries" times.
	 * 
	 * @param o
	 *            object to be sent
	 * @param type
	 *            object payload type
	 */
	private void sendObject(Object o, String type) {
		boolean repeat = true;
		int errorCounter = 0;
		while (repeat) {
			if (errorCounter < maxRetries) {
				try {
					SerializedObjectContainer container = new SerializedObjectContainer(type, o);
					ObjectOutputStream oos = new ObjectOutputStream(output);
					oos.writeObject(container);
					oos.flush();
					// get acknowledge
					UUID temp = receiveAcknowledge();
					if (container.getContainerId().equals(temp)) {
						errorCounter = 0;
						repeat = false;
					} else {
						errorCounter += 1;
					}
				} catch (Exception e) {
					errorCounter += 1;
					logger.error("SynchronizationServer sending failed", e);
					try {
						Thread.sleep(sleepMs); // wait for the connection to come up
					} catch (InterruptedException e1) {
						logger.error("SynchronizationServer Thread Sleep failed", e1);
					}
					startSocket();
				}
			} else {
				repeat = false;
			}
			if (!running) {
				repeat = false;
			}
		}
		sendCount++;
	}

	/**
	 * Run the server to receive, process and answer objects until the client signals the end.
	 * The DB is only committed when no exception occurred while processing the requests, otherwise it is rolled back.
	 */
	@Override
	public void run() {
		if (callback == null || !callback.isConnected()) {

			startSocket();
			SerializedObjectContainer sc;
			int errorCounter = 0;
			try {
				while (running) {
					try {
						if (errorCounter < maxRetries) {
							sc = receiveContainer();
							String type = sc.getObjectType();
							running = dispatchObject(sc.getObject(), type);
							errorCounter = 0;
						} else {
							running = false; // break
						}
					} catch (Exception e) {
						errorCounter += 1;
						logger.error("SynchronizationServer run() loop failed : " + this.startTime, e);
						stopSocket();
						startSocket();
					}

				}
				if (errorCounter < maxRetries)
					db.commit();
				else
					db.rollback();
			} catch (Exception e) {
				db.rollback();
			  logger.error("SynchronizationServer run() try failed", e);
			}
			reportStatus(false);

		}
		stopSocket();
		logger.info("Sync Server finished: "+this.startTime);
	}

	/**
	 * Main dispatcher router for unserialized objects received from the client. Takes Objects and their type as parameters.
	 * If an Integer 0 (end) or -1 (rollback) is received from the client, the method returns false signifying that the connection is finished.
	 * 
	 * @param object
	 *            A deserialized object received from the client
	 * @param type
	 *            The type of the object, comes from the SerializedObjectContainer
	 * @return false if the end signal was received, true otherwise
	 * @throws SQLException
	 *             When there is an SQL-Error while processing the object
	 */
	private boolean dispatchObject(Object object, String type) throws SQLException {
		if (type.equals("IdentityStore")) {
			sendObject(mergeIdentities((IdentityStore) object), "IdentityStore");
		}
		if (type.equals("LocationStore")) {
			sendObject(mergeLocations((LocationStore) object), "SynchronizationCollection");
		}
		if (type.equals("LocationStore - Locations")) {
			sendObject(loadLocalLocations((LocationStore) object), "LocationStore");
		}
		if (type.equals("SynchronizationCollection")) {
			sendObject(resolveReferences((SynchronizationObjectList) object), "SynchronizationCollection");
		}
		if (type.equals("SynchronizationFileList")) {
			sendObject(filterMissingFiles((SynchronizationFileList) object), "SynchronizationFileList");
		}
		if (type.equals("SynchronizationFileListQueryPicture")) {
			sendObject(db.getSynchronizationFiles((PictureInfo) object, (MapInfo) null), "SynchronizationFileList");
		}
		if (type.equals("SynchronizationFileListQueryMap")) {
			MapInfo mi = (MapInfo) object;
			sendObject(db.getSynchronizationFiles((PictureInfo) null, mi), "SynchronizationFileList");
		}
		if (type.equals("SynchronizationFileListMissingFiles")) {
			requestMissingFiles((SynchronizationFileList) object);
		}
		if (type.equals("SynchronizationFileSore")) {
			saveFiles((SynchronizationFileStore) object);
			sendObject(new String("fileSavedOk"), "String");
		}
		if (type.equals("PictureInfo")) {
			sendObject(mergePictureInfo((PictureInfo) object), "PictureInfo");
		}
		if (type.equals("MapInfo")) {
			sendObject(mergeMapInfo((MapInfo) object), "MapInfo");
		}
		if (type.equals("TrackStoreSend")) {
			storeTracks((TrackStore) object);
		}
		if (type.equals("TrackStoreGet")) {
			sendTracks((TrackStore) object);
		}
		if (type.equals("Integer")) {
			Integer i = (Integer) object;
			if (i == 0)// 0 = eof
				return false;
			if (i == -1) {
				// rollback
				db.rollback();
				return false;
			}
		}
		return true; // so the connection is kept open
	}

	/* Identity specific methods */

	
	 /**
	 * Merges the Identities from the remote peer with the local ones, saves new
	 * Identities and updates existing ones in the local DB
	 *
	 * @param remoteIdentities
	 *            IdentityStore object to be synced containing data from the remote peer
	 * @return the merged IdentityStore
	 */
	private IdentityStore mergeIdentities(IdentityStore remoteIdentities) throws SQLException {
		IdentityStore local = db.loadAllIdentities();
		IdentityMerger identityMerger = new IdentityMerger(local, remoteIdentities);
		
		for (Map.Entry<UUID, Identity> entry : identityMerger.getMergedStore().getIdentities().entrySet()) {
			if (db.findIdentity(entry.getValue().getIdentityId()) == null)
				db.saveIdentity(entry.getValue());
			else
				db.updateIdentity(entry.getValue());	
		}
		return identityMerger.getMergedStore();
		
	}
	
	
	/** mergeLocations method to merge locations received from a remote source to the local location
	 *  results are returned in  SynchronizationCollection to be sent over to the remote peer
	 *
	 * @param remoteStore
	 *            LocationStore object to be synced containing data from the remote peer
	 * @return mergedLocations
	 *           all locations created on the local DB and the remote along with their references
	 */
	 
	private SynchronizationObjectList mergeLocations(LocationStore remoteStore) throws SQLException {
		
		LocationStore remoteLocations = new LocationStore();
		SynchronizationObjectList mergedLocations = new SynchronizationObjectList();
		
		
		//If any locations were sent then they should be merged:
		for(Location loc: remoteStore.getLocations()){
			remoteLocations.add(loc);
		}
		
		//If all local locations are to be sent they are appended to remoteLocations
		if(remoteStore.isComplete()){
			for(Location allLoc: db.loadAllLocations().getLocations())
				remoteLocations.add(allLoc);
		}
		
		//Each Location of remote is stored in the local DB if necessary
		
		syncLocations(remoteLocations.getLocations());	
		
		//for every Location the children that have to be sent to the peer are selected
				
			for (Location location : remoteLocations.getLocations()) {
				mergedLocations.addLocation(location);
				
				for(PictureInfo pi:collectPictures(location))
					mergedLocations.addPicture(pi);
				
				for (MapInfo mi : collectMaps(location))
					mergedLocations.addMap(mi);	
				}
			
			for (Track track: db.loadAllTrackSummaries().getTracks()){ //Also add tracks they'll receive them too
				mergedLocations.addTrack(track);
			}	
		
			return mergedLocations;
	}
	
	/**
	 * collectPictures receives the objects of the given location and returns All PictureInfo objects that are child to those.
	 * 
	 * @param location a Location 
	 * @return retObjects an ArrayList of PictureInfo objects.
	 */
	private ArrayList<PictureInfo> collectPictures(Location location) throws SQLException{
		ArrayList<PictureInfo> retObjects = new ArrayList<PictureInfo>();
		if(location.getPictures().size()>0){
			for(PictureInfo pi: location.getPictures()){
				retObjects.add(pi);
				Integer tempId = db.getPictureLocationByCreated(pi.getCreated()).getId();
				for (PictureInfo piddicle: db.getPicturesOfLocation(tempId,true))
					retObjects.add(piddicle);
			}
		
		}else {//otherwise the pictures of the locally stored Location are returned
			int tempId =  db.findLocationIdByCreated(location.getCreated());
			Location lean = db.getLocation(tempId);
			for (PictureInfo pi: db.getPicturesOfLocation(lean.getId(),true))
			retObjects.add(pi);
		}
		return retObjects;
	}

	/**
	 * CollectMaps receives the object of the given location and returns All MapInfo objects that are child to those.
	 * 
	 * @param location a Location 
	 * @return retObjects an ArrayList of MapInfo objects.
	 */
	
	private ArrayList<MapInfo> collectMaps(Location location) throws SQLException{
		ArrayList<MapInfo> retObjects = new ArrayList<MapInfo>();
		if(location.getMaps().size()>0){
			for(MapInfo mi: location.getMaps()){
				retObjects.add(mi);
				Integer tempId = db.getMapLocationByCreated(mi.getCreated()).getId();
				for (MapInfo middicle: db.getMapsOfLocation(tempId,true))
					retObjects.add(middicle);
			}
		
		}else {//otherwise the maps of the locally stored Location are returned
			int tempId =  db.findLocationIdByCreated(location.getCreated());
			Location lean = db.getLocation(tempId);
			for (MapInfo mi: db.getMapsOfLocation(lean.getId(),true))
			retObjects.add(mi);
		}
		return retObjects;
	}

	/**
	 * 
	 * This method is called if the requester only requested specific PictureInfo and MapInfo objects.
	 * The sibling objects of their parent Locations are added too.
	 * 
	 * @param syncCol
	 *            a SynchronizationCollection object containing PictureInfo/MapInfo Objects
	 * 
	 * @return The given SynchronizationCollection with the added objects.
	 */
	
	private SynchronizationObjectList resolveReferences(SynchronizationObjectList syncCol){
		for(PictureInfo pi : syncCol.getPictures()){
			Location tempLoc = db.getPictureLocationByCreated(pi.getCreated());
			for (PictureInfo pInfo: tempLoc.getPictures()){
				syncCol.addPicture(pInfo);
			}
		}
		for(MapInfo mi : syncCol.getMaps()){
			Location tempLoc = db.getMapLocationByCreated(mi.getCreated());
			for (MapInfo nInfo: tempLoc.getMaps()){
				syncCol.addMap(nInfo);
			}
		}
		return syncCol;
	}

	private MapInfo mergeMapInfo(MapInfo remoteMapInfo) throws SQLException {
		if (remoteMapInfo.isDeleted()) //if the remote object is marked as deleted, 
			// the local object is deleted too, without merging
		{   
			MapInfo localMapInfo = db.loadMapInfoByCreated(remoteMapInfo.getCreated());
			if (!localMapInfo.isDeleted()) // don't delete an object that is already deleted
				db.deleteMap(localMapInfo);
		}
		else
		{
			// resolve references first
			syncLocations(remoteMapInfo.getLocationList());
			MapInfo localMapInfo = db.loadMapInfoByCreated(remoteMapInfo.getCreated());
			MapMerge m = new MapMerge(localMapInfo, remoteMapInfo);
			remoteMapInfo = m.getResult();
			if (m.getChangeCount() > 0) {
				storeMap(remoteMapInfo);
			} // update settings and modified time if necessary
			db.renumberMapVersions(remoteMapInfo);
		}
		return remoteMapInfo;
	}

	private PictureInfo mergePictureInfo(PictureInfo remotePictureInfo) throws SQLException {
		if (remotePictureInfo.isDeleted()) //if the remote object is marked as deleted, 
			// the local object is deleted too, without merging
		{   
			PictureInfo localPictureInfo = db.loadPictureInfoByCreated(remotePictureInfo.getCreated());
			if (!localPictureInfo.isDeleted()) // don't delete an object that is already deleted
				db.deletePictureInfo(localPictureInfo);
		}
		else
		{
			// resolve references of the object we send:
			syncLocations(remotePictureInfo.getLocationList());
			
			PictureInfo localPictureInfo = db.loadPictureInfoByCreated(remotePictureInfo.getCreated());
			PictureMerge m = new PictureMerge(localPictureInfo, remotePictureInfo);
			remotePictureInfo = m.getResult();
			if (m.getChangeCount() > 0)
				storePicture(remotePictureInfo); // update settings and modified time if necessary
			db.renumberPictureVersions(remotePictureInfo);
		}
		return remotePictureInfo;
	}

	private SynchronizationFileList filterMissingFiles(SynchronizationFileList syncCol) {
		SynchronizationFileList missing = new SynchronizationFileList();
		for (String s : syncCol.getPictures()) {
			if (!db.pictureFileExists(s)) {
				missing.addPicture(s);
			}
		}
		for (String s : syncCol.getMaps()) {
			if (!db.mapFileExists(s)) {
				missing.addMap(s);
			}
		}
		return missing;
	}
	/**
	 * Save MapInfo to the database
	 * 
	 * @param  mi the MapInfo Object to be stored in the  database
	 * @throws SQLException
	 */

	private void storeMap(MapInfo mi) throws SQLException {
		if (!mi.getCreated().equals(new Date(0)))
			db.updateMapInfoAll(mi);
	}
	/**
	 * Save PictureInfo to the database
	 * 
	 * @param pi  the PictureInfo Object to be stored in the  database
	 * @throws SQLException
	 */
	
	private void storePicture(PictureInfo pi) throws SQLException {
		if (!pi.getCreated().equals(new Date(0)))
			db.updatePictureInfoAll(pi);
	}
	
	/**
	 * Save the received picture and map files to the database
	 * 
	 * @param fileStore
	 * @throws SQLException
	 */

	private void saveFiles(SynchronizationFileStore fileStore) throws SQLException {
		for (PictureFile pf : fileStore.getPictures()) {
			db.storePictureFile(pf);
		}
		for (MapFile mf : fileStore.getMaps()) {
			db.storeMapFile(mf);
		}
	}

	/**
	 * Sends each listed file to the client and waits for its answer, then sends -1 to finish.
	 * 
	 * @param files
	 */
	private void requestMissingFiles(SynchronizationFileList files) {
		for (String picName : files.getPictures()) {
			SynchronizationFileStore fs = new SynchronizationFileStore();
			fs.addPicture(new PictureFile(db.getPictureBytes(db.findPictureFileId(picName))));
			sendObject(fs, "SynchronizationFileSore");
			receiveObject();
		}
		for (String mapName : files.getMaps()) {
		  SynchronizationFileStore fs = new SynchronizationFileStore();
		  fs.addMap(new MapFile(db.getMapBytes(db.findMapFileId(mapName))));
		  sendObject(fs, "SynchronizationFileSore");
		  receiveObject();
		}
		Integer flag = -1;
		sendObject(flag, "Integer");
	}
	
	/* SyncLocation methods (receive Location Objects & update the database)*/
	/**
	 * When a Location arrives from a remote sync peer, it is analyzed and stored to the local DB when the created-Date of this Location does not
	 *  exist in the local DB or if the remote location has last been modified after the local one.
	 * 
	 * @param location
	 *            Location that was received from the client
	 * @throws SQLException
	 */
	private void syncLocation(Location location) throws SQLException {
		Location localLoc = db.loadLocation(null, true, location.getCreated()); // local Location with the same created date
		
		if ((localLoc ==null) && location!=null){
				db.insertLocation(location); 
		}else{
			if( ((localLoc!=null) && (location!=null))){
				if ((localLoc.getModified()).before(location.getModified())){	 
							db.saveLocationWith(location, true);
				}			
			}
		}
	}
	/**
	 * Links the children of a received Location in the local DB.
	 * @param location
	 */
	private void saveLocation(Location location) {
		db.linkLocationChildren(location);
	}
	/**
	 * Saves an ArrayList of Locations received by a remote host to the local DB via 
	 * syncLocation and saveLocation
	 * @param rcvdLocations
	 * @throws SQLException
	 */
	private void syncLocations(ArrayList<Location> rcvdLocations) throws SQLException{
		// Method for saving Locations received from client to DB
		for (Location loc : rcvdLocations) {
			syncLocation(loc);
		}
		for (Location loc : rcvdLocations) {
			saveLocation(loc);
		}
	}
	
	
	private LocationStore loadLocalLocations(LocationStore st){ // sends back the Location with id 1, the given store is not used
		LocationStore s = new LocationStore();
		s.add(db.getLocationWith(1, true));
		return s;
	}
	
	private void sendTracks(TrackStore ts) throws SQLException{
		TrackStore trackst = new TrackStore();
		for(Track t: ts.getTracks()){
			trackst.addTrack(db.getTrackWithPositions(t.getTrackTimestamp(), t.getCreatedFrom()));
		}
		sendObject(trackst, "TrackStore");
	}

	private void storeTracks(TrackStore ts)throws SQLException{
		for(Track t:ts.getTracks()){
			db.saveTrack(t);
		}
		Integer flag = 0;
		sendObject(flag, "Integer");
	}	
	
	public Integer getLocalPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : null;
	}

}
