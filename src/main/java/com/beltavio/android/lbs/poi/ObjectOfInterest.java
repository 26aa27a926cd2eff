/*
 * Models one node of the point-of-interest tree the app shows. A node is either backed by a
 * database PoiCategory, with one cached instance per category holding its ScreenElement, Screen
 * and POI, or built at run time from a label and description. Children load lazily from the child
 * categories; the loader then recreates user pois that exist in the on-disk data store but not in
 * the database, and renames their folders to the new ids. Most derived values (icon, price texts,
 * HTML, notices, flags from additional infos, symbol centers and bounds) are computed on first use
 * and kept in nullable fields. Per-poi files (marker, label, description, icon, forms, checklist
 * state) live in a folder built from the storage name, the parent id and the category id.
 */
package com.beltavio.android.lbs.poi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.UserList;
import at.ixdavan.bauinf.db.UserListEntry;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.AreaPosition;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.db.poi.PoiFileList;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.poi.question.PoiQuestionGroupSet;
import at.ixdavan.bauinf.db.poi.question.QuestionGroup;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.ContentPolygon;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.poi.forms.Form;
import com.beltavio.android.lbs.poi.forms.FormSerializer;
import com.beltavio.android.lbs.views.layers.interaction.PoiXmlTagHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * A point of interest as shown in the app. It wraps a PoiCategory together
 * with its POI, ScreenElement and Screen, or stands alone as a node built
 * from a label and a description. User pois keep a copy of their label,
 * description and icon in a data store folder.
 */
public class ObjectOfInterest {

    private static final int ZERO = 0;
    private static final double UNUSED_SCALE = .9;
    private static final boolean UNUSED_FLAG = false;
    private static final int BLACK = Color.BLACK;
    public static final int NO_ID = -1;
    public static final String ANSWER_TEXT = "answer_text";
    /**
     * Pattern for the two halves of a notice label: year, month and day, a literal T, then 24-hour
     * time. DATE_FORMAT parses with it in the default locale and time zone.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Names of entries inside a poi's data store folder. importFromDataStore treats a folder that
     * holds USER_POI_FILE as a user poi. When such a poi is recreated in the database, its label,
     * description and icon files are read back.
     */
    private static final String USER_POI_FILE = "is_user_poi";
    private static final String LABEL_FILE = "label";
    private static final String DESCRIPTION_FILE = "description";
    private static final String ICON_FILE = "icon";
    private static final String NOTES_DIR = "Notes";
    private static final String FORMS_DIR = "Forms";
    private static final String TO_BE_DELETED_DIR = "ToBeDeletedOnline";
    private static final String ANSWERS_DIR = "Answers";
    private static final String STATE_DIR = "State";
    /**
     * Used as the name prefix of createImportDir folders and, followed by "-POI", as the fallback
     * label when an imported label file is missing or empty.
     */
    private static final String IMPORT_PREFIX = "Import";

    /**
     * One shared parser, used only by getNotices to read the start and end of each notice's
     * validity range.
     */
    private static final SimpleDateFormat DATE_FORMAT =
                new SimpleDateFormat(DATE_PATTERN);

    private final static String TAG = ObjectOfInterest.class.getSimpleName();

    /**
     * Size that getIcon() asks for and the height storeIcon scales new icons to; the icon width
     * follows from the aspect ratio. importFromDataStore also loads icon files at this size.
     */
    public static int DEFAULT_WIDTH = 128;
    public static int DEFAULT_HEIGHT = 128;

    /**
     * Registry holding at most one instance per PoiCategory. The private constructor adds each new
     * instance itself, forCategory reads from it, and clearAll empties it so the next lookup
     * builds fresh instances.
     */
    private static Map<PoiCategory, ObjectOfInterest> INSTANCES =
            new HashMap<PoiCategory, ObjectOfInterest>();

    /**
     * Acts as a sentinel: getHtmlInfo returns it when there is no usable HTML, and hasHtmlInfo and
     * parseHtml compare against it with equals. It is read from resources once, when the class is
     * initialised.
     */
    public static final String NO_DESCRIPTION =
            AppHelper.getStringRes(ResourceIds.no_description_available);
    public static final String DEFAULT_DESCRIPTION =
            AppHelper.getStringRes(ResourceIds.no_description_available);

    /**
     * Running bounds over every coordinate seen in the last computeAreas pass. They start at
     * MAX_VALUE and -MAX_VALUE so that the first real value replaces them; any bound still at its
     * start value means no coordinate was seen.
     */
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    private double minZ;
    private double maxZ;

    /**
     * Bounds of the current placement or child only. computeAreas resets them before each one, so
     * each group yields its own box center.
     */
    private double groupMinX;
    private double groupMaxX;
    private double groupMinY;
    private double groupMaxY;
    private double groupMinZ;
    private double groupMaxZ;

    private final boolean readOnly = false;
    private final boolean hidden = false;
    /**
     * listLock guards children and selectedChild; parentLock guards ancestorCache. Both monitors
     * are reentrant, so a method holding listLock may call getChildren or loadChildren again on
     * the same thread.
     */
    private final Object listLock = new Object();
    private final Object parentLock = new Object();

    /**
     * Set on the first getDataStoreDir call and kept from then on, so a later change of parent
     * does not move the folder.
     */
    private File dataStoreDir = null;
    /**
     * First folder level below the app's data store. It is copied from the database parent, or,
     * for a root, taken from the current database uuid.
     */
    private String storageName = "";

    /**
     * Null means not yet computed. An empty string means computed, but with the value or its unit
     * or currency missing.
     */
    private String quantityText = null;

    private String priceText = null;

    private String oldPriceText = null;

    private String pricePerQuantityText = null;

    /**
     * Source of the floor change and deadline values. While it is null, those getters return 0,
     * false or null.
     */
    PoiXmlTagHandler xmlTagHandler;

    /**
     * Ancestors from the root down, built by getAncestors. It is cleared only by setParent on this
     * node.
     */
    private List<ObjectOfInterest> ancestorCache = null;
    /**
     * Parent given at run time through setParent. getParent prefers it and falls back to dbParent.
     */
    private ObjectOfInterest parent = null;
    private List<ObjectOfInterest> children = null;
    /**
     * Stays -1 for label-built nodes until setChildren receives a list. It does not always match
     * the loaded list, because initChildren skips child categories that have no screen element.
     */
    private int childCount = -1;
    private String childCountText = null;
    private boolean hasChildren = false;
    /**
     * Current selection among children. getSelectedChild moves it to the first child whenever it
     * is no longer in the list.
     */
    private ObjectOfInterest selectedChild = null;
    /**
     * Null until hasPlacedIcon runs. notifyLoaded resets it so that it is computed again once a
     * polygon arrives.
     */
    private Boolean placedIcon = null;

    private String htmlText = null;
    private Spanned spannedHtml = null;
    private String plainHtml = null;
    private List<String> noticeTexts = null;
    /**
     * Time of the last notice reload. It is set together with noticeTexts, so it is never null
     * while noticeTexts is non-null.
     */
    private Date noticesFetched = null;
    private List<AdditionalInfo> tagInfos = null;
    private List<PlaceholderImage> placeholderImages = null;
    private List<WebLinkItem> webLinks = null;
    /**
     * Each Boolean below is a lazy cache: null means not yet computed. Once set, a value is not
     * read again from the database or the screen element for the life of the instance.
     */
    private Boolean childrenCache = null;
    private Boolean userPoiParent = null;
    private Boolean userPoi = null;
    private Boolean checklist = null;
    private Boolean checklistItem = null;
    /**
     * Index from each CheckedState to the checklist items in it. updateCheckedIndex builds it
     * lazily on the checklist node, and countChecked reads it.
     */
    private Map<CheckedState, Set<ObjectOfInterest>> checkedStates = null;
    private CheckedState checkedState = null;
    private Boolean infrastructure = null;
    private Boolean plainStructure = null;
    private Boolean subStructure = null;
    private Boolean alwaysVisible = null;
    private Boolean offerLabel = null;
    private Boolean iconSizeSet = null;
    private Boolean hideIcon = null;
    private Boolean hideText = null;
    private Boolean iconFillsArea = null;
    private Boolean uiFlag = null;
    private Boolean hasDeadlinePoi = null;
    private ObjectOfInterest deadlinePoi = null;
    private Calendar deadline = null;

    private List<QuestionGroupContent> questionGroups = null;
    private List<FileStore> formFiles = null;
    private List<PoiForm> poiForms = null;

    private List<PoiForm> pendingForms = null;
    private List<PoiForm> deletedForms = null;

    private PoiMedia largeImage = null;
    /**
     * 0 means not yet computed; -1 means computed with neither a border nor a fill color found.
     */
    private int iconSize = 0;

    /**
     * Cached icon together with the size it was made for. getIcon reloads it when a different size
     * is asked for.
     */
    private Bitmap bitmap = null;
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;

    /**
     * Placements read from the screen element in the constructor; label-built nodes keep this list
     * empty. placedPoiSet is a copy made right after filling it, which gives containsPlacedPoi a
     * hash lookup.
     */
    private final List<PlacedPoi> placedPois =
            new ArrayList<PlacedPoi>();
    private List<PlacedPoi> sortedPlacedPois = null;
    private List<ContentPolygon> contentPolygons = null;
    private List<UtmCoordinate> symbolCenters = null;
    private UtmCoordinate centerPoint = null;
    private List<Vector2D> symbolCenters2D = null;
    private Vector2D center2D = null;
    private UtmCoordinate minCorner = null;
    private UtmCoordinate maxCorner = null;
    private final PoiCategory category;
    private final ScreenElement screenElement;
    private final Screen screen;
    private final POI dbPoi;
    private Sorting sorting;
    private String poiLabel;
    private String poiDescription;
    /**
     * Parent fixed at construction: the instance of the parent category, or the parent passed to
     * the label constructor.
     */
    private final ObjectOfInterest dbParent;
    private final Set<PlacedPoi> placedPoiSet;

    /**
     * Returns the cached POI for the given PoiCategory and creates it
     * if there is none yet. Each PoiCategory results in one POI.
     * If there is no PoiCategory, null is returned.
     * @param category the poi category for which you want a POI
     * @return the POI, or null
     */
    public static ObjectOfInterest forCategory(PoiCategory category) {
        // HashMap accepts a null key, so a null category is looked up without error and, when no
        // instance is stored under null, yields null.
        ObjectOfInterest element = INSTANCES.get(category);
        // The constructor registers itself in INSTANCES, so the next call with an equal category
        // returns the same instance.
        if (category != null && element == null) {
            element = new ObjectOfInterest(category);
        }
        return element;
    }

    /**
     * Takes a list of PoiCategories and calls forCategory() on each of
     * them.
     * @param categories a list of PoiCategories
     * @return a list of their corresponding ObjectsOfInterest.
     */
    public static List<ObjectOfInterest> forCategories(List<PoiCategory> categories) {
        // Keeps the input order and drops entries for which forCategory returns null, so the
        // result can be shorter than the input.
        List<ObjectOfInterest> result = new ArrayList<ObjectOfInterest>();
        for (PoiCategory category : categories) {
            ObjectOfInterest poi = forCategory(category);
            if (poi != null) {
                result.add(poi);
            }
        }
        return result;
    }

    /**
     * Creates the POI for the given PoiCategory from its single screen
     * element and registers it in the cache.
     */
    private ObjectOfInterest(PoiCategory category) {
        // This check runs only when assertions are enabled; otherwise a second instance for the
        // same category would replace the first in INSTANCES.
        assert INSTANCES.get(category) == null;
        this.category = category;
        final List<ScreenElement> ses =
                ScreenElement.findByPoiScreenCategory(null,
                        category.getScreenProperties(), category);

        // With more than one screen element, the message is logged and shown, and the first
        // element is used. With none, the message is shown and construction fails with an
        // AssertionError.
        if (ses.size() != 1) {
            String message =  "Data malformed! PoiCategory "
                    + category.getLabel()
                    + " (ID" + category.getId() + ") should have "
                    + "exactly one screen element on screen "
                    + category.getScreenProperties().getName()
                    + " , but has " + ses.size();
            Log.d(TAG, message);
            AppHelper.showLongToast(message);
            if (ses.size() < 1) {
                throw new AssertionError(message);
            }
        }

        screenElement = ses.get(0);
        screen = Screen.forProperties(screenElement.getScreenProperties());
        dbPoi = screenElement.getPoi();

        // Registration comes before forCategory(category.getParent()), which recursively creates
        // any ancestors not yet cached. Each ancestor's storageName is therefore settled before it
        // is copied below.
        INSTANCES.put(category, this);
        sorting = Sorting.RANK;
        // Counts every child category in the database, before initChildren filters out those
        // without a screen element.
        childCount = category.getChildren().size();
        childCountText = Integer.toString(childCount);
        hasChildren = childCount > 0;
        poiLabel = category.getLabel();
        poiDescription = category.getDescription();

        // For a root category this is null, and the storage name falls back to the current
        // database uuid. Below the root, each node inherits the root's storage name.
        dbParent = forCategory(category.getParent());
        parent = null;
        if (dbParent != null) {
            storageName = dbParent.storageName;
        } else {
            storageName = DatabaseManager.getCurrentDbUuid((File) null);
        }

        // PlacedPoi.of may return null for a placement; such placements are skipped.
        for (ElementPlacement ep : screenElement.getPlacements()) {
            PlacedPoi placedPoi = PlacedPoi.of(ep);
            if (placedPoi != null) {
                placedPois.add(placedPoi);
            }
        }
        placedPoiSet = new HashSet<PlacedPoi>(placedPois);
        AppHelper.runUnimportantTask(new CategoryListener(this));
    }

