package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.PoiAdditionalInfoList;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.db.poi.PoiFileList;
import at.ixdavan.bauinf.db.poi.PoiScreenLocationList;
import at.ixdavan.bauinf.db.poi.Priority;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.poi.question.PoiQuestionGroupSet;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;
import at.ixdavan.bauinf.utils.ApplicationState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * an object of interest
 * Use {@link #POI(String, String)} to create instances.
 * You can change POI attributes before saving instances using {@link #save()}.
 */
public class POI extends DatabaseObject {

    private static final Logger logger = Logger.getLogger(POI.class);

    public static final Table table = new Table("poi", "poi_id_seq", POI.Column.values(), POI.Column.ID);

    private static final Map<Integer, POI> instanceCache = CadmsDB.<Integer, POI>createCache();

    private Integer id;
    private final UUID globalId;
    private final Date created;
    private final UUID createdFrom;
    private String label = null;
    private String description = null;
    private Date modified = null;
    private UUID modifiedFrom = null;
    private Date deleted = null;
    private boolean template = false;
    private Priority priority = null;

    private final PoiAdditionalInfoList additionalInfo = new PoiAdditionalInfoList(this);
    private final PoiFileList poiFiles = new PoiFileList(this);
    private final PoiQuestionGroupSet questions = new PoiQuestionGroupSet(this);


    private final Map<ScreenProperties, ScreenElement> screenElements = new HashMap<>();
    private final Map<ScreenProperties, PoiScreenLocationList> screenLocations = new HashMap<>();


    private POI(Integer id, String label, String description, UUID globalId, Date created, UUID createdFrom,
                Date modified, UUID modifiedFrom, Date deleted, boolean template, Priority priority) {

        this.id = id;
        this.label = label;
        this.description = description;
        this.globalId = globalId;
        this.created = created;
        this.createdFrom = createdFrom;
        this.modified = modified;
        this.modifiedFrom = modifiedFrom;
        this.deleted = deleted;
        this.template = template;
        this.priority = priority;

        // The global id is the one value that must never be null; the public constructor always
        // makes a new random one.
        assert globalId != null;
    }

    /**
     * create new instance, use {@link #save()} to store in database and get instance id
     */
    public POI(String label, String description) {
        // A new POI starts with no id, STANDARD priority, the device as creator and modifier, and
        // the same time for created and modified.
        this(null, label, description, UUID.randomUUID(), new Date(), ApplicationState.getDeviceId(),
                new Date(), ApplicationState.getDeviceId(), null, false,
                Priority.TYPE.STANDARD.toPriority()
        );
    }

    /**
     * @return integer id, null indicates this instance was not inserted to the database yet
     */
    @Override
    public Integer getId() {
        // A null id also comes back after deleteFromScreen has marked the POI deleted on every
        // screen.
        return id;
    }

    @Override
    public Table getTable() {
        return table;
    }

    @Override
    public String toString() {
        return label + " " + "id=" + id;
    }

    /**
     * Instances marked as deleted are equal if they are of the same class and have the same id.
     * Otherwise equality is decided by the superclass.
     */
    @Override
    public boolean equals(Object other) {
        // A deleted POI is compared by class and id only; a deleted POI with id null equals only
        // itself. A non-deleted POI leaves the decision to the superclass.
        boolean same = (this == other);
        if (!same) {
            if (this.deleted == null) {
                return super.equals(other);
            }

            // other may be null here, and then getClass on it throws a NullPointerException.
            same = getClass().equals(other.getClass());
            if (same) {
                same = this.id != null && this.id.equals(((POI) other).id);
            }
        }
        return same;
    }

    @Override
    public int hashCode() {
        // The hash follows the same split as equals: id for deleted POIs with an id, the
        // superclass hash otherwise, so the hash changes when the POI is marked deleted or its id
        // is cleared.
        return ((deleted == null || id == null) ? super.hashCode() : id);
    }

    /**
     * @return label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return description
     */
    public String getDescription() {
        return description;
    }

    public UUID getGlobalId() {
        return globalId;
    }

    public Date getCreated() {
        return created;
    }

    public UUID getCreatedFrom() {
        return createdFrom;
    }

    /**
     * @return modification date
     */
    public Date getModified() {
        return modified;
    }

    /**
     * @return UUID of the last modifier
     */
    public UUID getModifiedFrom() {
        return modifiedFrom;
    }

    /**
     * @return true if deleted with non-null deletion date, false if deletion date not set
     */
    public boolean isDeleted() {
        return deleted != null;
    }

    /**
     * @return date, null if not yet deleted
     */
    public Date getDeleted() {
        return deleted;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return true if this is a template {@link POI} instance
     */
    public boolean isTemplate() {
        return template;
    }

    protected void setTemplate(boolean template) {
        this.template = template;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public PoiQuestionGroupSet getQuestions() {
        return questions;
    }

    /**
     * Get the short click action of this POI, bound to a screen and a category.
     * see {@link ScreenProperties#getOoiRootCategory}
     *
     * @param screenProps as toplevel context
     * @param category between the {@link POI} and a screen, defined by {@code screenProperties}
     * @return the action, null if the poi is not bound to the given screen/category combination
     */
    public ElementAction getAction(ScreenProperties screenProps, PoiCategory category) {
        ScreenElement element = this.findElement(screenProps, category);
        return element != null ? element.getShortClickAction() : null;
    }

    /**
     * Set the short click action of this POI on the given screen and category.
     * see {@link ScreenProperties#getOoiRootCategory}.
     *
     * @param screenProps as toplevel context
     * @param category between the {@link POI} and a screen, defined by {@code screenProperties}
     * @param set the action
     * @throws IllegalStateException if the poi is not bound to the given screen/category combination
     */
    public void setAction(ScreenProperties screenProps, PoiCategory category, ElementAction set) {
        ScreenElement element = this.findElement(screenProps, category);
        if (element == null) {
            throw new IllegalStateException("poi not related to screen-category combination");
        }
        element.setShortClickAction(set);
    }

    public ElementAction getSecondAction(ScreenProperties screenProps, PoiCategory category) {
        ScreenElement element = this.findElement(screenProps, category);
        return element != null ? element.getLongClickAction() : null;
    }

    public void setSecondAction(ScreenProperties screenProps, PoiCategory category, ElementAction set) {
        ScreenElement element = this.findElement(screenProps, category);
        if (element == null) {
            throw new IllegalStateException("poi not related to screen-category combination");
        }
        element.setLongClickAction(set);
    }

    private ScreenElement findElement(ScreenProperties screenProps, PoiCategory category) {
        // The category must have the screen's OOI root category as its root, compared by
        // reference; any other category throws instead of returning null.
        if (category.getRoot() != screenProps.getOoiRootCategory()) {
            throw new IllegalArgumentException("only OOI categories are accepted! Passed: " + category);
        }
        ScreenElement element = getElement(screenProps, false);
        // An element on the screen matches only when its category equals the given one, so a POI
        // placed on the screen under another category gives null.
        if (element != null && category.equals(element.getCategory())) {
            return element;
        }
        return null;
    }

    /**
     * Gets the category under the same root category.
     * Loads all screen elements of this POI.
     *
     * @param category which uses as root category
     * @return category that matches with the same root
     */
    public PoiCategory findMatchingCategory(PoiCategory category) {
        for (ScreenElement screenElement : getAllElements()) {
            PoiCategory thisCategory = screenElement.getCategory();
            if (thisCategory != null && category.equals(thisCategory.getRoot())) {
                return thisCategory;
            }
        }
        return null;
    }

    public List<PoiCategory> getPlacementCategories(PoiCategory category) {
        List<PoiCategory> result = new ArrayList<>();
        for (ScreenElement element : getAllElements()) {
            for (ElementPlacement placement : element.getPlacements()) {
                if (category.equals(placement.getCategory())) {
                    result.add(placement.getCategory());
                }
            }
        }
        return result;
    }

    /**
     * if no {@link ScreenElement} with the given ScreenProperties is available one is created.
     *
     * @param category new category to be set on {@link ScreenElement}.
     * @param properties is the property of the current screen
     * @return category returned by the screen element
     */
    public PoiCategory findCategoryOn(PoiCategory category, ScreenProperties properties) {
        ScreenElement element = this.getElement(properties, true);
        return element.setCategory(category);
    }

    /**
     * @param category category to be removed
     * @return true if category removed, false if nothing was done.
     */
    public boolean removeCategory(PoiCategory category) {
        boolean result = false;
        for (ScreenElement element : getAllElements()) {
            if (category.equals(element.getCategory())) {
                // A POI is expected to have at most one element with a given category; the
                // assertion fails if a second one is found.
                assert !result;
                ScreenElement loaded = getElement(element.getScreenProperties(), false);
                assert loaded == element;
                loaded.setCategory(((PoiCategory) null));
                result = true;
            }
        }
        return result;
    }

    public ScreenElement getElement(ScreenProperties screenProperties, boolean createIfMissing) {
        // The elements of the screen are loaded before the lookup, so an element stored in the
        // database is found and not created again.
        this.loadElements(screenProperties);
        ScreenElement result = screenElements.get(screenProperties);
        if (result == null && createIfMissing) {
            result = new ScreenElement(this, null, screenProperties);
            this.putElement(result);
        }
        return result;
    }

    private List<ScreenElement> getAllElements() {
        // Passing null as screen loads the elements of every screen of this POI.
        this.loadElements(null);
        // A copy is returned so that callers can loop over it while putElement adds to the map.
        return new ArrayList<>(screenElements.values());
    }

    private void loadElements(ScreenProperties screenProperties) {
        for (ScreenElement screenElement : ScreenElement.findByPoiScreenCategory(this, screenProperties, null)) {
            putElement(screenElement);
        }
    }

    private synchronized void putElement(ScreenElement screenElement) {
        // An element already held for a screen is kept; the assertion expects a reload to give the
        // same instance and never replaces it.
        ScreenElement element = screenElements.get(screenElement.getScreenProperties());
        if (element == null) {
            screenElements.put(screenElement.getScreenProperties(), screenElement);
        } else {
            assert element == screenElement;
        }
    }


    /**
     * get additional info saved to this POI
     *
     * @param type function type to filter by. if type is null then all additional info is returned.
     */
    public List<AdditionalInfo> getAdditionalInfo(AddInfoFunction.Type type) {
        List<AdditionalInfo> result = additionalInfo.purgeRemoved();
        // The filter only runs when a type is given and the list is not empty; otherwise the
        // purged list is returned as it is.
        if (type != null && result.size() > 0) {
            List<AdditionalInfo> list = new ArrayList<>();
            for (AdditionalInfo info : result) {
                if (type.matches(info.getFunction())) {
                    list.add(info);
                }
            }
            result = list;
        }
        return result;
    }

    /**
     * attach additional info value, use {@link #save()} to save
     *
     * @param value additional info
     */
    public void addAdditionalInfo(AdditionalInfo value) {
        additionalInfo.addValue(value);
    }

    /**
     * remove additional info value, use {@link #save()} to save
     *
     * @param value additional info
     */
    public void removeAdditionalInfo(AdditionalInfo value) {
        additionalInfo.removeValue(value);
    }

    public void clearAdditionalInfo() {
        additionalInfo.moveToRemoved();
    }

    /**
     * list of files attached to this POI
     */
    public List<PoiFile> getFiles() {
        return poiFiles.getItems();
    }

    public void addFile(PoiFile value) {
        poiFiles.addItem(value);
    }

    public PoiFileList getFileHolder() {
        return poiFiles;
    }

    public void setFiles(List<PoiFile> list) {
        poiFiles.setItems(list);
    }

    /**
     * Adds a {@link Location}. This is persisted in the DB only during {@link POI#save()}.
     */
    public void addLocation(ScreenProperties properties, Location location) {
        getLocationHolder(properties).addValue(location);
    }

    /**
     * Gets all {@link Location}s of this {@link POI} on the given screen
     */
    public List<Location> getLocations(ScreenProperties properties) {
        return getLocationHolder(properties).purgeRemoved();
    }

    /**
     * Clears all {@link Location}s of this POI on the given screen.
     */
    public void clearLocations(ScreenProperties properties) {
        getLocationHolder(properties).moveToRemoved();
    }

    private PoiScreenLocationList getLocationHolder(ScreenProperties properties) {
        // A location list is created and kept the first time a screen is asked for, even if it
        // stays empty, so save saves a list for every screen ever looked at.
        PoiScreenLocationList locHolder = screenLocations.get(properties);
        if (locHolder == null) {
            locHolder = new PoiScreenLocationList(this, properties);
            screenLocations.put(properties, locHolder);
        }
        return locHolder;
    }

    /**
     * deletes this POI from the given screen. If no other screen has locations of this POI,
     * the sub-entities are deleted as well and the POI is marked as deleted.
     * @param screenProperties screen to delete this POI from.
     * @return true if successfully deleted (or already deleted or not saved yet), false if any
     * of the sub-entities could not be processed successfully
     */
    public synchronized boolean deleteFromScreen(ScreenProperties screenProperties) {
        // A POI already marked deleted or never inserted counts as deleted, so nothing is written
        // and true is returned.
        if (deleted != null || id == null) {
            return true;
        }
        Date deletionDate = new Date();
        this.modified = deletionDate;
        this.modifiedFrom = CadmsDB.getInstance().getIdentityId();

        boolean screenElementDeleted = true;
        ScreenElement element = getElement(screenProperties, false);
        if (element != null)
            screenElementDeleted = element.delete();

        // Locations on the screen being deleted from are completed before the other screens are
        // checked, so only locations on other screens can keep the POI alive.
        boolean screenLocationsDeleted = getLocationHolder(screenProperties).delete();
        // check whether other screens still have locations of this POI
        boolean shouldDeleteAll = true;
        // Any other screen that still holds locations of this POI stops the full deletion; only
        // the element on the given screen is removed then.
        for (ScreenProperties screenProperty : ScreenProperties.loadAll()) {
            List<Location>  screenLocations = getLocationHolder(screenProperty).purgeRemoved();
            if (screenLocations.size() > 0
                && ! screenProperty.equals(screenProperties)) {
                shouldDeleteAll = false;
                break;
            }
        }

        // When the POI stays on other screens these flags start as true, so the sub-entities that
        // were not touched do not make the result false.
        boolean additionalInfoDeleted = !shouldDeleteAll;
        boolean filesDeleted = !shouldDeleteAll;
        boolean questionsDeleted =  !shouldDeleteAll;
        boolean actionsDeleted = !shouldDeleteAll;

        if (shouldDeleteAll){
            // The deletion date is set before insertOrUpdate so that the stored row carries it
            // together with the new modified values.
            this.deleted = deletionDate;
            filesDeleted = this.poiFiles.delete();
            questionsDeleted =  getQuestions().deleteAll();
            additionalInfoDeleted = this.additionalInfo.isComplete(true);
            actionsDeleted = ElementAction.deleteAll(ElementAction.getByPoi(this), true);
        }

        // store the modification and deletion values
        Integer savedId = insertOrUpdate();
        assert savedId.equals(this.id);

        // A fully deleted POI leaves the cache and loses its id, so later findById calls reload it
        // from the database and this instance is treated as unsaved.
        if (shouldDeleteAll) {
            instanceCache.remove(this.id);
            this.id = null;
        }

        return additionalInfoDeleted
                && filesDeleted
                && questionsDeleted
                && screenLocationsDeleted
                && screenElementDeleted
                && actionsDeleted;
    }

    /**
     * deletes this POI object in every screen.
     *
     * @return true if successfully deleted (or already deleted or not saved yet), false if any
     * of the screens could not be processed successfully
     */
    @Override
    public synchronized boolean delete() {
        if (deleted != null || id == null) {
            return true;
        }

        boolean everySucceded = true;
        boolean anySucceded = false;

        // Each screen is deleted from in turn; once the last screen with locations is handled the
        // POI gets its deletion date and id null, and the early return in deleteFromScreen then
        // makes every later call return true.
        for (ScreenProperties props : ScreenProperties.loadAll()) {
            boolean succ = deleteFromScreen(props);
            anySucceded |= succ;
            everySucceded = everySucceded && succ;
        }

        // True needs at least one screen to succeed, so with no screens loaded the result is false
        // even though nothing failed.
        if (everySucceded && anySucceded)
            return true;
        else
            return false;
    }


    /**
     * Save POI object and all dependent entries (additional info, locations, screen elements,
     * files and questions).
     *
     * @throws java.lang.IllegalStateException if {@code isDeleted} is true, if a screen has locations
     * but no screen element, or if multiple files exist for a function forcing a single file
     * @return true if all objects were stored, false otherwise
     */
    @Override
    public synchronized boolean save() {
        // The location check runs before the deleted check, so a POI with locations but no screen
        // element throws that error even when it is also deleted.
        checkScreenLocations();
        if (deleted != null) {
            throw new IllegalStateException("Saving a deleted POI is not allowed, POI id=" + id);
        }
        // purgeRemoved returning false stops the save before anything is written, so the POI row
        // and its dependents are left unchanged.
        if (!poiFiles.hasUniqueFunctions()) {
            throw new IllegalStateException("Multiple files for function forcing single file, POI id=" + id);
        }
        // update modified values
        if (id != null) {
            this.modified = new Date();
            this.modifiedFrom = CadmsDB.getInstance().getIdentityId();
        }

        // The POI row is saved first so that the dependent lists saved after it can use its id,
        // and the instance is cached under that id right away.
        this.id = insertOrUpdate();
        instanceCache.put(this.id, this);

        // Every dependent list is saved even after an earlier one fails; the single result only
        // tells whether all of them succeeded.
        boolean additionalInfoSuccess = additionalInfo.save();

        boolean locationSuccess = true;
        for (PoiScreenLocationList locList : screenLocations.values()) {
            boolean saved = locList.save();
            locationSuccess = locationSuccess && saved;
        }

        boolean categorySuccess = true;
        for (ScreenElement element : screenElements.values()) {
            boolean success = element.save();
            categorySuccess = categorySuccess && success;
        }

        boolean fileSuccess = poiFiles.save();

        boolean questionSuccess = questions.saveAll();
        return additionalInfoSuccess && locationSuccess && fileSuccess && questionSuccess && categorySuccess;
    }

    /** Checks that no screen has locations of this POI attached without a screen element. */
    private void checkScreenLocations(){
        for (ScreenProperties spo : ScreenProperties.loadAll()) {
            ScreenElement element = getElement(spo, false);
            boolean hasLocations = getLocations(spo).size() > 0;
            if (hasLocations && element == null) {
                throw new IllegalStateException("A POI linked to a screen must also be linked to a location ("
                        + this.toString() + ")");
            }
        }
    }

    /**
     * Inserts (if id not set) POI object or updates the values of the poi table columns
     * in an existing entry by using id.
     * Note: additional info, location lists are not included into the insert/update queries.
     */
    public synchronized Integer insertOrUpdate() {
        RecordSaver recordSaver = new RecordSaver(this);
        recordSaver.setValue(POI.Column.LABEL, label);
        recordSaver.setValue(POI.Column.DESCRIPTION, description);
        recordSaver.setValue(POI.Column.IS_TEMPLATE, template);
        recordSaver.setValue(POI.Column.PRIORITY, priority);
        recordSaver.setValue(POI.Column.GLOBAL_ID, globalId);
        recordSaver.setValue(POI.Column.CREATED, CadmsDB.toTimestamp(created));
        recordSaver.setValue(POI.Column.CREATED_FROM, createdFrom);
        recordSaver.setValue(POI.Column.MODIFIED, CadmsDB.toTimestamp(modified));
        recordSaver.setValue(POI.Column.MODIFIED_FROM, modifiedFrom);
        recordSaver.setValue(POI.Column.DELETED, CadmsDB.toTimestamp(deleted));
        // On update the global id and creation values are left out, so they stay as first inserted
        // and cannot be overwritten.
        if (id != null) {
            recordSaver.excludeColumns(POI.Column.GLOBAL_ID, POI.Column.CREATED, POI.Column.CREATED_FROM);
        }
        return recordSaver.save();
    }

    /**
     * load POIs with additional info with given function and value
     *
     * @param screenProperties screen to search on, may be null
     * @param additionalInfoType function type of the additional info
     * @param addInfo value to be searched for, may be null
     * @return matching POI instances
     */
    public static synchronized List<POI> findByAdditionalInfo(
            ScreenProperties screenProperties,
            AddInfoFunction.Type additionalInfoType, String addInfo
    ) {
        // hasId is checked on the screen with true.
        hasId(screenProperties, true);
        List<POI> result = new ArrayList<>();
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT paii.poi_id FROM additional_info AS ai, " +
                    "poi_additional_info_intersect AS paii, " +
                    "screen_element AS se " +
                    "WHERE ai.function_id = ? " +
                "AND paii.additional_info_id = ai.id "+
                "AND paii.poi_id = se.poi_id ";

            if (screenProperties != null) {
                // The screen and label filters are added in the same order as their parameters are
                // bound below; both must keep that order.
                sql += " AND se.screen_id = ? ";
            }

            if (addInfo != null) {
                // The label is matched ignoring case by turning both sides to upper case.
                sql += " AND upper(ai.label) = ?";
            }

            pst = CadmsDB.getInstance().prepare(sql);
            pst.setInt(1, additionalInfoType.getId());
            // index starts at 1 because the function id always takes parameter 1; each optional
            // filter takes the next one.
            int index = 1;

            if (screenProperties != null) {
                pst.setInt(++index, screenProperties.getId());
            }

            if (addInfo != null) {
                pst.setString(++index, addInfo.toUpperCase());
            }

            rs = pst.executeQuery();

            while (rs.next()) {
                Integer id = rs.getInt("poi_id");
                // A POI that appears in more than one matching row is added once for each row, and
                // POIs marked deleted give null and are skipped.
                POI poi = findById(id);
                if (poi != null) {
                    result.add(poi);
                }
            }
        } catch (SQLException e) {
            String message = "could not get POI instance for additional info (type, label) (";
            message += additionalInfoType + " , " + addInfo + ")";
            logger.error(message, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(rs, pst);
        }
        return result;
    }

    /**
     * get POIs by location, at least one parameter must be != null
     *
     * @param location      location which has to be related to POIs
     * @param screenProperties   defines screen to search for matching POIs
     */
    public static synchronized List<POI> findByLocation(Location location, ScreenProperties screenProperties) {
        if (location == null && screenProperties == null) {
            throw new NullPointerException("either location or screen must be non-null");
        }
        List<POI> result = new ArrayList<>();
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT poi_id FROM location_poi_intersect WHERE ";
            if (location != null) {
                sql += " location_id = ? ";
            }
            if (screenProperties != null) {
                // AND is only needed when the location filter came first.
                sql += location != null ? " AND screen_id = ? " : " screen_id = ? ";
            }

            pst = CadmsDB.getInstance().prepare(sql);

            if (location != null) {
                pst.setInt(1, location.getId());
            }

            if (screenProperties != null) {
                // The screen id takes parameter 2 when a location is bound and 1 otherwise.
                pst.setInt(location != null ? 2 : 1, screenProperties.getId());
            }

            rs = pst.executeQuery();
            List<Integer> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getInt("poi_id"));
            }
            result = POI.loadByIds(ids);
        } catch (SQLException e) {
            logger.error("could not get POI instance for location with id="
                    + (location != null ? location.getId() : null), e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(rs, pst);
        }
        return result;
    }

    /**
     * get POIs of category
     *
     * @param category category the POI has to belong to
     */
    public static synchronized List<POI> findByCategory(PoiCategory category) {
        List<POI> result = new ArrayList<>();

        Collection<ScreenElement> screenElements = ScreenElement.findByPoiScreenCategory(null, null, category);
        // Only when no screen element has this category are the elements of placements in the
        // category used; the set drops an element found through more than one placement.
        if (screenElements.isEmpty()) {
            // fall back to the screen elements of placements in this category
            screenElements = new HashSet<>();
            for (ElementPlacement elementPlacement : ElementPlacement.findByCategory(category)) {
                screenElements.add(elementPlacement.getScreenElement());
            }
        }
        for (ScreenElement element : screenElements) {
            POI poi = element.getPoi();
            if (poi != null) {
                result.add(poi);
            } else {
                logger.error("ScreenElement without POI: " + element);
            }
        }
        return result;
    }

    /**
     * get POI with given id, not marked as deleted
     *
     * @return POI instance, null if not found
     */
    public static synchronized POI findById(int id) {
        // A cached POI is returned even if it was loaded with its deletion date, so only an
        // uncached id is sure to exclude deleted POIs.
        POI result = instanceCache.get(id);
        if (result == null) {
            List<POI> list = loadFromDatabase(false, id);
            result = list.isEmpty() ? null : list.get(0);
        }
        return result;
    }

    public static synchronized List<POI> loadDeleted() {
        List<POI> rv = new ArrayList<>();

        PreparedStatement pst = null;
        ResultSet rs = null;

        try {
            String sql = "SELECT id FROM poi WHERE deleted IS NOT NULL";
            pst = CadmsDB.getInstance().prepare(sql);
            rs = pst.executeQuery();
            while (rs.next()) {
                Integer id = rs.getInt("id");
                // A POI that findById already gives is not added to the result, so the list holds
                // only the deleted POIs that were not yet in the cache.
                POI poi = findById(id);
                if (poi == null) {
                    List<POI> list = loadFromDatabase(true, id);
                    if (list.size() > 0) {
                        poi = list.get(0);
                        rv.add(poi);
                        // loadFromDatabase has put the POI in the cache; deleted POIs are kept
                        // out of it, so it is taken out again.
                        instanceCache.remove(poi.getId());
                    } else {
                        logger.error("could not load POI marked deleted, id="+id);
                    }
                }
            }

        } catch (SQLException e) {
            logger.error("could load deleted POI instance(s)", e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(rs, pst);
        }

        return rv;
    }

    /**
     * tries to get instances for the given ids. some instances may be cached, other may
     * need to be loaded from the database.
     *
     * @param poiIds ids of the POIs
     * @return list of POI objects created for the given ids
     */
    public static final synchronized List<POI> loadByIds(List<Integer> poiIds) {
        List<POI> toReturn = new ArrayList<>(poiIds.size());
        List<Integer> notCached = new ArrayList<>();

        for (Integer id : poiIds) {
            // check cache first
            POI poiInstance = instanceCache.get(id);
            if (poiInstance != null) {
                // Deleted POIs must never stay in the cache under their id; deleteFromScreen
                // removes them there.
                assert !poiInstance.isDeleted() : "instance cache contained deleted POI";
                toReturn.add(poiInstance);
            } else {
                notCached.add(id);
            }
        }
        // retrieve POIs from DB that are not cached yet and make them available in the cache
        if (notCached.size() > 0) {
            // Loaded POIs are added after all cached ones, so the result does not keep the order
            // of poiIds, and ids that are deleted or missing are left out.
            toReturn.addAll(loadFromIdList(false, notCached));
        }

        return toReturn;
    }

    /**
     * load POIs from database and make them available in the instance cache
     * @param ids primary keys of the POIs to load
     * @return POIs fetched from database for given ids
     */
    private static final synchronized List<POI> loadFromIdList(boolean includeDeleted, List<Integer> ids) {
        return loadFromDatabase(includeDeleted, ids.toArray(new Integer[ids.size()]));
    }

    /**
     * load POI instances from database and make them available in the instance cache
     * @param includeDeleted if true then POI objects marked for deletion
     *                       are also returned by this method.
     * @param ids if null then the ids are not restricted
     * @return POIs fetched from database for given ids
     */
    private static final synchronized List<POI> loadFromDatabase(boolean includeDeleted, Integer... ids) {
        List<POI> toReturn = new ArrayList<>();

        PreparedStatement pst = null;
        ResultSet rs = null;
        try {

            // The ids go into the SQL text through the where clause and not as bound parameters.
            String idInClause = buildIdWhereClause(includeDeleted, ids);
            String sql = "SELECT id, label, description, is_template, priority, global_id, created, " +
                    "created_from, modified, modified_from, deleted FROM poi" + idInClause;

            pst = CadmsDB.getInstance().prepare(sql);
            rs = pst.executeQuery();
            while (rs.next()) {
                Integer id = rs.getInt("id");
                String label = rs.getString("label");
                String description = rs.getString("description");
                UUID globalId = CadmsDB.getUuid(rs, "global_id");
                Date created = CadmsDB.toDate(rs.getTimestamp("created"));
                UUID createdFrom = CadmsDB.getUuid(rs, "created_from");
                Date modified = CadmsDB.toDate(rs.getTimestamp("modified"));
                UUID modifiedFrom = CadmsDB.getUuid(rs, "modified_from");
                Date deleted = CadmsDB.toDate(rs.getTimestamp("deleted"));
                boolean isTemplate = rs.getBoolean("is_template");
                // A priority column that is SQL NULL reads as 0 through getInt.
                Priority priority = Priority.findById(rs.getInt("priority"));

                POI poi = new POI(id, label, description, globalId, created, createdFrom,
                        modified, modifiedFrom, deleted, isTemplate, priority);
                toReturn.add(poi);
                // Every loaded row replaces any cached instance with the same id, so a cached
                // instance that is changed but not saved stops being the one that findById
                // returns.
                instanceCache.put(poi.getId(), poi);
            }
        } catch (SQLException e) {
            logger.error("could load POI instance(s)", e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(rs, pst);
        }

        return toReturn;
    }

    private static final String buildIdWhereClause(boolean includeDeleted, Integer... ids) {
        // With includeDeleted true and ids null, no WHERE is added and every row of poi is
        // selected; with includeDeleted true and an empty ids array, " WHERE " is appended with
        // nothing after it.
        StringBuilder result = new StringBuilder();
        if (ids != null || !includeDeleted) {
            result.append(" WHERE ");
            if (!includeDeleted) {
                result.append(" deleted IS NULL ");
            }
            // An empty ids array adds no id restriction, so with includeDeleted false every
            // non-deleted POI is selected.
            if (ids != null && ids.length > 0) {
                if (!includeDeleted) {
                    result.append(" AND ");
                }
                result.append(" id ").append(DatabaseObject.idInClause(ids));
            }
        }
        return result.toString();
    }

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        LABEL(Type.VARCHAR),
        DESCRIPTION(Type.VARCHAR),
        IS_TEMPLATE(Type.BOOLEAN),
        PRIORITY(Type.ITEM_REF),
        GLOBAL_ID(Type.UUID),
        CREATED(Type.TIMESTAMP),
        CREATED_FROM(Type.UUID),
        MODIFIED(Type.TIMESTAMP),
        MODIFIED_FROM(Type.UUID),
        DELETED(Type.TIMESTAMP);

        private final Type type;

        private Column(final Type type) {
            this.type = type;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public Table getTable() {
            return null;
        }
    }
}
