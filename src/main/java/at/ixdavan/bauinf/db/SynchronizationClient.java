/*
 * Runs one synchronization session over TCP: it connects to a peer, exchanges identities,
 * locations, picture and map records, their files and tracks, and merges what it receives into the
 * local database. run() drives the whole sequence, then sends an Integer 0 end signal and commits,
 * or rolls back if anything throws. The exchange is lockstep: every outgoing container must be
 * acknowledged with its own id, and each incoming one is acknowledged at once, so every sendObject
 * has to be followed by the matching receive in the order the peer expects. The socket streams are
 * shared by all methods and replaced on reconnect, and running counts are pushed to a SyncCounters
 * monitor.
 */
package at.ixdavan.bauinf.db;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Extends Thread so that run() carries out the whole session; start time, counters and the
 * database handle belong to one instance, and the handle is set to null after commit.
 */
public class SynchronizationClient extends Thread {
  /**
   * Read timeout in milliseconds applied after connecting; a blocking read that waits longer
   * throws, which feeds the retry loops.
   */
  private final static int SOCKET_TIMEOUT = 5000;
  /**
   * Pause in milliseconds between attempts in the retry loops.
   */
  private final static int RETRY_DELAY = 1500;
  /**
   * The send and receive loops stop after this many consecutive failed attempts.
   */
  private final static int MAX_RETRIES = 5;
  private static final Logger LOG = Logger
      .getLogger(SynchronizationClient.class);

  private CadmsDB database = null;
  private InetAddress address = null;
  /**
   * Used when a constructor is given a null port.
   */
  private Integer port = 2972;
  private Location location = null;
  private Socket socket = null;
  private InputStream input = null;
  private OutputStream output = null;
  private SyncCounters monitor = null;
  /**
   * Counts the pictures and maps processed in syncObjects, reported to the monitor after each
   * item.
   */
  private Integer itemCount = 0;
  /**
   * Checked by the retry loops and syncObjects; when set, the loops end after the current attempt
   * and run() rolls back and sends -1.
   */
  private boolean aborted = false;
  private int receivedCount = 0;
  private int sentCount = 0;
  /**
   * Printed in the log lines at the end of run() so that messages from different sessions can be
   * told apart.
   */
  private Date startTime = null;

  public SynchronizationClient(CadmsDB database, InetAddress address,
      Integer port, Location location, UUID myUUID, SyncCounters monitor) {

    this.startTime = new Date();
    this.database = database;
    this.address = address;
    // A fresh SyncCounters replaces a null monitor, so later setter calls need no null check.
    if (monitor == null)
      this.monitor = new SyncCounters();
    else
      this.monitor = monitor;
    if (port != null) {
      this.port = port;
    }
    this.location = location;
  }

  public SynchronizationClient(CadmsDB database,
      ConnectionServiceObject connectionServer, Location location,
      SyncCounters monitor) {
    // Delegates with the address, port and connection id taken from the connection server object.
    this(database, connectionServer.getServerIpAddress(), connectionServer.getServerPort(), location,
        connectionServer.getConnectionId(), monitor);
  }

  public SynchronizationClient(CadmsDB database, String serverName,
      Location location) throws UnknownHostException {
    // InetAddress.getByName throws UnknownHostException when the name cannot be resolved; the
    // default port and a new SyncCounters are used.
    this(database, InetAddress.getByName(serverName), null, location, null,
        null);
  }

  /**
   * Opens a new socket with a 1000 ms connect timeout. A failure is only logged, so callers learn
   * of it only when the next read or write fails and their retry logic takes over.
   */
  private void connect() {
    try {
      socket = new Socket();
      InetSocketAddress serverAddress = new InetSocketAddress(address, port
          .intValue());
      socket.connect(serverAddress, 1000);
      socket.setSoTimeout(SOCKET_TIMEOUT);
      // Both streams are buffered, so written data reaches the peer only when the writers flush
      // it, which each of them does.
      input = new BufferedInputStream(socket.getInputStream());
      output = new BufferedOutputStream(socket.getOutputStream());
    } catch (IOException e) {
      LOG.error("SynchronizationClient startSocket failed", e);
    }
  }