    /**
     * Creates a POI that is not backed by a category of the database.
     * @param label         Label for this POI.
     * @param description   Description for this POI.
     * @param parent        The POI that is the parent of this.
     * @param screen        The screen of this POI.
     */
    public ObjectOfInterest(String label, String description, ObjectOfInterest parent,
                            Screen screen) {
        this.poiLabel = label;
        this.poiDescription = description;
        PoiCategory category = new PoiCategory(label, description);
        this.category = category;
        this.childCount = -1;
        this.childCountText = "";
        this.hasChildren = false;
        this.screen = screen;
        this.screenElement = null;
        this.dbPoi = null;
        placedPoiSet = new HashSet<PlacedPoi>(placedPois);
        sorting = Sorting.RANK;
        // With a parent, the center is pinned to the local origin (a zero Vector2D and its global
        // equivalent). getCenter2D and getCenterPoint then return these values without running
        // computeAreas.
        if (parent !=  null) {
            this.parent = parent;
            center2D = new Vector2D();
            centerPoint = ApplicationState.getLocalToGlobal().toGlobal(center2D);
        } else if (screen !=  null) {
            storageName = DatabaseManager.getCurrentDbUuid((File) null);
        }
        // Because dbParent also holds the parent, getParent still returns it after
        // setChildren(null) on the parent calls setParent(null) here.
        dbParent = parent;
    }

    /**
     * Creates a POI that is not backed by a category of the database,
     * sets its children and starts a daemon thread for it.
     * @param label         Label for this POI.
     * @param description   Description for this POI.
     * @param parent        The POI that is the parent of this.
     * @param children      The children of this POI.
     * @param setParent     Indicates if this becomes the parent of the children.
     * @param sorting       The sorting of the children.
     * @param screen        The screen of this POI.
     */
    public ObjectOfInterest(String label, String description, ObjectOfInterest parent,
                            List<ObjectOfInterest> children,
                            boolean setParent, Sorting sorting,
                            Screen screen) {
        this(label, description, parent, screen);
        Thread syncCategory =
                new Thread(new SyncThread(this));
        // As a daemon thread, it does not keep the process alive when only daemon threads remain.
        syncCategory.setDaemon(true);
        syncCategory.start();
        this.sorting = sorting;
        setChildren(children, setParent, sorting);
    }

    /**
     * Creates a POI without parent and children that is not backed by a
     * category of the database.
     * @param label         Label for this POI.
     * @param description   Description for this POI.
     * @param screen        The screen of this POI.
     */
    public ObjectOfInterest(String label, String description, Screen screen) {
        // Passing null children makes setChildren a no-op here, so childCount stays -1 and
        // children load lazily on first access.
        this(label, description, null, null, false, Sorting.RANK, screen);
    }

    /**
     * Writes the marker, icon, label and description of a user poi into
     * its data store and loads the checked state of a checklist item.
     */
public synchronized void syncDataStore() {
        // Each write replaces the file's previous content, so calling this again refreshes the
        // data store from the current label, description and icon.
        if (isUserPoi()) {
            Log.d(TAG, "POI-DATASTORE User Poi " + getLabel() +
                    " (ID " + getCategory().getId() +
                    ") found in db. Synchronising data store");
            AppHelper.writeStringToFile("true", getUserPoiMarker());
            File iconFile = getIconFile();
            AppHelper.saveBitmapToFile(getIcon(), iconFile);
            File labelFile = getLabelFile();
            AppHelper.writeStringToFile(getLabel(), labelFile);
            File descriptionFile = getDescriptionFile();
            AppHelper.writeStringToFile(getDescription(), descriptionFile);
        }
        if (isChecklistItem()) {
            Log.d(TAG, "POI-DATASTORE Checklist Poi found " +
                    poiLabel + " (ID " + getCategory().getId() +
                            "). Synchronising state.");
            // Reading the state settles the State folder to a single file and registers this item
            // in its parent's checked-state index.
            getCheckedState(); // has a side effect!
        }
    }

    /**
     * Checks whether this POI has a parent and a user poi marker in its
     * data store while it is no user poi in the database.
     */
    public synchronized boolean isDataStoreComplete() {
        // The marker exists but the database flags this poi as no user poi: the same situation in
        // which importFromDataStore recreates a poi from its folder.
        boolean hasParent = getParent() != null;
        boolean hasMarker = !isUserPoi() && getUserPoiMarker().exists();
        return hasParent && hasMarker;
    }

    public PoiCategory getCategory() {
        return category;
    }