  private void closeSocket() {
    try {
      // Output is closed first, which flushes any buffered bytes; an input close error is ignored
      // so that the fields are still cleared.
      output.close();
      try {
        input.close();
      } catch (IOException e) {
        // ignored
      }
      input = null;
      output = null;
      socket.shutdownInput();
      socket.shutdownOutput();
      socket.close();
    } catch (Exception e) {
      LOG.error("SynchronizationClient stopSocket failed", e);
    }
  }

  /**
   * Each message gets its own object input stream, mirroring the writers below, which open a new
   * ObjectOutputStream per message so that every message carries its own stream header. The
   * acknowledgement goes out before the container is returned, and any read or ack failure
   * propagates to the caller.
   */
  private SerializedObjectContainer receiveContainer() throws IOException,
      ClassNotFoundException {
    ObjectInputStream objectInput = new AcceptedClassInputStream(input);
    SerializedObjectContainer container = null;
    container = (SerializedObjectContainer) objectInput.readObject();
    sendAcknowledge(container.getContainerId());
    receivedCount++;
    monitor.setReceivedCount(Integer.valueOf(receivedCount));
    return container;
  }

  /**
   * Retries up to MAX_RETRIES times, closing, reconnecting and waiting RETRY_DELAY after each
   * failure, and returns null if every attempt fails. For example, two failures followed by a
   * success mean three reads and two sleeps. No sleep follows the final failure.
   */
  private Object receiveObject() {
    boolean success = false;
    Object result = null;
    int retryCount = 0;
    while ((!success) && (retryCount < MAX_RETRIES)) {
      try {
        result = receiveContainer().getObject();
        retryCount = 0;
        success = true;
      } catch (Exception e) {
        retryCount++;
        LOG.error("SynchronizationClient receiveObject failed", e);
        this.closeSocket();
        this.connect();
      }
      if ((retryCount > 0) && (retryCount < MAX_RETRIES)) {
        try {
          Thread.sleep(RETRY_DELAY);
        } catch (InterruptedException e) {
          LOG.error("SynchronizationClient Thread.sleep() failed", e);
        }
      }
      if (aborted) {
        success = true;
      }
    }
    LOG.debug("Sync Client receiveObject() end");
    return result;
  }

  /**
   * Reads the peer's ack for the last sent container and returns the UUID it carries. On any
   * failure it returns a random UUID, which cannot equal the sent id, so sendObject treats it as a
   * mismatch and sends again.
   */
  private UUID receiveAcknowledge() {
    UUID result;
    receivedCount++;
    try {
      ObjectInputStream objectInput = new AcceptedClassInputStream(input);
      SerializedObjectContainer container = (SerializedObjectContainer) objectInput
          .readObject();
      result = (UUID) container.getObject();
      monitor.setReceivedCount(Integer.valueOf(receivedCount));
    } catch (Exception e) {
      result = UUID.randomUUID();
      LOG.error("SynchronizationClient receiveAcknowledge failed", e);
    }
    return result;
  }

  /**
   * Acknowledges a received container by echoing its id in a container of type "ack"; an exception
   * here makes receiveContainer fail and retry.
   */
  private void sendAcknowledge(UUID id) throws IOException {
    SerializedObjectContainer container = new SerializedObjectContainer(
        "ack", id);
    ObjectOutputStream objectOutput = new ObjectOutputStream(output);
    objectOutput.writeObject(container);
    objectOutput.flush();
    sentCount++;
    monitor.setSentCount(Integer.valueOf(sentCount));
  }

  /**
   * Wraps the object in a container tagged with the type string the peer dispatches on, so the
   * strings must match the peer's exactly as spelled. An ack with the wrong id counts as a failure
   * and resends at once. An exception waits and reconnects first. After MAX_RETRIES failures the
   * call returns without reporting it, and sentCount still rises by one.
   */
  private void sendObject(Object obj, String type) {
    boolean sent = false;
    int retryCount = 0;
    while ((!sent) && (retryCount < MAX_RETRIES)) {
      try {
        SerializedObjectContainer container = new SerializedObjectContainer(
            type, obj);
        ObjectOutputStream objectOutput = new ObjectOutputStream(output);
        objectOutput.writeObject(container);
        objectOutput.flush();
        UUID remoteAck = receiveAcknowledge();
        if (container.getContainerId().equals(remoteAck)) {
          retryCount = 0;
          sent = true;
        } else {
          retryCount++;
        }
      } catch (Exception e) {
        retryCount++;
        LOG.error("SynchronizationClient sending failed", e);
        try {
          Thread.sleep(RETRY_DELAY);
        } catch (InterruptedException e1) {
          LOG.error("SynchronizationClient Thread.sleep() failed", e1);
        }
        this.connect();
      }
      if (aborted)
        sent = true;
    }
    sentCount++;
    monitor.setSentCount(Integer.valueOf(sentCount));
  }

  /**
   * Sequence: connect, identities, location query, per-item picture and map sync, track exchange,
   * end signal and commit. Without a location only the end signal is sent and the commit is made.
   * Any exception rolls back everything done in this session, and the socket is closed on both
   * paths.
   */
  @Override
  public void run() {
    LocationStore locationStore;
    this.connect();
    try {
      if (location != null) {
        syncIdentities();
        // A location with a null id stands for all locations, so the whole local location store is
        // loaded and marked complete.
        if (location.getId() == null) {
          locationStore = database.loadAllLocations();
          locationStore.markComplete();
        } else {
          locationStore = database.loadLocationStore(location);
        }

        SynchronizationObjectList search = queryLocationStore(locationStore);
        // addRelatedObjects adds sibling pictures and maps to the list it is given and returns
        // that same object.
        SynchronizationObjectList missingObjects = addRelatedObjects(search);
        while ((search.getTotalCount().intValue() < missingObjects.getTotalCount()
            .intValue())
            && (!aborted)) {
          search = continueQuery(missingObjects);
          missingObjects = addRelatedObjects(search);

        }
        // If the peer's answer ends up empty, the pictures and maps of the location are taken from
        // the local database instead.
        if (missingObjects.getTotalCount().intValue() == 0) {
          missingObjects = loadLocationObjects(location);
        }
        TrackStore messengerTracks = new TrackStore();

        // The tracks the peer listed are collected so that syncObjects can diff them against local
        // tracks.
        Iterator<Track> iter = search.getTracks()
            .iterator();
        while (iter.hasNext()) {
          messengerTracks.addTrack(iter.next());
        }

        syncObjects(missingObjects, messengerTracks);

        if (aborted) {
          database.rollback();
          sendObject(Integer.valueOf(-1), "Integer");
        }

      }
      // Integer 0 is the end signal; dispatchObject likewise stops receiving on 0 or -1.
      sendObject(Integer.valueOf(0), "Integer");
      database.commit();

      database = null;
    } catch (Exception e) {
      // Reached from any exception, including the IllegalStateException thrown by processIncoming.
      database.rollback();

      LOG.error("SynchronizationClient run() failed: " + this.startTime, e);
    }
    this.closeSocket();
    LOG.info("Sync Client finished: " + this.startTime);
  }

  /**
   * Answers one request the peer makes while processIncoming is running; each matched request type
   * gets exactly one sendObject in reply. It returns false only for Integer 0 or -1, which ends
   * the receive loop. Any other type, including ones not listed, returns true, so the container is
   * acknowledged and otherwise ignored. The checks are separate ifs, but since the type strings
   * differ, at most one branch can match.
   */
  private boolean dispatchObject(Object obj, String type) throws SQLException {
    if (type.equals("SynchronizationFileListQueryPicture")) {
      sendObject(database.getSynchronizationFiles(
          (PictureInfo) obj, (MapInfo) null),
          "SynchronizationFileList");
    }
    if (type.equals("SynchronizationFileListQueryMap")) {
      MapInfo mapInfo = (MapInfo) obj;
      sendObject(database.getSynchronizationFiles(null, mapInfo),
          "SynchronizationFileList");
    }
    if (type.equals("SynchronizationFileListMissingFiles")) {
      SynchronizationFileList fileList = (SynchronizationFileList) obj;
      SynchronizationFileStore filesToSend = buildFileStore(fileList);
      sendObject(filesToSend, "SynchronizationFileSore");

    }
    if (type.equals("SynchronizationFileSore")) {
      SynchronizationFileStore fileStore = (SynchronizationFileStore) obj;
      storeFiles(fileStore);
      sendObject(new String("fileSavedOk"), "String");
    }
    if (type.equals("Integer")) {
      Integer signal = (Integer) obj;
      if (signal.intValue() == 0)
        return false;
      else if (signal.intValue() == -1) {
        return false;
      }
    }
    return true;

  }