    public POI getPoi() {
        return dbPoi;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * Adds a new user poi below this node, which must be a user poi parent; otherwise nothing is
     * created and null is returned. On success the new instance is added to the children. With
     * setParent true, its data store folder is written straight away.
     */
    public ObjectOfInterest createUserPoi(String label,
                                          String description, Bitmap bitmap,
                                          boolean setParent) {
        ObjectOfInterest result = null;
        if (isUserPoiParent()) {
            Log.d(TAG, "Creating UserPoi " + label + ", " + description);
            PoiCategory parentCategory = getCategory();
            POI poi = new POI(label, description);
            ScreenProperties sp = getScreen().getProperties();
            PoiCategory category = new PoiCategory(label,description);
            // The new category ranks after every existing child. For example, child ranks 3, 7 and
            // 5 give rank 8; with no children the rank is 1.
            int maxChildRank = 0;
            for (PoiCategory child : parentCategory.getChildren()) {
                int rank = child.getRank();
                maxChildRank = rank > maxChildRank ? rank : maxChildRank;
            }
            category.setOrderRank(maxChildRank + 1);
            parentCategory.addChild(category);
            poi.findCategoryOn(category, sp);
            // This additional info is what makes isUserPoi return true for the new poi.
            AdditionalInfo info = new AdditionalInfo("ok",
                    AddInfoFunction.Type.APP_USER_POI.getValue());
            poi.addAdditionalInfo(info);

            if (bitmap != null) {
                storeIcon(poi, bitmap);
            }
            boolean success = false;
            // The bitwise & runs every save step even after one has failed; the result is true
            // only if all three succeed. A RuntimeException leaves success false.
            try {
                success = poi.save();
                success = success & poi.getElement(sp, true).saveForced(true);
                success = success & CadmsDB.getInstance().commit();
            } catch (RuntimeException se) {
                se.printStackTrace();
            }

            if (success) {
                // forCategory builds the instance from the saved category. Its parent then
                // resolves through the category tree, which ties it to this node.
                result = ObjectOfInterest.forCategory(category);
                addChild(result);
            }
            // importFromDataStore passes false here: it moves the existing folder into place first
            // and then calls syncDataStore.
            if (setParent && result != null) {
                Log.d(TAG, "POI-DATASTORE Creating UserPoi datastore for " + label + ", " + description);
                AppHelper.writeStringToFile("true", result.getUserPoiMarker());
                File iconFile = result.getIconFile();
                AppHelper.saveBitmapToFile(result.getIcon(), iconFile);
                File labelFile = result.getLabelFile();
                AppHelper.writeStringToFile(result.getLabel(), labelFile);
                File descriptionFile = result.getDescriptionFile();
                AppHelper.writeStringToFile(result.getDescription(), descriptionFile);
            }
        } else {
            Log.d(TAG, "Cannot create UserPoi " + label +  ", " + description +
                    " in not-user-poi-parent category " + getPoi().getLabel());
        }

        return result;
    }

    /**
     * Deletes this user poi with its screen elements and its category from
     * the database, removes it from its parent and deletes its data store.
     * Other POIs are not deleted.
     */
    public boolean deleteUserPoi() {
        boolean result = false;
        if (isUserPoi()) {
            // The folder path is taken before the database rows are removed.
            File dataStoreDir = getDataStoreDir();
            try {
                // The element is first removed from each user list that holds it, and each list is
                // saved.
                List<UserListEntry> entries = UserListEntry.findByElement(screenElement);
                for (UserListEntry entry : entries) {
                    Log.i(TAG, "Deleting POI from userlist " + entry.getList().getLabel());
                    UserList userList = entry.getList();
                    userList.removeElement(screenElement);
                    userList.save();
                }

                POI poi = getPoi();
                boolean poiDeleted = poi.delete();
                Log.i(TAG, "Deleting POI " + poi.getLabel() + (poiDeleted ? "" : " not") + " successful!");
                PoiCategory category = getCategory();
                List<ScreenElement> elements =
                        ScreenElement.findByPoiScreenCategory(null,
                                category.getScreenProperties(), category);
                // Starts from the POI deletion result and ANDs in each screen element deletion and
                // the category deletion.
                boolean success = poiDeleted;
                for (ScreenElement element : elements) {
                    success &= element.delete();
                }
                Log.i(TAG, "Deleting ScreenElement for " + category.getLabel()
                        + (success ? "" : " not") + " successful!");
                success &= category.delete();
                Log.i(TAG, "Deleting DbCategory " + category.getLabel() + (success ? "" : " not") + " successful!");

                // Parsed as (commit & success) || poiDeleted. The commit always runs, and deleting
                // the POI alone is enough for a true result.
                result = CadmsDB.getInstance().commit() & success || poiDeleted;
            } catch (RuntimeException se) {
                se.printStackTrace();
            }
            // The child is unlinked from its parent and the data store folder is removed only
            // after the database step reports success.
            if (result) {
                getParent().removeChild(this);
                Log.i(TAG, "POI-DATASTORE Deleting Datastore for poi " + category.getLabel() + "(ID " +
                                                            category.getId() + ")");
                deleteRecursively(dataStoreDir);
            }
        }
        return result;
    }

    /**
     * Leaves an empty marker file, named after the form folder, in the ToBeDeletedOnline folder,
     * then removes the form folder itself. listToBeDeletedFiles later reports these names.
     */
    private void markDeletedOnline(File formDir) {
        if (formDir != null && formDir.exists()) {
            File toBeDeletedDir = getToBeDeletedDir();
            File deleteMarkerFile = new File(toBeDeletedDir, formDir.getName());
            // create Marker file within the toBeDeleted directory
            deleteMarkerFile.getParentFile().mkdirs();
            try {
                deleteMarkerFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // delete form directory
            deleteRecursively(formDir);
        }
    }

    /**
     * Depth first: it deletes plain files, recurses into subfolders, then deletes the now empty
     * folder itself. A null or missing path does nothing.
     */
    private void deleteRecursively(File xmlFile) {
        if (xmlFile != null) {
            if (xmlFile.exists()) {
                if (xmlFile.isDirectory()) {
                    for (File file : xmlFile.listFiles()) {
                        if (file.isFile()) {
                            file.delete();
                        } else if (file.isDirectory()) {
                            deleteRecursively(file);
                        }
                    }
                }
                xmlFile.delete();
            }
        }
    }

    /**
     * Only user pois are changed. The label is set on the POI, the category and this instance's
     * cached label. The two flags choose whether the data store file and the database are also
     * updated.
     */
    public void changeLabel(String newLabel, boolean updateFolder, boolean updateDb) {
        if (isUserPoi()) {
            Log.d(TAG, "Changing label of UserPoi " + newLabel);
            getPoi().setLabel(newLabel);
            getCategory().setLabel(newLabel);
            this.poiLabel = newLabel;
            if (updateFolder) {
                AppHelper.writeStringToFile(newLabel, getLabelFile());
            }
            if (updateDb) {
                saveUserPoi();
            }
        } else {
            Log.d(TAG, "Cannot modify non-user-poi poi " + getLabel());
        }
    }

    public void changeDescription(String newDescription, boolean updateFolder, boolean updateDb) {
        if (isUserPoi()) {
            Log.d(TAG, "Changing description of UserPoi " + newDescription);
            getPoi().setDescription(newDescription);
            getCategory().setDescription(newDescription);
            this.poiDescription = newDescription;
            if (updateFolder) {
                AppHelper.writeStringToFile(newDescription, getDescriptionFile());
            }
            if (updateDb) {
                saveUserPoi();
            }
        } else {
            Log.d(TAG, "Cannot modify non-user-poi poi " + getLabel());
        }
    }

    /**
     * storeIcon replaces the symbol file and clears the cached bitmap. getIcon then reads the new
     * symbol, so the icon file receives the new image.
     */
    public void changeIcon(Bitmap newIcon, boolean persistIconFile, boolean updateDb) {
        if (isUserPoi()) {
            Log.d(TAG, "Setting icon of user poi " + getLabel());
            storeIcon(getPoi(), newIcon);
            if (persistIconFile) {
                File iconFile = getIconFile();
                AppHelper.saveBitmapToFile(getIcon(), iconFile);
            }
            if (updateDb) {
                saveUserPoi();
            }
        } else {
            Log.d(TAG, "Cannot modify non-user-poi poi " + getLabel());
        }
    }

    /**
     * Saves the POI, its element on this screen (forced), the category, then commits. As in
     * createUserPoi, & runs each step even after one has failed.
     */
    public boolean saveUserPoi() {
        boolean success = false;
        try {
            POI poi = getPoi();
            success = poi.save();
            success = success & poi.getElement(getScreen().getProperties(), true).saveForced(true);
            success = success & getCategory().save();
            success = success & CadmsDB.getInstance().commit();
        } catch (RuntimeException sqle) {
            sqle.printStackTrace();
        }
        if (!success) {
            Log.e(TAG, "Error: Could not save modification of poi " + getLabel() + " to database!");
        }

        return success;
    }

    /**
     * Scales the bitmap to DEFAULT_HEIGHT, keeping the aspect ratio, encodes it as PNG and
     * replaces every SYMBOL file of the POI. For example, a 256 wide by 512 high image gives scale
     * 2, so the thumbnail is 64 by 128.
     */
    private void storeIcon(POI poi, Bitmap bitmap) {
        setBitmap(null);
        float scale = (float) bitmap.getHeight() / bitmap.getWidth();
        float factor = 1 / scale;
        Bitmap thumbImage = Bitmap.createScaledBitmap(bitmap,
                (int)(DEFAULT_HEIGHT / scale), DEFAULT_HEIGHT, false);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        thumbImage.compress(Bitmap.CompressFormat.PNG, 100,
                byteArrayOutputStream);
        byte[] imageData = byteArrayOutputStream.toByteArray();
        FileStore fileStore = new FileStore(poi.getLabel() + "_icon",
                imageData, MimeType.TYPE.imagePNG);
        PoiFile poiFile = new PoiFile(poi, fileStore, FileFunction.TYPE.SYMBOL);
        PoiFileList pfl = poi.getFileHolder();
        for (PoiFile file : pfl.getFilesByFunction(FileFunction.TYPE.SYMBOL.getFileFunction())) {
            pfl.removeItem(file);
        }
        pfl.addItem(poiFile);
    }

    private String getStorageRoot() {
        return AppHelper.getDataStoreDir() + File.separator + storageName;
    }

    /**
     * For example, storage name "s", parent category 7 and own category 42 give <data
     * store>/s/7/42. Without a parent the middle level is left out.
     */
    private String getStoragePath() {
        String parentId = getParent() != null
                ? getParent().getCategory().getId() + File.separator
                : "";
        return getStorageRoot() + File.separator + parentId
                      + getCategory().getId();
    }

    private File getDataStoreDir() {
        if (dataStoreDir == null) {
            this.dataStoreDir = new File(getStoragePath());
        }
        return dataStoreDir;
    }

    private File getLabelFile() {
        return labelFileIn(getDataStoreDir());
    }

    /**
     * A null folder falls back to this poi's own data store folder. importFromDataStore passes a
     * sibling folder to read another poi's files.
     */
    private File labelFileIn(File dir) {
        if (dir == null) {
            dir = getDataStoreDir();
        }
        return new File(dir, LABEL_FILE);
    }

    private File getDescriptionFile() {
        return descriptionFileIn(getDataStoreDir());
    }

    private File descriptionFileIn(File dir) {
        if (dir == null) {
            dir = getDataStoreDir();
        }
        return new File(dir, DESCRIPTION_FILE);
    }

    private File getIconFile() {
        return iconFileIn(getDataStoreDir());
    }

    private File iconFileIn(File dir) {
        if (dir == null) {
            dir = getDataStoreDir();
        }
        return new File(dir, ICON_FILE);
    }

    public File getNotesDir() {
        return new File(getDataStoreDir(), NOTES_DIR);
    }

    public File getFormsDir() {
        return new File(getDataStoreDir(), FORMS_DIR);
    }

    public File getToBeDeletedDir() {
        return new File(getFormsDir(), TO_BE_DELETED_DIR);
    }

    /**
     * For example, answer id "a1" and form name "f" give Forms/a1/f, and an empty form name gives
     * Forms/a1. A null or empty answer id gives null.
     */
    public File getFormFile(String answerId, String formName) {
        String subFolder1 = answerId != null && !answerId.isEmpty()
                ? File.separator + answerId : "";
        String subFolder2 = formName != null && !formName.isEmpty()
                ? File.separator + formName : "";
        // no answer id gives no file
        File file = answerId != null && !answerId.isEmpty()
                ? new File(getFormsDir() + subFolder1 + subFolder2) : null ;
        return file;
    }

    public File getAnswersDir() {
        return new File(getDataStoreDir(), ANSWERS_DIR);
    }

    private File getStateDir() {
        return new File(getDataStoreDir(), STATE_DIR);
    }

    public File getUserPoiMarker() {
        return new File(getDataStoreDir(), USER_POI_FILE);
    }

    /**
     * Names a sibling of the data store folder "Import_" plus a random int, which may be negative.
     * The folder itself is not created here.
     */
    private File createImportDir() {
        return new File(getDataStoreDir().getParent()
                + File.separator + IMPORT_PREFIX + "_" + new Random().nextInt());
    }

    /**
     * A non-null list replaces the children and updates the counts. With null, already loaded
     * children are detached from this parent and the counts reset to 0 and an empty text; if
     * nothing was loaded, nothing changes.
     */
    public void setChildren(List<ObjectOfInterest> children, boolean setParent, Sorting sorting) {
        if (children != null) {
            this.childCount = children.size();
            this.childCountText = Integer.toString(childCount);
            this.hasChildren = this.childCount > 0;
            initChildren(children, setParent, sorting);
        } else {
            if (this.children != null) {
                for (ObjectOfInterest child : getChildren()) {
                    child.setParent(null);
                }
                this.children = null;
                this.hasChildren = false;
                this.childCount = 0;
                this.childCountText = "";
            }
        }
    }

    /**
     * getChildren loads the list first if needed. Calling getSelectedChild keeps the selection
     * valid, and the list is then sorted again with this node's sorting.
     */
    public void addChild(final ObjectOfInterest child) {
        synchronized (listLock) {
            final List<ObjectOfInterest> children = getChildren();
            children.add(child);
            childCount = children.size();
            hasChildren = childCount > 0;
            // keeps a selected child
            getSelectedChild();
            sortChildren(sorting);
        }
    }

    /**
     * The neighbour is found before the removal changes the indices: the next sibling, else the
     * previous one. The child is also taken out of every checked-state set.
     */
    public void removeChild(final ObjectOfInterest child) {
        synchronized (listLock) {
            ObjectOfInterest next = getNextSibling(child);
            if (next ==  null) {
                next = getPreviousSibling(child);
            }
            if (checkedStates !=  null) {
                for (Set<ObjectOfInterest> set : checkedStates.values()) {
                    set.remove(child);
                }
            }
            final List<ObjectOfInterest> children = getChildren();
            children.remove(child);
            childCount = children.size();
            hasChildren = childCount > 0;
            if (next !=  null) {
                selectChild(next);
            }
            getSelectedChild();
        }
    }

    public void loadChildren() {
        initChildren(null, false, sorting);
    }

    /**
     * Given a list, it copies it. Otherwise it takes the instances of the database child
     * categories that have a screen element, skipping duplicates, and imports user pois from the
     * data store. Finally it optionally sets this as each child's parent, sorts, and selects the
     * first child.
     */
    private void initChildren(List<ObjectOfInterest> children, boolean setParent, Sorting sorting) {
        synchronized (listLock) {
            this.children = new ArrayList<ObjectOfInterest>();
            if (children != null) {
                this.children.addAll(children);
            } else {
                for (PoiCategory childCategory : category.getChildren()) {
                    if (childCategory != null &&
                            ScreenElement.findByPoiScreenCategory(null,
                                    childCategory.getScreenProperties(),
                                    childCategory).size() > 0) {
                        ObjectOfInterest child = ObjectOfInterest.forCategory(childCategory);
                        if (!this.children.contains(child)) {
                            this.children.add(child);
                        }
                    }
                }
                // The import may call createUserPoi, which reaches addChild and getChildren. Since
                // this.children is already non-null and listLock is reentrant, this adds to the
                // list being built instead of starting a new load.
                importFromDataStore();
            }
            if (setParent) {
                for (ObjectOfInterest child : this.children) {
                    child.setParent(this);
                }
            }

            // After any load, the selection starts at the first child in sorted order.
            if (this.children.size() > 0) {
                sortChildren(sorting);
                this.selectedChild = this.children.get(0);
            } else {
                this.selectedChild = null;
            }
        }
    }

    private void setParent(ObjectOfInterest parentPoi) {
        this.parent = parentPoi;
        synchronized (parentLock) {
            this.ancestorCache = null;
        }
    }

    /**
     * Restores user pois found in the data store of this POI that are not
     * user pois in the database. Each one is created anew in the database
     * and its data store folder is moved to the folder of the new id.
     */
    private synchronized void importFromDataStore() {
        File poiImportFolder = this.getDataStoreDir();
        File[] userPois = poiImportFolder.listFiles();
        if (userPois != null) {
            // Folders are handled in the order FileNumberComparator gives, which decides which
            // folder claims a free id first.
            Arrays.sort(userPois, new FileNumberComparator());
            for (int i = 0; i < userPois.length; i++) {
                File curUPoi = userPois[i];
                // Only folders holding the user poi marker file are considered.
                if (new File(curUPoi.getAbsolutePath() , USER_POI_FILE).exists()) {
                    boolean needsImport = true;
                    String poiCategoryLabel = null;
                    String poiIdAsString = curUPoi.getName();
                    Log.d(TAG, "POI-DATASTORE UPOI-IMPORT Found user poi in dataStore. "
                            + curUPoi.getName());
                    try {
                        // A folder named after an existing user poi category is skipped. A name
                        // that is not a number, a missing category, or a category not flagged as
                        // user poi leads to an import.
                        PoiCategory poiCategory =
                                PoiCategory.findById(Integer.parseInt(poiIdAsString));
                        boolean poiCategoryFound = poiCategory != null;
                        boolean poiIsUserPoi = poiCategoryFound
                                ? ObjectOfInterest.forCategory(poiCategory).isUserPoi() : false;
                        needsImport = !(poiCategoryFound && poiIsUserPoi);
                        if (needsImport && poiCategoryFound) {
                            poiCategoryLabel = poiCategory.getLabel();
                        }
                    } catch (Exception e) {
                        // folders whose name is no category id are imported
                    }
                    poiCategoryLabel = poiCategoryLabel ==  null ? "" : poiCategoryLabel;
                    String poiName = poiCategoryLabel + " ID " + poiIdAsString;
                    Log.d(TAG, "POI-DATASTORE UPOI-IMPORT Poi " + poiName +
                            " was " + (needsImport ? "not" : "") + " found in db.");
                    Log.d(TAG, "POI-DATASTORE UPOI-IMPORT So found user poi " + poiName +
                            " will " +  (needsImport ? "now" : "not") + " be imported into db.");
                    if (needsImport) {
                        File iconFile = iconFileIn(curUPoi);
                        File labelFile = labelFileIn(curUPoi);
                        File descriptionFile = descriptionFileIn(curUPoi);

                        String label = AppHelper.readFileAsString(labelFile);
                        // A missing or empty label file gives the label "Import-POI"; a missing
                        // description becomes empty.
                        label = label == null || label.isEmpty() ? IMPORT_PREFIX + "-POI" : label;
                        String description = AppHelper.readFileAsString(descriptionFile);
                        description = description == null ? "" : description;
                        Bitmap bitmap = AppHelper.loadBitmap(iconFile,
                                ObjectOfInterest.DEFAULT_WIDTH, ObjectOfInterest.DEFAULT_HEIGHT);

                        // setParent is false: the old folder is moved into place below rather than
                        // written anew.
                        ObjectOfInterest newUserPoi = createUserPoi(label, description, bitmap, false);
                        boolean poiWasRestored = newUserPoi!=null;

                        int newId = poiWasRestored ? newUserPoi.getCategory().getId() : -1;
                        String importResult = poiWasRestored ? "" : "not";
                        Log.d(TAG, "POI-DATASTORE UPOI-IMPORT Restoring user poi " + poiName +
                                " in db with new id " + newId + " was " + importResult + " successful.");
                        if (poiWasRestored) {
                            File newUserPoiFolder = newUserPoi.getDataStoreDir();
                            if (!newUserPoiFolder.equals(curUPoi)) {
                                if (newUserPoiFolder.exists()) {
                                    Log.d(TAG, "POI-DATASTORE UPOI-IMPORT Data store for new id " + newId + " exists. Renaming existing to next free id...");
                                    // counts up from the new id until a folder name is free
                                    File pathToFreeFolder = newUserPoiFolder.getParentFile();
                                    // Starts at the new id itself, which is taken. For example,
                                    // with folders 42 and 43 present and new id 42, the loop tries
                                    // 42, then 43, and renames the existing 42 to 44.
                                    do {
                                        Log.d(TAG, "POI-DATASTORE UPOI-IMPORT Trying free id " + newId);
                                        File newFolder = new File(pathToFreeFolder, "" + newId++);
                                        if (!newFolder.exists()) {
                                            Log.d(TAG, "POI-DATASTORE UPOI-IMPORT Found free id " + newFolder.getName() + ". Renaming existing datastore to it...");
                                            // If the moved folder is one still waiting in
                                            // userPois, its entry is pointed at the new name, so
                                            // the later iteration finds it.
                                            int indexAlreadyCreated = -1;
                                            for (int k = 0; k < userPois.length; k++) {
                                                if (newUserPoiFolder.getName().equals(userPois[k].getName())) {
                                                    indexAlreadyCreated = k;
                                                    break;
                                                }
                                            }

                                            if (newUserPoiFolder.renameTo(newFolder)) {
                                                if (indexAlreadyCreated > -1) {
                                                    userPois[indexAlreadyCreated] = newFolder;
                                                }
                                                newUserPoiFolder = newUserPoi.getDataStoreDir();
                                                deleteRecursively(newUserPoiFolder);
                                            }
                                            break;
                                        }
                                    } while (true);
                                }
                                // The imported folder takes the new id's name; syncDataStore then
                                // rewrites the marker, label, description and icon in it.
                                boolean renamed = curUPoi.renameTo(newUserPoiFolder);
                                Log.d(TAG, "POI-DATASTORE UPOI-IMPORT Restoring user poi dataStore to folder " +
                                        newUserPoiFolder + " for imported poi " + poiName +
                                        " was " + (renamed ? "" : "not") + " successful." );
                                if (!renamed) Log.d(TAG, "POI-DATASTORE UPOI-IMPORT Deleting failed user poi in db");
                                newUserPoi.syncDataStore();

                            } else {
                                newUserPoi.syncDataStore();
                            }
                        }
                    }
                }
            }
        }
    }

    public int getChildCount() {
        return childCount;
    }

    public String getChildCountText() {
        return childCountText;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    /**
     * Lazily loads under listLock but returns the live list, so callers that change it, such as
     * addChild, do so under listLock themselves.
     */
    public List<ObjectOfInterest> getChildren() {
        synchronized (listLock) {
            if (children == null) {
                loadChildren();
            }
        }
        return children;
    }

    /**
     * Skipped for NONE and for lists of fewer than two elements; otherwise SortingComparator
     * orders the list in place.
     */
    private void sortChildren(Sorting sorting) {
        if (sorting != Sorting.NONE && children.size() > 1) {
            SortingComparator comparator =
                    new SortingComparator(sorting);
            Collections.sort(children, comparator);
        }
    }

    /**
     * Returns null when the node is not a child or is the last one.
     */
    public ObjectOfInterest getNextSibling(ObjectOfInterest node) {
        int ix = getChildren().indexOf(node);
        if (ix >= 0 && ix < getChildren().size() - 1) {
            return getChildren().get(++ix);
        }
        return null;
    }

    /**
     * Returns null when the node is not a child or is the first one.
     */
    public ObjectOfInterest getPreviousSibling(ObjectOfInterest node) {
        int ix = getChildren().indexOf(node);
        if (ix >= 0 && ix > 0) {
            return getChildren().get(--ix);
        }
        return null;
    }

    public int getAncestorCount() {
        return getAncestors().size();
    }

    /**
     * Walks up getParent and reverses the result, so the root comes first; for a node c below b
     * below root a, the list is [a, b]. A copy is returned, so callers cannot change the cache.
     */
    public List<ObjectOfInterest> getAncestors() {
        synchronized (parentLock) {
            if (ancestorCache == null) {
                ancestorCache = new ArrayList<ObjectOfInterest>();
                ObjectOfInterest candidate = this;
                do {
                    candidate = candidate.getParent();
                    if (candidate != null) {
                        ancestorCache.add(candidate);
                    }
                } while (candidate != null);
                Collections.reverse(ancestorCache);
            }
        }
        return new ArrayList<ObjectOfInterest>(ancestorCache);
    }

    /**
     * True as soon as one placement reports the category.
     */
    public boolean isInCategory(PoiCategory category) {
        boolean result = false;
        for (PlacedPoi pp : getPlacedPois()) {
            if (pp.hasCategory(category)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * With single true this node becomes its parent's selection; otherwise the parent falls back
     * to its first child.
     */
    public void setSelectedInParent(boolean single) {
        ObjectOfInterest parent = getParent();
        if (parent != null) {
            if (single) {
                parent.selectChild(this);
            } else {
                parent.selectFirstChild();
            }
        }
    }

    /**
     * Ignores null and nodes that are not children. The chosen child's bitmap is set from its
     * default-size icon.
     */
    public void selectChild(ObjectOfInterest child) {
        synchronized (listLock) {
            if (child != null && getChildren().contains(child)) {
                selectedChild = child;
                if (selectedChild != null) {
                    selectedChild.setBitmap(selectedChild.getIcon());
                }
            }
        }
    }

    /**
     * Repairs the selection if it left the list: the first child, or null for an empty list.
     */
    public ObjectOfInterest getSelectedChild() {
        synchronized (listLock) {
            if (children == null) {
                loadChildren();
            }
            if (!children.contains(selectedChild)) {
                if (children.size() > 0) {
                    selectedChild = children.get(0);
                } else {
                    selectedChild = null;
                }
            }
        }
        return selectedChild;
    }

    private void selectFirstChild() {
        if (getChildren().size() > 0) {
            selectChild(getChildren().get(0));
        }
    }

    /**
     * The run-time parent wins; dbParent applies only while no parent has been set or after it was
     * cleared.
     */
    public ObjectOfInterest getParent() {
        ObjectOfInterest result = parent;
        if (result == null) {
            result = dbParent;
        }
        return result;
    }

    public ObjectOfInterest getGrandParent() {
        ObjectOfInterest parent = getParent();
        return parent != null ? parent.getParent() : null;
    }

    public List<ObjectOfInterest> getSiblings() {
        ObjectOfInterest parent = getParent();
        return parent != null ? parent.getChildren() : new ArrayList<ObjectOfInterest>();
    }

    public String getLabel() {
        return poiLabel;
    }

    public String getDescription() {
        return poiDescription;
    }

    /**
     * Returns the first SYMBOL file of the POI, or null when it has none.
     */
    private PoiFile findSymbolFile(POI poi) {
        PoiFileList pfl = poi.getFileHolder();
        List<PoiFile> fileList =
                pfl.getFilesByFunction(FileFunction.TYPE.SYMBOL.getFileFunction());
        return fileList.size() > 0 ? fileList.get(0) : null;
    }

    public Bitmap getIcon() {
        return getIcon(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * Loads again when nothing is cached or the size differs. With a POI that has a symbol file,
     * the freshly decoded bitmap is returned. Any exception is printed and the cached bitmap,
     * possibly null, is returned.
     */
    public Bitmap getIcon(int width, int height) {
        if (bitmap ==  null ||
                (bitmapWidth != width || bitmapHeight != height)) {
            try {
                if (dbPoi != null) {
                    final PoiFile poiFile = findSymbolFile(dbPoi);
                    if (poiFile != null) {
                        Bitmap loaded = AppHelper.getPoiFileBitmap(poiFile, width, height);
                        // the cached bitmap is only replaced if one has been set before
                        if (bitmap != null) {
                            setBitmap(loaded, width, height);
                        }
                        return loaded;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    /**
     * A non-null bitmap is recorded as having the default size; null clears the bitmap and resets
     * its size to 0 by 0.
     */
    public void setBitmap(Bitmap b) {
        bitmap = b;
        if (bitmap != null) {
            setBitmap(bitmap, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        } else {
            clearBitmap();
        }
    }

    public void setBitmap(Bitmap b, int width, int height) {
        bitmap = b;
        bitmapWidth = width;
        bitmapHeight = height;
    }
    
    public ElementAction getShortClickAction() {
        return screenElement != null ? screenElement.getShortClickAction() : null;
    }

    public ElementAction getLongClickAction() {
        return screenElement != null ? screenElement.getLongClickAction() : null;
    }

    public void addAdditionalInfo(AdditionalInfo info) {
        try {
            dbPoi.addAdditionalInfo(info);
            dbPoi.save();
            CadmsDB.getInstance().commit();
        } catch (RuntimeException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * Takes the first BARCODE info again after each removal until none is left; each removal saves
     * the POI and deletes the info. A single commit follows at the end.
     */
    public void removeBarcodes() {
        for (;;) {
            AdditionalInfo info = getFirstAdditionalInfo(AddInfoFunction.Type.BARCODE);
            if (info == null) {
                break;
            } else {
                dbPoi.removeAdditionalInfo(info);
                try {
                    dbPoi.save();
                    info.delete();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        ApplicationState.getDatabase().commit();
    }

    public List<AdditionalInfo> getTags() {
        if (tagInfos == null) {
            tagInfos = getAdditionalInfos(AddInfoFunction.Type.TAG);
        }
        return tagInfos;
    }

    /**
     * Cached after the first call. For example, value "3.50" and currency "EUR" give "EUR 3.50";
     * if either info is missing, the result is an empty string.
     */
    public String getPricePerQuantityText() {
        if (pricePerQuantityText == null) {
            pricePerQuantityText = "";
            String value = null;
            AdditionalInfo pricePerQuantityInfo =
                    getFirstAdditionalInfo(AddInfoFunction.Type.PRICE_PER_QUANTITY_LABEL);
            if (pricePerQuantityInfo != null) {
                value = pricePerQuantityInfo.getLabel();
            }
            String currency = null;
            AdditionalInfo currencyInfo =
                    getFirstAdditionalInfo(AddInfoFunction.Type.CURRENCY);
            if (currencyInfo != null) {
                currency = currencyInfo.getLabel();
            }
            if (value != null && currency != null) {
                pricePerQuantityText = currency + " " + value;
            }
        }
        return pricePerQuantityText;
    }

    /**
     * Same scheme as the price texts, but the value comes first: "500" and "g" give "500 g".
     */
    public String getQuantityText() {
        if (quantityText == null) {
            quantityText = "";
            String value = null;
            AdditionalInfo quantityInfo = getFirstAdditionalInfo(AddInfoFunction.Type.QUANTITY);
            if (quantityInfo != null) {
                value = quantityInfo.getLabel();
            }
            String unit = null;
            AdditionalInfo quantityUnitInfo =
                    getFirstAdditionalInfo(AddInfoFunction.Type.QUANTITY_UNIT);
            if (quantityUnitInfo != null) {
                unit = quantityUnitInfo.getLabel();
            }
            if (value != null && unit != null) {
                quantityText = value + " " + unit;
            }
        }
        return quantityText;
    }

    public String getPriceText() {
        if (priceText == null) {
            priceText = "";
            String value = null;
            AdditionalInfo priceInfo = getFirstAdditionalInfo(AddInfoFunction.Type.PRICE_LABEL);
            if (priceInfo != null) {
                value = priceInfo.getLabel();
            }
            String currency = null;
            AdditionalInfo currencyInfo =
                    getFirstAdditionalInfo(AddInfoFunction.Type.CURRENCY);
            if (currencyInfo != null) {
                currency = currencyInfo.getLabel();
            }
            if (value != null && currency != null) {
                priceText = currency + " " + value;
            }
        }
        return priceText;
    }

    public String getOldPriceText() {
        if (oldPriceText == null) {
            oldPriceText = "";
            String value = null;
            AdditionalInfo oldPriceInfo =
                    getFirstAdditionalInfo(AddInfoFunction.Type.OLD_PRICE_LABEL);
            if (oldPriceInfo != null) {
                value = oldPriceInfo.getLabel();
            }
            String currency = null;
            AdditionalInfo currencyInfo =
                    getFirstAdditionalInfo(AddInfoFunction.Type.CURRENCY);
            if (currencyInfo != null) {
                currency = currencyInfo.getLabel();
            }
            if (value != null && currency != null) {
                oldPriceText = currency + " " + value;
            }
        }
        return oldPriceText;
    }

    /**
     * On first use computeIconSize decides the flag. Without a screen element the flag stays null
     * and this returns false.
     */
    public boolean hasIconSize() {
        if (iconSizeSet ==  null) {
            computeIconSize();
        }
        return Boolean.TRUE.equals(iconSizeSet);
    }

    private boolean isHtmlInfo(AdditionalInfo info) {
        return matchesType(info, AddInfoFunction.Type.HTML_INFO);
    }

    private boolean isBarcodeInfo(AdditionalInfo info) {
        return matchesType(info, AddInfoFunction.Type.BARCODE);
    }

    private boolean isExternalAppInfo(AdditionalInfo info) {
        return matchesType(info, AddInfoFunction.Type.EXTERNAL_ANDROID_APP_PACKAGE_NAME);
    }

    private boolean isUrlInfo(AdditionalInfo info) {
        return matchesType(info, AddInfoFunction.Type.URL);
    }

    private boolean matchesType(AdditionalInfo info, AddInfoFunction.Type type) {
        return type.matches(info.getFunction());
    }

    /**
     * Wraps every GIF, JPEG or PNG file of the image collection, each to be shown at the given
     * size.
     */
    public List<PoiMedia> getImageMedia(int width, int height) {
        List<PoiMedia> images = new ArrayList<PoiMedia>();
        for (FileStore fileStore :
                getFilesOfTypes(
                        MimeType.TYPE.imageGIF,
                        MimeType.TYPE.imageJPEG,
                        MimeType.TYPE.imagePNG)) {
            images.add(new PoiMedia(fileStore, width, height));
        }
        return images;
    }

    public boolean hasImageCollection() {
        boolean result = false;
        if (dbPoi != null) {
            result = dbPoi.getFileHolder().hasFunction(FileFunction.TYPE.IMAGE_COLLECTION.getFileFunction());
        }
        return result;
    }

    /**
     * Searches only the files whose function is IMAGE_COLLECTION and keeps those whose MIME type
     * matches one of the given types. The audio, video and document getters go through this filter
     * as well.
     */
    private List<FileStore> getFilesOfTypes(MimeType.TYPE... types) {
        List<FileStore> fileStores = new ArrayList<FileStore>();
        if (dbPoi != null) {
            List<PoiFile> allFiles = dbPoi.getFileHolder().getFilesByFunction(FileFunction.TYPE.IMAGE_COLLECTION.getFileFunction());
            for (PoiFile poiFile : allFiles) {
                FileStore fileStore = poiFile.getFileStore();
                if (fileStore != null) {
                    MimeType mimeType = fileStore.getMimeType();
                    boolean matches = false;
                    for (MimeType.TYPE type : types ) {
                        matches |= mimeType.equals((type).toMimeType());
                        if (matches) {
                            break;
                        }
                    }
                    if (matches) {
                        fileStores.add(fileStore);
                    }
                }
            }
        }
        return fileStores;
    }

    /**
     * Asks for half the screen in each direction; a 1080 by 1920 pixel screen gives 540 by 960.
     */
    public List<PoiMedia> getImages() {
        AppHelper.forceGc();
        return getImageMedia(
                (int) (AppHelper.getScreenWidthPixels() * 0.5f),
                (int) (AppHelper.getScreenHeightPixels() * 0.5f));
    }

    public List<FileStore> getAudios() {
        AppHelper.forceGc();
        return getFilesOfTypes(MimeType.TYPE.audioMp3);
    }

    public List<FileStore> getVideos() {
        AppHelper.forceGc();
        return getFilesOfTypes(MimeType.TYPE.videoMPEG);
    }

    public List<FileStore> getDocuments() {
        AppHelper.forceGc();
        return getFilesOfTypes(MimeType.TYPE.applicationPDF, MimeType.TYPE.textPLAIN, MimeType.TYPE.textHTML);
    }

    /**
     * Built once from the external app package infos, taking each info's label and description.
     */
    public List<PlaceholderImage> getPlaceholderImages() {
        AppHelper.forceGc();
        if (placeholderImages == null) {
            placeholderImages = new ArrayList<PlaceholderImage>();
            List<AdditionalInfo> infoList = getPackageInfos();
            if (infoList != null) {
                for (AdditionalInfo info : infoList) {
                    placeholderImages.add(new PlaceholderImage(info.getLabel(), info.getDescription()));
                }
            }
        }
        return placeholderImages;
    }

    public List<WebLinkItem> getWebLinks() {
        AppHelper.forceGc();
        if (webLinks == null) {
            webLinks = new ArrayList<WebLinkItem>();
            List<AdditionalInfo> infoList = getUrlInfos();
            if (infoList != null) {
                for (AdditionalInfo info : infoList) {
                    webLinks.add(new WebLinkItem(info.getLabel(),
                            info.getDescription()));
                }
            }
        }
        return webLinks;
    }

    /**
     * Uses only the first SHARE_URL info; with none, the result is null.
     */
    public WebLinkItem getShareLink() {
        WebLinkItem sharelink = null;
        List<AdditionalInfo> infoList = getShareUrlInfos();
        if (infoList != null && infoList.size() > 0) {
            AdditionalInfo info = infoList.get(0);
            sharelink = new WebLinkItem(info.getLabel(), info.getDescription());
        }
        return sharelink;
    }

    /**
     * True if groups were already loaded or the POI has any question group, even one that
     * getQuestionGroups would filter out.
     */
    public boolean hasQuestions() {
        return (questionGroups != null && questionGroups.size() > 0) ||
                (dbPoi != null && dbPoi.getQuestions().size() > 0);
    }

    /**
     * Built once, keeping only groups whose content reports questions.
     */
    public List<QuestionGroupContent> getQuestionGroups() {
        if (questionGroups == null) {
            questionGroups = new ArrayList<QuestionGroupContent>();
            PoiQuestionGroupSet groupSet = dbPoi != null ? dbPoi.getQuestions() : null;
            if (groupSet != null) {
                for (QuestionGroup group : groupSet.getItemList()) {
                    QuestionGroupContent content = new QuestionGroupContent(group, this);
                    if (content.hasQuestions) {
                        questionGroups.add(content);
                    }
                }
            }
        }
        return questionGroups;
    }

    /**
     * Collects FORM_XML files first, then FORM_XML_EMAIL_DELIVERY files, skipping entries without
     * a file store. The result is cached.
     */
    public List<FileStore> getFormFiles() {
        if (formFiles ==  null) {
            final FileFunction.TYPE[] types = {FileFunction.TYPE.FORM_XML, FileFunction.TYPE.FORM_XML_EMAIL_DELIVERY};
            formFiles =  new ArrayList<FileStore>();
            if (dbPoi != null) {
                for (FileFunction.TYPE type : types) {
                    PoiFileList fileList = dbPoi.getFileHolder();
                    for (PoiFile file : fileList.getFilesByFunction(type.getFileFunction())) {
                        FileStore fileStore = file.getFileStore();
                        if (fileStore != null) {
                            formFiles.add(fileStore);
                        }
                    }
                }
            }
        }
        return formFiles;
    }

    private List<InputStream> getEmptyStreams() {
        List<InputStream> result = new ArrayList<InputStream>();
        return result;
    }

    /**
     * Each load creates a new form with a random UUID name and the current time as both its dates,
     * so loading the same store twice gives two forms.
     */
    public synchronized PoiForm loadFormFromStore(FileStore fileStore) {
        PoiForm poiForm = null;
        byte[] bytes = fileStore.getData();
        if (bytes != null) {
            final InputStream xmlStream = new ByteArrayInputStream(bytes);
            Form form = FormSerializer.readForm(xmlStream);
            if (form != null) {
                form.setName(UUID.randomUUID().toString());
                final Date date =
                        java.util.Calendar.getInstance().getTime();
                form.setDates(date);
                form.setModified(date);
                poiForm = addForm(form);
            }
        }
        return poiForm;
    }

    public boolean hasForms() {
        List<FileStore> formFiles = getFormFiles();
        boolean result = false;
        result |= formFiles != null && formFiles.size() > 0;
        result |= getEmptyStreams().size() > 0;
        return result;
    }

    public boolean hasPoiForms() {
        return getPoiForms(false).size() > 0;
    }

    /**
     * Loads the forms from disk if needed, adds the new one unless the list already contains it,
     * and keeps the list ordered by FormDateComparator.
     */
    public PoiForm addForm(Form f) {
        final PoiForm form;
        if (f != null) {
            form = new PoiForm(f, this);
            List<PoiForm> forms = getPoiForms(false);
            if (!forms.contains(form)) {
                forms.add(form);
                Collections.sort(forms, new FormDateComparator());
            }
        } else {
            form =  null;
        }
        return form;
    }

    /**
     * Clears the form's sync marker, then, only if it was in the list, records its folder for
     * online deletion and removes the folder.
     */
    public boolean removeForm(PoiForm poiForm) {
        boolean result =  false;
        PoiForm deletedForm;
        if (poiForm != null) {
            deletedForm = poiForm;
            deletedForm.clearSyncMarker();
            List<PoiForm> forms =  getPoiForms(false);
            boolean removed =  forms.remove(poiForm);
            if (removed) {
                result = true;
                // get root dir of this form
                File xmlFile = deletedForm.getStorageDir();
                markDeletedOnline(xmlFile);
                Collections.sort(forms, new FormDateComparator());
            }
        }
        return result;
    }

    /**
     * Expects the layout Forms/<answer id>/<uuid>/<uuid>.xml; files that do not parse are skipped.
     * ToBeDeletedOnline is also a folder under Forms, but it holds only marker files, so no uuid
     * folder matches there.
     */
    public List<PoiForm> getPoiForms(boolean initialise) {
        if (poiForms ==  null || initialise) {
            poiForms =  new ArrayList<PoiForm>();
            File formsDir = getFormsDir();
            if (formsDir.exists() && formsDir.isDirectory()) {
                for (File answerDir : formsDir.listFiles()) {
                    if (answerDir.exists() && answerDir.isDirectory()) {
                        String answerId = answerDir.getName();
                        //iterate over all uuid-folders
                        for (File uuidDir : answerDir.listFiles()) {
                            if (uuidDir.exists() && uuidDir.isDirectory()) {
                                String uuid = uuidDir.getName();
                                File xmlFile = new File(uuidDir, uuid + ".xml");
                                if (xmlFile.exists() && xmlFile.isFile()) {
                                    Form f = FormSerializer.readForm(xmlFile);
                                    if (f != null) {
                                        PoiForm poiForm = new PoiForm(f, this);
                                        poiForms.add(poiForm);
                                    }
                                }
                            }
                        }
                    }
                }
                Collections.sort(poiForms, new FormDateComparator());
            }
        }
        return poiForms;
    }

    /**
     * Replaces the entry in place with a form read again from its XML file. Nothing changes if the
     * form is not listed or its file is missing.
     */
    public void reloadForm(PoiForm formToUpdate) {
        List<PoiForm> poiForms = getPoiForms(false);
        int index  = poiForms.indexOf(formToUpdate);
        if (index >= 0) {
            File formsDir = getFormsDir();
            if (formsDir.exists() && formsDir.isDirectory()) {
                File xmlFile = formToUpdate.getXmlFile();
                if (xmlFile.exists() && xmlFile.isFile()) {
                    Form f = FormSerializer.readForm(xmlFile);
                    if (f != null) {
                        PoiForm poiForm = new PoiForm(f, this);
                        poiForms.set(index, poiForm);
                    }
                }
            }
        }
    }

    public ArrayList<String> listToBeDeletedFiles() {
        ArrayList<String> files = new ArrayList<String>();
        File directory = getToBeDeletedDir();
        if (directory != null) {
            if (directory.isDirectory()) {
                // The names are the form folder names recorded by markDeletedOnline.
                for(String file_name: Arrays.asList(directory.list())) {
                    files.add(file_name);
                }
            }
        }
        return files;
    }

    /**
     * Removes the marker once that form's deletion has been handled.
     */
    public void deleteToBeDeleted(String answerId) {
        File directory = getToBeDeletedDir();
        File file = new File(directory, answerId);
        if (file.exists()) {
            file.delete();
        }
    }

    public boolean saveForm(PoiForm form) {
        return form.save();
    }

    /**
     * Loads when the icon should fill its area and nothing is loaded yet, or when a loaded image
     * has another size. The first LARGE_SYMBOL file in PNG format is taken.
     */
    public PoiMedia getLargeImage(int width, int height) {
        if ((hasIconFillsArea() && largeImage ==  null) ||
                (largeImage != null && (largeImage.width != width ||
                largeImage.height != height))) {
            if (dbPoi != null) {
                List<PoiFile> files = dbPoi.getFileHolder().getFilesByFunction(FileFunction.TYPE.LARGE_SYMBOL.getFileFunction());
                boolean found = false;
                for (PoiFile file : files) {
                    FileStore fileStore = file.getFileStore();
                    if (fileStore != null) {
                        found |= fileStore.getMimeType().equals(MimeType.TYPE.imagePNG.toMimeType());
                        if (found) {
                            largeImage = new PoiMedia(fileStore, width, height);
                            Log.e(TAG, "Found large image for background image poi " + getLabel());
                            break;
                        }
                    }
                }
                if (!found) {
                    Log.e(TAG, "Error: IconFillsArea is set but no large image " +
                            "available for poi " + getLabel());
                }
            }
        }
        return largeImage;
    }

    @Override
    public String toString() {
        return poiLabel;
    }

    public List<PlacedPoi> getPlacedPois() {
        return placedPois;
    }

    /**
     * Sorted once by DistanceComparator and cached.
     */
    public List<PlacedPoi> getSortedPlacedPois() {
        if (sortedPlacedPois ==  null) {
            sortedPlacedPois = new ArrayList<PlacedPoi>(getPlacedPois());
            Collections.sort(sortedPlacedPois, new DistanceComparator());
        }
        return sortedPlacedPois;
    }

    /**
     * True if any placement has a polygon. The result is cached until notifyLoaded resets it.
     */
    public boolean hasPlacedIcon() {
        if (placedIcon ==  null) {
            placedIcon = false;
            for (PlacedPoi position : placedPois) {
                ContentPolygon polygon = position.getPolygon();
                if (polygon != null) {
                    placedIcon = true;
                    break;
                }
            }
        }
        return placedIcon;
    }

    public List<PlacedPoi> getPlacedPoisOf(PoiCategory category) {
        List<PlacedPoi> result = new ArrayList<PlacedPoi>();
        for (PlacedPoi pp : placedPois) {
            if (pp.hasCategory(category)) {
                result.add(pp);
            }
        }
        return result;
    }

    /**
     * Identity only; hashCode is not overridden, so hash sets and maps, such as the checked-state
     * index, also treat each instance as distinct.
     */
    @Override
    public boolean equals(Object object) {
        return object ==  this;
    }

    public boolean containsPlacedPoi(PlacedPoi placedPoi) {
        return placedPoiSet.contains(placedPoi);
    }

    /**
     * Takes each placement's positions (latitude as x, longitude as y, altitude as z), makes one
     * box per placement and keeps its center. Without any center, it uses the children's symbol
     * centers instead. The bounds of all points set the corners and the overall center.
     */
    private List<UtmCoordinate> computeAreas(List<PlacedPoi> areas) {
        List<UtmCoordinate> result = new ArrayList<UtmCoordinate>();
        List<Vector2D> result2D = new ArrayList<Vector2D>();

        minX = Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;
        minY = Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
        minZ = Double.MAX_VALUE;
        maxZ = -Double.MAX_VALUE;

        groupMinX = Double.MAX_VALUE;
        groupMaxX = -Double.MAX_VALUE;
        groupMinY = Double.MAX_VALUE;
        groupMaxY = -Double.MAX_VALUE;
        groupMinZ = Double.MAX_VALUE;
        groupMaxZ = -Double.MAX_VALUE;

        if (areas.size() > 0) {
            for (PlacedPoi area : areas) {
                groupMinX = Double.MAX_VALUE;
                groupMaxX = -Double.MAX_VALUE;
                groupMinY = Double.MAX_VALUE;
                groupMaxY = -Double.MAX_VALUE;
                groupMinZ = Double.MAX_VALUE;
                groupMaxZ = -Double.MAX_VALUE;

                ElementPlacement placement = area.getPlacement();
                if (placement != null) {
                    List<AreaPosition> positions = placement.getPositions();
                    for (AreaPosition position : positions) {
                        double x = position.getLatitude();
                        double y = position.getLongitude();
                        double z = position.getAltitude();
                        extendTotal(x, y, z);
                        extendGroup(x, y, z);
                    }
                }
                // A group gets a center only if it had at least one position. For example,
                // positions (0,0,0) and (10,4,2) give the center (5,2,1).
                if (groupMinX != Double.MAX_VALUE
                        && groupMaxX != -Double.MAX_VALUE
                        && groupMinY != Double.MAX_VALUE
                        && groupMaxY != -Double.MAX_VALUE
                        && groupMinZ != Double.MAX_VALUE
                        && groupMaxZ != -Double.MAX_VALUE) {
                    UtmCoordinate center =
                            new UtmCoordinate((groupMinX + groupMaxX) / 2.0,
                                    (groupMinY + groupMaxY) / 2.0,
                                    (groupMinZ + groupMaxZ) / 2.0);
                    result.add(center);
                    Vector2D v2 = ApplicationState.getLocalToGlobal().toLocal(center);
                    result2D.add(v2);
                }
            }
        }
        // The fallback calls getSymbolCenters on each child, which may run computeAreas on the
        // children in turn.
        if (result.size() == 0) {
            long placebos = 0;
            for (ObjectOfInterest child : getChildren()) {
                    List<UtmCoordinate> coords = child.getSymbolCenters();
                    placebos += coords.size();
            }
            for (ObjectOfInterest child : getChildren()) {
                    List<UtmCoordinate> coords = child.getSymbolCenters();

                    groupMinX = Double.MAX_VALUE;
                    groupMaxX = -Double.MAX_VALUE;
                    groupMinY = Double.MAX_VALUE;
                    groupMaxY = -Double.MAX_VALUE;
                    groupMinZ = Double.MAX_VALUE;
                    groupMaxZ = -Double.MAX_VALUE;
                    for (UtmCoordinate coord : coords) {
                        double x = coord.getLatitude();
                        double y = coord.getLongitude();
                        double z = coord.getAltitude();
                        extendTotal(x, y, z);
                        extendGroup(x, y, z);
                    }
                    if (groupMinX != Double.MAX_VALUE
                            && groupMaxX != -Double.MAX_VALUE
                            && groupMinY != Double.MAX_VALUE
                            && groupMaxY != -Double.MAX_VALUE
                            && groupMinZ != Double.MAX_VALUE
                            && groupMaxZ != -Double.MAX_VALUE) {
                        UtmCoordinate center =
                                new UtmCoordinate((groupMinX + groupMaxX) / 2.0,
                                        (groupMinY + groupMaxY) / 2.0,
                                        (groupMinZ + groupMaxZ) / 2.0);
                        result.add(center);
                        result2D.add(ApplicationState.getLocalToGlobal().toLocal(center));
                    }
            }
        }
        symbolCenters2D = result2D;
        symbolCenters = result;
        // The corners and center are replaced only when some point was seen; otherwise the earlier
        // values remain.
        if (minX != Double.MAX_VALUE
                && maxX != -Double.MAX_VALUE
                && minY != Double.MAX_VALUE
                && maxY != -Double.MAX_VALUE
                && minZ != Double.MAX_VALUE
                && maxZ != -Double.MAX_VALUE) {
            minCorner = new UtmCoordinate(minX, minY, minZ);
            maxCorner = new UtmCoordinate(maxX, maxY, maxZ);
            centerPoint = new UtmCoordinate((maxX + minX) / 2.0,
                            (maxY + minY) / 2.0,
                            (maxZ + minZ) / 2.0);
            center2D = ApplicationState.getLocalToGlobal().toLocal(centerPoint);
        }
        return result;
    }

    private void extendGroup(double x, double y, double z) {
        groupMinX = Math.min(groupMinX, x);
        groupMaxX = Math.max(groupMaxX, x);
        groupMinY = Math.min(groupMinY, y);
        groupMaxY = Math.max(groupMaxY, y);
        groupMinZ = Math.min(groupMinZ, z);
        groupMaxZ = Math.max(groupMaxZ, z);
    }

    private void extendTotal(double x, double y, double z) {
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
        minZ = Math.min(minZ, z);
        maxZ = Math.max(maxZ, z);
    }

    /**
     * Computes the bounds if either corner is missing. With still no bounds it returns 100;
     * otherwise it returns the east-west extent in easting units.
     */
    public double getAreaSize() {
        if (minCorner ==  null || maxCorner ==  null) {
            computeAreas(placedPois);
        }
        if (minCorner ==  null && maxCorner ==  null) { // still nada!
            return 100;
        }
        double result = Math.abs(maxCorner.getEasting() - minCorner.getEasting());
        return result;
    }

    /**
     * Each getter runs computeAreas once, when its own field is missing.
     */
    public List<UtmCoordinate> getSymbolCenters() {
        if (symbolCenters ==  null) {
            symbolCenters = computeAreas(placedPois);
        }
        return symbolCenters;
    }

    public List<Vector2D> getSymbolCenters2D() {
        if (symbolCenters2D == null) {
            computeAreas(placedPois);
        }
        return symbolCenters2D;
    }

    public UtmCoordinate getCenterPoint() {
        if (centerPoint == null) {
            computeAreas(placedPois);
        }
        return centerPoint;
    }

    public Vector2D getCenter2D() {
        if (center2D ==  null) {
            computeAreas(placedPois);
        }
        return center2D;
    }

    /**
     * One entry per placement; a placement without a polygon adds null.
     */
    public List<ContentPolygon> getContentPolygons() {
        if (contentPolygons ==  null) {
            contentPolygons = new ArrayList<ContentPolygon>();
            for (PlacedPoi pp : placedPois) {
                contentPolygons.add(pp.getPolygon());
            }
        }
        return contentPolygons;
    }

    private List<AdditionalInfo> getAdditionalInfos(AddInfoFunction.Type type) {
        return dbPoi != null
                ? dbPoi.getAdditionalInfo(type) : new ArrayList<AdditionalInfo>();
    }

    private AdditionalInfo getFirstAdditionalInfo(AddInfoFunction.Type type) {
        List<AdditionalInfo> infos = getAdditionalInfos(type);
        return infos != null && infos.size() > 0 ? infos.get(0) : null;
    }

    /**
     * Uses the trimmed description of the first HTML_INFO. An empty result or empty text leaves
     * NO_DESCRIPTION. The value is cached.
     */
    public String getHtmlInfo() {
        if (htmlText == null) {
            htmlText = NO_DESCRIPTION;
            AdditionalInfo htmlInfo = getFirstAdditionalInfo(AddInfoFunction.Type.HTML_INFO);
            if (htmlInfo != null) {
                String value = htmlInfo.getDescription().trim();
                if (value.length() > 0 && !AppHelper.isEmptyText(value)) {
                    htmlText = value;
                }
            }
        }
        return htmlText;
    }

    /**
     * Parses only from "<body>" up to "</body>", or to the end if the closing tag is missing. For
     * example, "x<body><p>a</p></body>" parses "<body><p>a</p>". Without a body tag the spanned
     * text stays null. A non-null handler always parses again.
     */
    private synchronized Spanned parseHtml(PoiXmlTagHandler tagHandler) {
        if (spannedHtml == null || tagHandler != null) {
            String text = getHtmlInfo();
            int htmlBegin = text.indexOf("<body>");
            if (!text.equals(NO_DESCRIPTION) && htmlBegin >= 0) {
                int htmlEnd = text.indexOf("</body>");
                spannedHtml = Html.fromHtml(text.substring(htmlBegin,
                        htmlEnd < 0 ? text.length() : htmlEnd), null, tagHandler);
            }
        }
        return spannedHtml;
    }

    private synchronized Spanned parseDefaultHtml() {
        return parseHtml(null);
    }

    /**
     * Cached once computed. Text without a body tag gives null, and the parse is tried again on
     * the next call.
     */
    public synchronized String getHtmlPlainText() {
        if (plainHtml == null) {
            Spanned parsed = parseDefaultHtml();
            plainHtml = parsed != null ? parsed.toString() : null;
        }
        return plainHtml;
    }

    private List<AdditionalInfo> getPackageInfos() {
        return dbPoi != null ? dbPoi.getAdditionalInfo(AddInfoFunction.Type.EXTERNAL_ANDROID_APP_PACKAGE_NAME) : new ArrayList<AdditionalInfo>();
    }

    private List<AdditionalInfo> getUrlInfos() {
        return dbPoi != null ? dbPoi.getAdditionalInfo(AddInfoFunction.Type.URL) : new ArrayList<AdditionalInfo>();
    }

    private List<AdditionalInfo> getShareUrlInfos() {
        return dbPoi != null ? dbPoi.getAdditionalInfo(AddInfoFunction.Type.SHARE_URL) : new ArrayList<AdditionalInfo>();
    }

    private boolean isQuantityInfo(AdditionalInfo info) {
        return matchesType(info, AddInfoFunction.Type.QUANTITY);
    }

    private boolean isQuantityUnitInfo(AdditionalInfo info) {
        return matchesType(info, AddInfoFunction.Type.QUANTITY_UNIT);
    }

    private boolean isPricePerQuantityInfo(AdditionalInfo info) {
        return matchesType(info, AddInfoFunction.Type.PRICE_PER_QUANTITY_LABEL);
    }

    private boolean isPriceInfo(AdditionalInfo info) {
        return matchesType(info, AddInfoFunction.Type.PRICE_LABEL);
    }

    private boolean isCurrencyInfo(AdditionalInfo info) {
        return matchesType(info, AddInfoFunction.Type.CURRENCY);
    }

    private boolean isOldPriceInfo(AdditionalInfo info) {
        return matchesType(info, AddInfoFunction.Type.OLD_PRICE_LABEL);
    }

    public boolean hasHtmlInfo() {
        return !getHtmlInfo().equals(NO_DESCRIPTION);
    }

    public boolean hasBarcode() {
        String barcode = getBarcode();
        return barcode != null && !barcode.isEmpty();
    }

    public String getBarcode() {
        AdditionalInfo info = getFirstAdditionalInfo(AddInfoFunction.Type.BARCODE);
        String result = info != null ? info.getLabel() : "";
        return result;
    }

    public void setBarcode(String barcode) {
        AdditionalInfo info = new AdditionalInfo(barcode, AddInfoFunction.Type.BARCODE.getValue());
        addAdditionalInfo(info);
    }

    public boolean hasChildrenCache() {
        if (childrenCache ==  null) {
            childrenCache = hasChildren();
        }
        return childrenCache;
    }

    /**
     * True when the POI carries an APP_USER_POI_PARENT info; createUserPoi requires this.
     */
    public boolean isUserPoiParent() {
        if (userPoiParent == null) {
            userPoiParent = false;
            if (dbPoi != null) {
                userPoiParent = dbPoi.getAdditionalInfo(AddInfoFunction.Type.APP_USER_POI_PARENT).size() > 0;
            }
        }
        return userPoiParent;
    }

    /**
     * True when the POI carries an APP_USER_POI info, which createUserPoi attaches.
     */
    public boolean isUserPoi() {
        if (userPoi == null) {
            userPoi = false;
            if (dbPoi != null) {
                userPoi = dbPoi.getAdditionalInfo(AddInfoFunction.Type.APP_USER_POI).size() > 0;
            }
        }
        return userPoi;
    }

    public boolean isInfrastructure() {
        if (infrastructure == null) {
            infrastructure = false;
            if (dbPoi != null) {
                infrastructure = dbPoi.getAdditionalInfo(AddInfoFunction.Type.INFRASTRUCTURE).size() > 0;
            }
        }
        return infrastructure;
    }

    public boolean isAnyStructure() {
        return isPlainStructure() || isSubStructure();
    }

    /**
     * A STRUCTURE info makes a plain structure when not always visible and a substructure when
     * always visible, so at most one of the two is true.
     */
    public boolean isPlainStructure() {
        if (plainStructure == null) {
            plainStructure = false;
            if (dbPoi != null) {
                plainStructure = dbPoi.getAdditionalInfo(AddInfoFunction.Type.STRUCTURE).size() > 0
                                    && !isAlwaysVisible();
            }
        }
        return plainStructure;
    }

    public boolean isSubStructure() {
        if (subStructure == null) {
            subStructure = false;
            if (dbPoi != null) {
                subStructure = dbPoi.getAdditionalInfo(AddInfoFunction.Type.STRUCTURE).size() > 0
                                    && isAlwaysVisible();
            }
        }
        return subStructure;
    }

    public boolean hidesIcon() {
        if (hideIcon == null) {
            hideIcon = screenElement != null ? screenElement.isHideIconOnScreen() : false;
        }
        return hideIcon;
    }

    public boolean hidesText() {
        if (hideText == null) {
            hideText = screenElement != null ? screenElement.isHideTextOnScreen() : false;
        }
        return hideText;
    }

    public boolean hasIconFillsArea() {
        if (iconFillsArea == null) {
            iconFillsArea = screenElement != null ? screenElement.isIconFillsArea() : false;
        }
        return iconFillsArea;
    }

    public boolean isAlwaysVisible() {
        if (alwaysVisible == null) {
            alwaysVisible = screenElement != null ? screenElement.isAlwaysVisible() : false;
        }
        return alwaysVisible;
    }

    public boolean hasOfferLabel() {
        if (offerLabel == null) {
            offerLabel = false;
            if (dbPoi != null) {
                offerLabel = dbPoi.getAdditionalInfo(AddInfoFunction.Type.OFFER_LABEL).size() > 0;
            }
        }
        return offerLabel;
    }

    /**
     * Stores the area border color if one is set, else the fill color, else -1. Setting
     * iconSizeSet first lets the hasIconSize call inside return without coming back here.
     */
    public int computeIconSize() {
        if (iconSize == 0) {
            iconSize = -1;
            if (screenElement != null) {
                Integer borderColor = screenElement.getAreaBorderColor();
                iconSizeSet = borderColor != null;
                if (hasIconSize()) {
                    iconSize = borderColor;
                } else {
                    Integer fillColor = screenElement.getAreaFillColor();
                    if (fillColor != null) {
                        iconSize = fillColor;
                    }
                }
            }
        }
        return iconSize;
    }

    public void setUiFlag(boolean value) {
        uiFlag = value;
    }

    public Boolean getUiFlag() {
        return uiFlag;
    }

    /**
     * Without a tag handler there is no floor change, so the result is 0.
     */
    public Integer getRelativeFloorChange() {
        return xmlTagHandler != null ?
                xmlTagHandler.getRelativeFloorChangeNumber().intValue() : ZERO;
    }

    public boolean isFloorChange() {
        return xmlTagHandler != null ? xmlTagHandler.isFloorChange() : false;
    }

    public Integer getNeededDays() {
        return xmlTagHandler != null ? xmlTagHandler.getNeededDaysBeforeDeadline() : null;
    }

    public boolean isDeadlinePoi() {
        return xmlTagHandler != null ? xmlTagHandler.isDeadline() : false;
    }

    /**
     * Stores the time in milliseconds as a string under a key made of the last used database name
     * and the category id, for example "site_42". Null passes null to the preference, which clears
     * the deadline.
     */
    public void setDeadline(Calendar cal) {
        deadline = cal;
        String prefKey = getDeadlinePrefKey();
        String value = deadline != null ? deadline.getTimeInMillis() + "" : null;
        AppHelper.putStringPreference(prefKey, value);
    }

    /**
     * Read from preferences on first use. A value that does not parse is logged and the result
     * stays null.
     */
    public Calendar getDeadline() {
        if (deadline == null) {
            String key = getDeadlinePrefKey();
            String value = AppHelper.getStringPreference(key);
            try {
                if (value != null) {
                    Calendar calTmp = Calendar.getInstance();
                    calTmp.setTimeInMillis(Long.parseLong(value));
                    deadline = calTmp;
                }
            } catch(Exception e) {
                Log.e(TAG, "Could not parse deadline date", e);
            }
        }
        return deadline;
    }

    /**
     * The first child whose tag handler marks a deadline is remembered; getDeadlineOfChildren
     * reads that child's deadline.
     */
    public boolean hasDeadlinePoi() {
        if (hasDeadlinePoi == null) {
            hasDeadlinePoi = false;
            for (ObjectOfInterest child : getChildren()) {
                hasDeadlinePoi = child.isDeadlinePoi();
                if (hasDeadlinePoi) {
                    deadlinePoi = child;
                    break;
                }
            }
        }
        return hasDeadlinePoi;
    }

    public Calendar getDeadlineOfChildren() {
        Calendar result = null;
        if (hasDeadlinePoi()) {
            result = deadlinePoi.getDeadline();
        }
        return result;
    }

    /**
     * Only a parentless node on a CHECKLIST screen counts as a checklist.
     */
    public boolean isChecklist() {
        if (checklist == null) {
            checklist = false;
            if (screen != null) {
                checklist = screen.getProperties().getType().equals(ScreenProperties.Type.CHECKLIST) && getParent() == null;
            }
        }
        return checklist;
    }

    /**
     * Cached from the parent's isChecklist, so only direct children of a checklist are items.
     */
    public boolean isChecklistItem() {
        if (checklistItem == null) {
            ObjectOfInterest parent = getParent();
            if (parent != null) {
                checklistItem = parent.isChecklist();
            } else {
                checklistItem = false;
            }
        }
        return checklistItem;
    }

    public boolean hasNotices() {
        return getNoticeCount() > 0;
    }

    public int getNoticeCount() {
        return getNotices().size();
    }

    /**
     * Reloads when nothing is cached or the last load is over 6 hours old (21,600,000 ms). Only
     * NOTICE infos whose date range holds the current time and whose description has text are
     * kept, ordered by their string keys.
     */
    public List<String> getNotices() {
        long now = System.currentTimeMillis();
        Date diff = new Date(now - (6 * 60 * 60 * 1000));
        if (noticeTexts ==  null || noticesFetched.before(diff)) {
            // reload notices every 6 hours
            noticesFetched = new Date(now);
            noticeTexts = new ArrayList<String>();
            Map<String, String> selectedNotices =  new HashMap<String, String>();
            List<AdditionalInfo> infos = getAdditionalInfos(AddInfoFunction.Type.NOTICE);
            if (infos != null) {
                for (AdditionalInfo info : infos) {
                    String label = info.getLabel().trim();
                    // A label "from;to" supplies both ends of the range. A label without a
                    // semicolon supplies only the start, and the end takes the wide default.
                    String[] dateRange = label.split(";");
                    final String fromDateString =  dateRange.length > 0 ? dateRange[0] : "2000-01-01T00:00:00";
                    final String toDateString = dateRange.length > 1 ? dateRange[1] : "9999-12-31T24:00:00";

                    final Date toDate;
                    Date fromDate = null;
                    boolean isInsideDateRange = false;
                    // A part that does not parse leaves the notice out.
                    try {
                        fromDate = DATE_FORMAT.parse(fromDateString);
                        toDate = DATE_FORMAT.parse(toDateString);
                        isInsideDateRange = isWithin(fromDate, toDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (isInsideDateRange) {
                        String value = info.getDescription().trim();
                        if (value.length() > 0) {
                            final boolean description = !AppHelper.isEmptyText(value);
                            int id = 0;
                            String key = fromDate.toString();
                            if (description) {
                                while (selectedNotices.containsKey(key + id)) {
                                    // hack to make unambiguous keys
                                    id++;
                                }
                                selectedNotices.put(key + id, value);
                            }
                        }
                    }
                }
                List<String> sortedDateStrings = new ArrayList<String>(selectedNotices.keySet());
                Collections.sort(sortedDateStrings);
                for (String key : sortedDateStrings) {
                    noticeTexts.add(selectedNotices.get(key));
                }
            }
        }
        return noticeTexts;
    }

    /**
     * True when there is no short-click action or when it is SHOW_POI_INFO; && binds before ||.
     */
    public boolean isInfoAction() {
        boolean result = false;
        ElementAction ea = getShortClickAction();
        if (ea != null && ElementAction.Type.SHOW_POI_INFO.equals(ea.getType()) ||
                ea == null) {
            result = true;
        }
        return result;
    }

    /**
     * Both ends are exclusive: the current time must lie strictly after from and strictly before
     * to. A null end does not restrict.
     */
    private boolean isWithin(Date from, Date to) {
        Date current = new Date(System.currentTimeMillis());
        boolean afterFrom = from != null ? current.after(from) : true;
        boolean beforeTo = to != null ? current.before(to) : true;
        return afterFrom && beforeTo;
    }

    /**
     * Only a checklist passes a non-null state to every child, and each child persists it.
     * Otherwise the result is null.
     */
    public CheckedState checkChildren(CheckedState newState) {
        CheckedState result = newState;
        if (isChecklist() && newState !=  null) {
            for (ObjectOfInterest child : getChildren()) {
                child.setCheckedState(newState);
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Stores the state as the name of a single file in the State folder: the ordinal, so CHECKED
     * becomes a file named "1". The first existing file is renamed, any others are deleted, and a
     * new file gets describeAll as content. Non-items always become UNCHECKABLE.
     */
    public CheckedState setCheckedState(CheckedState newState) {
        if (isChecklistItem()) {
            checkedState = newState;
            boolean firstIsRetained = false;
            File poiDir = getStateDir();
            poiDir.mkdirs();
            if (poiDir != null && poiDir.isDirectory()) {
                File[] files = poiDir.listFiles();
                if (files.length > 0) {
                    for (File file : files) {
                        if (!firstIsRetained) {
                            file.renameTo(new File(poiDir, checkedState.toString()));
                            firstIsRetained = true;
                        } else {
                            file.delete();
                        }
                    }
                } else {
                    AppHelper.writeStringToFile(CheckedState.describeAll(), new File(poiDir, checkedState.toString()));
                }
            }
            // The parent re-indexes this item so that countChecked stays current.
            ObjectOfInterest parent = getParent();
            if (parent !=  null) {
                parent.updateCheckedIndex(this);
            }
        } else {
            checkedState = CheckedState.UNCHECKABLE;
        }
        return checkedState;
    }

    /**
     * Reads the ordinal from the first file name listFiles returns and deletes the rest. A name
     * that is not a number leaves UNCHECKED, and an unknown number gives UNKNOWN. setCheckedState
     * then persists the value and updates the parent's index.
     */
    public CheckedState getCheckedState() {
        if (checkedState == null) {
            if (isChecklistItem()) {
                CheckedState result = null;
                File poiDir = getStateDir();
                poiDir.mkdirs();
                if (poiDir != null && poiDir.isDirectory()) {
                    File[] files = poiDir.listFiles();
                    String firstState = null;
                    for (File file : files) {
                        if (firstState ==  null) {
                            firstState = file.getName();
                        } else {
                            file.delete();
                        }
                    }
                    if (firstState !=  null) {
                        try {
                            result = CheckedState.fromOrdinal(Integer.parseInt(firstState));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (result == null) {
                    result = CheckedState.UNCHECKED;
                }
                checkedState = setCheckedState(result);
            } else {
                checkedState = CheckedState.UNCHECKABLE;
            }
        }
        return checkedState;
    }

    /**
     * On first use it creates an empty set per state and reads each child's state. That read
     * reaches setCheckedState and re-enters here with the map already present. The given child is
     * then moved to the set of its current state.
     */
    private void updateCheckedIndex(ObjectOfInterest child) {
        if (isChecklist()) {
            if (checkedStates ==  null) {
                checkedStates = new HashMap<CheckedState, Set<ObjectOfInterest>>();
                for (CheckedState state : CheckedState.values()) {
                    checkedStates.put(state, new HashSet<ObjectOfInterest>());
                }
                for (ObjectOfInterest poi : getChildren()) {
                    // loads it from disk
                    CheckedState cs = poi.getCheckedState();
                }
            }
            for (Set<ObjectOfInterest> set : checkedStates.values()) {
                set.remove(child);
            }
            CheckedState newState = child.getCheckedState();
            Set<ObjectOfInterest> set = checkedStates.get(newState);
            if (set != null) {
                set.add(child);
            } else {
                Log.e(TAG, "Found unknown state in data store.");
            }
        }
    }

    /**
     * Returns 0 until updateCheckedIndex has built the index.
     */
    public int countChecked(CheckedState state) {
        return checkedStates != null ? checkedStates.get(state).size() : 0;
    }

    private String getDeadlinePrefKey() {
        String dbName = AppHelper.getStringPref(Preferences.Keys.LAST_USED_DATABASE_NAME);
        String result = dbName + "_" + category.getId();
        return result;
    }

    /**
     * True if there is HTML, an image collection or a current notice.
     */
    public boolean hasAnyInfo() {
        return hasHtmlInfo() || hasImageCollection() || hasNotices();
    }

    public boolean hasNotesFiles() {
        File notesDir = getNotesDir();
        File[] notesDirFiles = notesDir.listFiles();
        return notesDirFiles != null && notesDirFiles.length > 0;
    }

    /**
     * Starts true and changes only through setVisible.
     */
    public boolean isDefaultVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void clearBitmap() {
        setBitmap(null, 0, 0);
    }

    /**
     * After this, forCategory builds new instances, so values cached in the old instances are no
     * longer seen through the registry.
     */
    public static void clearAll() {
        INSTANCES.clear();
        PlacedPoi.clearCaches();
    }

    /**
     * Default symbol size in pixels; SyncThread sets it from the display density.
     */
    public static int defaultWidth = 100;
    public static int defaultHeight = 100;

    private boolean visible = true;

    /**
     * Sets the default symbol size (100 dp square, as SyncThread does once the database started)
     * when the given screen has pois to show.
     */
    public static void defaultWidth(List<POI> screenPois) {
        // A null or empty list leaves the sizes unchanged.
        if (screenPois != null && !screenPois.isEmpty()) {
            defaultWidth = AppHelper.dpToPx(100);
            defaultHeight = defaultWidth;
        }
    }

    /**
     * Tag handler that collected the tags of the description head (see CategoryListener).
     */
    PoiXmlTagHandler tagHandler = null;

    /**
     * Called once the description head has been parsed: the description body is then parsed
     * with the same tag handler.
     */
    public void onDescriptionParsed() {
        if (tagHandler != null) {
            parseHtml(tagHandler);
        }
    }

    public int getRank() {
        return category != null ? category.getRank() : 0;
    }

    /**
     * Half the extent of the placed symbols, used as zoom radius.
     */
    public double getRadius() {
        return getAreaSize() / 2.0;
    }

    /**
     * Falls back to white when there is no screen element or no fill color.
     */
    public int getColor() {
        Integer fill = screenElement != null ? screenElement.getAreaFillColor() : null;
        return fill != null ? fill : Color.WHITE;
    }

    /**
     * Shows the earliest notice in key order, or null when there is none.
     */
    public String getSublineText() {
        return hasNotices() ? getNotices().get(0) : null;
    }

    public boolean hasDetails() {
        return hasAnyInfo();
    }

    public boolean hasWebLink() {
        return !getWebLinks().isEmpty();
    }

    public boolean hasScreenLink() {
        return isActionOfType(ElementAction.Type.SCREEN_CHANGE);
    }

    public boolean isCallAction() {
        return isActionOfType(ElementAction.Type.CALL_TEL_NUMBER);
    }

    public boolean isMailAction() {
        return isActionOfType(ElementAction.Type.SEND_MAIL_TO);
    }

    private boolean isActionOfType(ElementAction.Type type) {
        ElementAction action = getShortClickAction();
        return action != null && type.equals(action.getType());
    }

    public boolean hidesChildren() {
        return isAnyStructure();
    }

    public boolean isHidden() {
        return hidesIcon() && hidesText();
    }

    public boolean isExcluded() {
        return isAnyStructure();
    }

    public boolean isSnappedToStreet() {
        return isSubStructure();
    }

    public boolean isSymbolSet() {
        return dbPoi != null && findSymbolFile(dbPoi) != null;
    }

    public boolean isTouchable() {
        return !isAnyStructure();
    }

    public boolean isSelectable() {
        return !isAnyStructure();
    }

    public boolean isFeatured() {
        return hasOfferLabel();
    }

    /**
     * A deadline task counts as completed once it is checked.
     */
    public boolean isCompleted() {
        return isDeadlinePoi() && getCheckedState() == CheckedState.CHECKED;
    }

    /**
     * A poi whose deadline has passed is inactive.
     */
    public boolean isInactive() {
        // For example, a deadline set to yesterday on an unchecked deadline task makes it
        // inactive; checking the task makes it active again.
        Calendar deadline = isDeadlinePoi() ? getDeadline() : null;
        return deadline != null && deadline.before(Calendar.getInstance()) && !isCompleted();
    }

    /**
     * Id of the category this poi stands for, or null for lists without category.
     */
    public Integer getId() {
        return category != null ? category.getId() : null;
    }

    public ObjectOfInterest getFirstChild() {
        List<ObjectOfInterest> childList = getChildren();
        return childList == null || childList.isEmpty() ? null : childList.get(0);
    }

    /**
     * A group is a category node with children and no poi of its own.
     */
    public boolean isGroup() {
        // Label-built nodes with children qualify, since they have no POI.
        return dbPoi == null && hasChildren();
    }

    /**
     * Pois built from a database category persist; lists made at run time (user lists, search
     * results) do not.
     */
    public boolean isPersistent() {
        return category != null;
    }

    /**
     * Writes every loaded form of this poi to its store.
     */
    public boolean saveForms() {
        boolean success = true;
        // Iterates a copy. The &= keeps saving the remaining forms after a failure and reports
        // false if any save failed.
        for (PoiForm form : new ArrayList<PoiForm>(getPoiForms(false))) {
            success &= saveForm(form);
        }
        return success;
    }

    /**
     * Drops unsaved form edits by reading every form again from its store.
     */
    public void discardChanges() {
        // Iterates a copy while reloadForm replaces entries in the live list.
        for (PoiForm form : new ArrayList<PoiForm>(getPoiForms(false))) {
            reloadForm(form);
        }
    }

    /**
     * Zoom level of this poi: the extent of its placed symbols (100 while unknown).
     */
    public double getZoomLevel() {
        return getAreaSize();
    }

    /**
     * Corners of the area of the placed symbols (lower left, upper right), or null while unknown.
     */
    public UtmCoordinate[] getBounds() {
        // Called for its side effect: getAreaSize computes the corners if they are missing.
        getAreaSize();
        return minCorner != null && maxCorner != null ? new UtmCoordinate[]{minCorner, maxCorner} : null;
    }

    /**
     * A placement of the poi with the given category id has loaded its polygon: the area of this
     * poi is computed again right here (the polygon loader's thread), so a reader on the UI thread
     * never meets the corners cleared halfway through getAreaSize.
     */
    public void notifyLoaded(Integer categoryId) {
        if (categoryId != null && categoryId.equals(getId())) {
            computeAreas(placedPois);
            // Also resets the polygon check, so hasPlacedIcon looks at the placements again.
            placedIcon = null;
        }
    }

    /**
     * The ordinal is written to disk as a file name, so reordering these constants would change
     * the meaning of stored states.
     */
    public static enum CheckedState {
        UNCHECKED,
        CHECKED,
        UNKNOWN,
        UNCHECKABLE;

        /**
         * Lists each state's name together with its ordinal.
         * @return one line per state
         */
        public static String describeAll() {
            // Gives "UNCHECKED = 0", "CHECKED = 1", "UNKNOWN = 2" and "UNCHECKABLE = 3", one per
            // line. setCheckedState writes this text into a new state file.
            String s = "";
            for (CheckedState checkState : CheckedState.values()) {
                s += checkState.name() + " = " + checkState.toString() + "\n";
            }
            return s;
        }

        /**
         * Returns the ordinal as text, which setCheckedState uses as the state file name.
         */
        public String toString() {
            return "" + ordinal();
        }

        /**
         * Maps a number back to its state. Numbers outside 0 to 3, such as 7, give UNKNOWN.
         */
        public static CheckedState fromOrdinal(int ordinal) {
            CheckedState result = UNKNOWN;
            for (CheckedState checkState : CheckedState.values()) {
                if (checkState.ordinal() == ordinal) {
                    result = checkState;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Represents the sort order of POIs.
     */
    public static enum Sorting {
        /**
         * Chooses the comparator used by sortChildren. NONE leaves the children in insertion
         * order.
         */
        ALPHABETICALLY,
        RANK,
        NONE;
    }
}