  /**
   * One request and reply round trip: the store goes out and the peer's object list comes back, or
   * null if receiving gives up.
   */
  private SynchronizationObjectList queryLocationStore(LocationStore store) {
    SynchronizationObjectList syncObject;

    sendObject(store, "LocationStore");
    syncObject = (SynchronizationObjectList) this
        .receiveObject();
    return syncObject;

  }

  private SynchronizationObjectList continueQuery(
      SynchronizationObjectList sol) {
    SynchronizationObjectList syncObject;
    sendObject(sol, "SynchronizationCollection");
    syncObject = (SynchronizationObjectList) this
        .receiveObject();
    return syncObject;
  }

  private SynchronizationObjectList addRelatedObjects(
      SynchronizationObjectList sol) {

    // Iterates over copies of the lists because the loop body adds to the same lists, which would
    // otherwise throw ConcurrentModificationException. For each picture or map, the local location
    // found by its created time supplies all of that location's pictures or maps.
    for (PictureInfo pic : new ArrayList<PictureInfo>(sol.getPictures())) {
      Location picLocation = database.getPictureLocationByCreated(pic.getCreated());
      for (PictureInfo rpic : picLocation.getPictures()) {
        sol.addPicture(rpic);
      }
    }
    for (MapInfo map : new ArrayList<MapInfo>(sol.getMaps())) {
      Location mapLocation = database.getMapLocationByCreated(map.getCreated());
      for (MapInfo rmap : mapLocation.getMaps()) {
        sol.addMap(rmap);
      }
    }
    return sol;
  }

  private SynchronizationObjectList loadLocationObjects(Location loc)
      throws SQLException {
    SynchronizationObjectList sol = new SynchronizationObjectList();
    ArrayList<PictureInfo> picList = database.getPicturesOfLocation(
        loc.getId(), true);
    for (PictureInfo pic : picList) {
      sol.addPicture(pic);
    }
    ArrayList<MapInfo> mapList = database.getMapsOfLocation(
        loc.getId(), true);
    for (MapInfo map : mapList) {
      sol.addMap(map);
    }
    return sol;
  }

  /**
   * Sends all local identities, then applies every identity the peer returns: ones not found
   * locally are saved, and existing ones are updated with the remote values without comparing
   * timestamps. A null reply makes getIdentities throw, so run() rolls back.
   */
  private void syncIdentities() throws SQLException {
    IdentityStore localStore = database.loadAllIdentities();
    sendObject(localStore, "IdentityStore");
    IdentityStore remoteStore;
    remoteStore = (IdentityStore) this.receiveObject();
    for (Map.Entry<UUID, Identity> entry : remoteStore.getIdentities()
        .entrySet()) {
      Identity remoteIdentity = entry.getValue();
      Identity localIdentity = database.findIdentity(remoteIdentity
          .getIdentityId());
      if (localIdentity == null) {
        database.saveIdentity(remoteIdentity);
      } else {
        database.updateIdentity(remoteIdentity);
      }
    }
  }

  private void syncObjects(SynchronizationObjectList objectList,
      TrackStore messengerTracks) throws SQLException {
    // Locations are stored first so that the picture and map records synced afterwards find them.
    updateLocations(objectList.getLocations());
    for (PictureInfo remotePicture : objectList.getPictures()) {
      if (aborted) {
        aborted = true;
        return;
      }
      PictureInfo dbPic = database.loadPictureInfoByCreated(remotePicture
          .getCreated());
      syncPicture(dbPic, remotePicture);
      itemCount = Integer.valueOf(itemCount.intValue() + 1);
      monitor.setUpdatedCount(itemCount);
    }
    for (MapInfo remoteMap : objectList.getMaps()) {
      if (aborted) {
        aborted = true;
        return;
      }
      MapInfo dbMap = database.loadMapInfoByCreated(remoteMap
          .getCreated());
      syncMap(dbMap, remoteMap);
      itemCount = Integer.valueOf(itemCount.intValue() + 1);
      monitor.setUpdatedCount(itemCount);
    }

    // Tracks are exchanged both ways. Local tracks missing from the peer's list are sent, and the
    // peer's tracks missing locally are requested. An early return on abort skips this step and
    // setStored.
    TrackStore dbShadow = database.loadAllTrackSummaries();
    TrackStore tracksToSend;
    tracksToSend = diffTracks(dbShadow, messengerTracks);
    sendTracks(tracksToSend);

    TrackStore tracksToGet;
    tracksToGet = diffTracks(messengerTracks, dbShadow);
    getTracks(tracksToGet);
    monitor.setStored(true);
  }

  /**
   * By Java precedence, && binds tighter than ||, so the test is (exactly one side deleted and
   * remote newer and remote deleted) or (local newer and local deleted). For example, remote
   * deleted at 200 ms with local live at 100 ms matches the first part; local deleted at 300 ms
   * with remote at 100 ms matches the second. Both paths delete the local record and send the
   * deleted version.
   */
  private void syncPicture(PictureInfo dbPic, PictureInfo remotePic)
      throws SQLException {
    // the newer side wins if exactly one side is marked as deleted
    if (((remotePic.isDeleted() && dbPic.isDeleted() == false) || ((remotePic
        .isDeleted() == false) && (dbPic.isDeleted())))
        && (remotePic.getModifiedOrCreated().getTime() > dbPic.getModifiedOrCreated().getTime())
        && (remotePic.isDeleted())
        || ((dbPic.getModifiedOrCreated().getTime() > remotePic.getModifiedOrCreated().getTime()) && (dbPic
            .isDeleted()))) {
      database.deletePictureInfo(dbPic);
      if (dbPic.isDeleted())
        sendObject(dbPic, "PictureInfo");
      else
        sendObject(remotePic, "PictureInfo");
      receiveObject();

    } else {
      // Nothing is exchanged when both sides are deleted.
      if ((remotePic.isDeleted() == false) || (dbPic.isDeleted() == false)) {
        PictureInfo currentPictureInfo;
        // The local record is preferred unless it is deleted or its created time is 0 ms.
        if ((!dbPic.isDeleted()) && (dbPic.getCreated().getTime() != 0))
          currentPictureInfo = dbPic;
        else
          currentPictureInfo = remotePic;
        boolean execute;
        execute = dbPic.getCreated().equals(new Date(0))
            && !remotePic.getCreated().equals(new Date(0)) ? false
            : true;
        execute = !dbPic.getCreated().equals(new Date(0)) ? execute
            : false;
        // Own files go up first: the full file list is sent, the peer replies with the entries it
        // wants, and sendFiles delivers them one at a time.
        if (execute) {
          sendObject(database.getSynchronizationFiles(currentPictureInfo,
              (MapInfo) null), "SynchronizationFileList");
          sendFiles((SynchronizationFileList) this
              .receiveObject());
        }
        sendObject(currentPictureInfo, "PictureInfo");
        PictureInfo newPictureInfo = (PictureInfo) this
            .receiveObject();
        // Then the peer's file list for this picture is fetched, reduced to the files missing
        // locally, and requested. processIncoming serves the peer's replies and requests until it
        // sends 0 or -1.
        sendObject(currentPictureInfo,
            "SynchronizationFileListQueryPicture");
        SynchronizationFileList filesToDownload = (SynchronizationFileList) this
            .receiveObject();
        sendObject(filterMissingFiles(filesToDownload),
            "SynchronizationFileListMissingFiles");
        processIncoming();
        // The record the peer returned for the PictureInfo send is merged locally after its
        // locations are stored.
        updateLocations(newPictureInfo.getLocationList());
        updatePicture(newPictureInfo);
      }
    }
    return;
  }

  /**
   * Same protocol as syncPicture, but the deletion test compares getModified instead of
   * getModifiedOrCreated.
   */
  private void syncMap(MapInfo dbMap, MapInfo remoteMap) throws SQLException {
    // the newer side wins if exactly one side is marked as deleted
    if (((remoteMap.isDeleted() && dbMap.isDeleted() == false) || ((remoteMap
        .isDeleted() == false) && (dbMap.isDeleted())))
        && (remoteMap.getModified().getTime() > dbMap.getModified().getTime())
        && (remoteMap.isDeleted())
        || ((dbMap.getModified().getTime() > remoteMap.getModified().getTime()) && (dbMap
            .isDeleted()))) {
      database.deleteMap(dbMap);
      if (dbMap.isDeleted())
        sendObject(dbMap, "MapInfo");
      else
        sendObject(remoteMap, "MapInfo");
      this.receiveObject();

    } else {

      if ((remoteMap.isDeleted() == false) || (dbMap.isDeleted() == false)) {
        MapInfo currentMapInfo;
        if ((dbMap.isDeleted() == false) && (dbMap.getCreated().getTime() != 0))
          currentMapInfo = dbMap;
        else
          currentMapInfo = remoteMap;
        Boolean execute;
        execute = dbMap.getCreated().equals(new Date(0))
            && !remoteMap.getCreated().equals(new Date(0)) ? false
            : true;
        execute = !dbMap.getCreated().equals(new Date(0)) ? execute
            : false;
        if (execute) {
          sendObject(database.getSynchronizationFiles(null,
              currentMapInfo), "SynchronizationFileList");
          sendFiles((SynchronizationFileList) this
              .receiveObject());
        }
        sendObject(currentMapInfo, "MapInfo");
        MapInfo newMapInfo = (MapInfo) this.receiveObject();
        sendObject(currentMapInfo,
            "SynchronizationFileListQueryMap");
        SynchronizationFileList filesToDownload = (SynchronizationFileList) this
            .receiveObject();
        sendObject(filterMissingFiles(filesToDownload),
            "SynchronizationFileListMissingFiles");
        processIncoming();
        updateLocations(newMapInfo.getLocationList());
        updateMap(newMapInfo);
      }
    }
    return;
  }

  /**
   * Unlike receiveObject, this loop does not retry: any failure becomes an IllegalStateException
   * that escapes syncPicture or syncMap and makes run() roll back.
   */
  private void processIncoming() {
    boolean continueReceiving = true;
    while (continueReceiving) {
      try {
        SerializedObjectContainer container = receiveContainer();
        String type = container.getObjectType();
        continueReceiving = dispatchObject(container
            .getObject(), type);
      } catch (Exception e) {
          LOG.error("SynchronizationClient processIncoming failed", e);
          throw new IllegalStateException("processIncoming failed", e);
      }
    }
    return;
  }

  /**
   * Keeps only the picture and map entries that are not present locally; an empty input list gives
   * an empty result.
   */
  private SynchronizationFileList filterMissingFiles(
      SynchronizationFileList fileList) {
    SynchronizationFileList newFileList = new SynchronizationFileList();
    for (String filename : fileList.getPictures()) {
      if (!database.pictureFileExists(filename)) {
        newFileList.addPicture(filename);
      }
    }
    for (String filename : fileList.getMaps()) {
      if (!database.mapFileExists(filename)) {
        newFileList.addMap(filename);
      }
    }
    return newFileList;
  }

  /**
   * The merge result is written only when PictureMerge reports at least one change, but version
   * renumbering runs every time.
   */
  private void updatePicture(PictureInfo remotePic) throws SQLException {
    updateLocations(remotePic.getLocationList());
    PictureInfo dbPic = database.loadPictureInfoByCreated(remotePic.getCreated());

    PictureMerge pictureMerge = new PictureMerge(dbPic, remotePic);
    PictureInfo mergedPic = pictureMerge.getResult();
    if (pictureMerge.getChangeCount() > 0) {
      savePicture(mergedPic);
    }
    database.renumberPictureVersions(mergedPic);
  }

  private void updateMap(MapInfo remoteMap) throws SQLException {
    updateLocations(remoteMap.getLocationList());
    MapInfo dbMap = database.loadMapInfoByCreated(remoteMap.getCreated());
    MapMerge mapMerge = new MapMerge(dbMap, remoteMap);
    MapInfo mergedPic = mapMerge.getResult();
    if (mapMerge.getChangeCount() > 0) {
      saveMap(mergedPic);
    }
    database.renumberMapVersions(mergedPic);
  }

  private void saveMap(MapInfo map) throws SQLException {
    // A record whose created time is 0 ms is never written.
    if (!map.getCreated().equals(new Date(0)))
      database.updateMapInfoAll(map);
  }

  private void savePicture(PictureInfo picture) throws SQLException {
    if (!picture.getCreated().equals(new Date(0)))
      database.updatePictureInfoAll(picture);
  }

  private void storeFiles(SynchronizationFileStore fileStore)
      throws SQLException {
    ArrayList<PictureFile> pictureFileList = fileStore.getPictures();
    for (PictureFile pictureFile : pictureFileList) {
      database.storePictureFile(pictureFile);
    }
    ArrayList<MapFile> mapFileList = fileStore.getMaps();
    for (MapFile mapFile : mapFileList) {
      database.storeMapFile(mapFile);
    }
  }

  /**
   * Puts all requested files into one store answered in a single message; sendFiles instead sends
   * each file in its own container with its own reply.
   */
  private SynchronizationFileStore buildFileStore(SynchronizationFileList fileList) {
    SynchronizationFileStore result = new SynchronizationFileStore();
    for (String hash : fileList.getPictures()) {
      Integer pictureFileId = database.findPictureFileId(hash);
      result.addPicture(new PictureFile(database
          .getPictureBytes(pictureFileId.intValue())));
    }
    for (String hash : fileList.getMaps()) {
      Integer mapFileId = database.findMapFileId(hash);
      result.addMap(new MapFile(database.getMapBytes(mapFileId
          .intValue())));
    }
    return result;
  }

  /**
   * Each file goes in its own store and waits for the peer's reply before the next one, which
   * keeps every message to a single file.
   */
  private void sendFiles(SynchronizationFileList fileList) {
    for (String hash : fileList.getPictures()) {
      SynchronizationFileStore fileStore = new SynchronizationFileStore();
      Integer pictureFileId = database.findPictureFileId(hash);
      PictureFile pictureFile = new PictureFile(database
          .getPictureBytes(pictureFileId.intValue()));
      fileStore.addPicture(pictureFile);
      sendObject(fileStore, "SynchronizationFileSore");
      receiveObject();

    }
    for (String hash : fileList.getMaps()) {
      SynchronizationFileStore fileStore = new SynchronizationFileStore();
      Integer mapFileId = database.findMapFileId(hash);
      MapFile mapFile = new MapFile(database.getMapBytes(mapFileId
          .intValue()));
      fileStore.addMap(mapFile);
      sendObject(fileStore, "SynchronizationFileSore");
      receiveObject();
    }
  }

  /**
   * Matches by created time: it inserts the remote location when none exists, and overwrites only
   * when the local modified time is strictly earlier. Equal times keep the local copy.
   */
  private void updateLocation(Location remoteLocation) throws SQLException {
    Location dbLocation = database.loadLocation(
        null, true, remoteLocation.getCreated());
    if ((dbLocation == null) && (remoteLocation != null))
      database.insertLocation(remoteLocation);
    else if ((dbLocation != null)
        && (remoteLocation != null)
        && (dbLocation.getModified().before(remoteLocation.getModified()))) {
      database.saveLocationWith(remoteLocation, true);
    }
  }

  private void deleteLocation(Location l) {
    database.linkLocationChildren(l);
  }

  /**
   * All locations are stored before linkLocationChildren runs for any of them, so linking sees
   * every location in the list.
   */
  private void updateLocations(ArrayList<Location> locations)
      throws SQLException {
    for (Location l : locations) {
      updateLocation(l);
    }
    for (Location l : locations) {
      deleteLocation(l);
    }
  }

  private void sendTracks(TrackStore trackStore) {
    sendObject(trackStore, "TrackStoreSend");
    // The peer's reply is read only to keep the lockstep exchange in order and is then discarded.
    this.receiveObject();
  }

  private void getTracks(TrackStore trackStore) throws SQLException {
    sendObject(trackStore, "TrackStoreGet");
    // The peer answers the request with a TrackStore whose tracks are each saved locally.
    TrackStore result = (TrackStore) this.receiveObject();
    for (Track track : result.getTracks()) {
      database.saveTrack(track);
    }
  }

  /**
   * Returns the tracks of baseStore that have no match in subtractStore by creator and timestamp;
   * addTrack becomes true on a match, so matched tracks are left out. For example, base {A@1, B@2}
   * minus {A@1} gives {B@2}. The cost is base size times subtract size comparisons.
   */
  private TrackStore diffTracks(TrackStore baseStore,
      TrackStore subtractStore) {
    TrackStore result = new TrackStore();
    boolean addTrack;
    for (Track baseTrack : baseStore.getTracks()) {
      addTrack = false;
      for (Track subTrack : subtractStore.getTracks()) {
        if ((baseTrack.getCreatedFrom().equals(subTrack.getCreatedFrom())) &&
            (baseTrack.getTrackTimestamp().equals(subTrack.getTrackTimestamp()))) {
          addTrack = true;
        }
      }
      if (!addTrack)
        result.addTrack(baseTrack);
    }
    return result;
  }
}
