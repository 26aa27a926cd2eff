/*
 * Wraps one ElementPlacement of a screen element and resolves its name, description, categories
 * and display flags, either from an ObjectOfInterest (when the screen element has a category) or
 * from the element's POI. Instances are made through of and ofList and cached per Screen and
 * placement, so repeated lookups return the same object. Per-screen getters build lists of offer
 * labels, structures, always-visible, icon-fills-area and infrastructure elements on first call
 * and keep them until clearCaches. Geometry is derived lazily from the placement positions:
 * updateArea fills the polygon, centroid and area bounds, which getPosition, getLocation and
 * distanceTo build on.
 */
package com.beltavio.android.lbs.poi;

import android.graphics.Bitmap;
import android.util.Log;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AreaPosition;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.ContentPolygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlacedPoi
{
    private static final String TAG = PlacedPoi.class.getSimpleName();

	/**
	 * Null when the screen element has no category; most flag getters then fall back to false or
	 * to values read from the screen element.
	 */
	private final ObjectOfInterest interest;
	
	private final ElementPlacement placement;

    /**
     * Taken from the placement, not from the screen element, so it can differ from the category
     * used to look up the interest.
     */
    protected PoiCategory category;
	
	private final String name;
	
	private final String description;
	
	/**
	 * Screen to placement to instance; the constructor registers each new instance here, which is
	 * what lets of return the cached one.
	 */
	private final static Map<Screen,Map<ElementPlacement,PlacedPoi>> instancesByScreen = new HashMap<>();
	
	/**
	 * Polygon, areaBounds and centroid are filled together by updateArea on first access; the
	 * polygon stays null for a placement without positions.
	 */
	private ContentPolygon polygon = null;
	
	private UtmCoordinate areaBounds = null;
	
	private Vector2D centroid = null;
	
	/**
	 * Location and position stay in step: setting either one recomputes the other through the
	 * local-to-global transform.
	 */
	private UtmCoordinate location = null;
	
	private Vector2D position = null;
	
	private POI poi;
	
    /**
     * Holds the placement category, its root, the element category and its root, and grows with
     * every ancestor or match found by containsCategory.
     */
    private final Set<PoiCategory> categories = new HashSet<PoiCategory>();

    /**
     * Caches isLargeSymbol.
     */
    private Boolean cachedLargeSymbol = null;

    /**
     * Decoded for the last requested width and height; a request with another size decodes again.
     */
    private Bitmap cachedIcon = null;
	
    /**
     * Each list cache has a HashSet copy of the same entries, stored when the list is built and
     * cleared with it.
     */
    private static Map<Screen,List<PlacedPoi>> structureListByScreen = new HashMap<Screen, List<PlacedPoi>>();
    private static Map<Screen,Set<PlacedPoi>> structureSetByScreen = new HashMap<Screen, Set<PlacedPoi>>();
	
	private static Map<Screen,List<PlacedPoi>> alwaysVisibleByScreen = new HashMap<Screen, List<PlacedPoi>>();
	private static Map<Screen,Set<PlacedPoi>> alwaysVisibleSetByScreen = new HashMap<Screen, Set<PlacedPoi>>();

	private static Map<Screen,List<PlacedPoi>> iconFillsAreaByScreen = new HashMap<>();
	private static Map<Screen,Set<PlacedPoi>> iconFillsAreaSetByScreen = new HashMap<>();

	private static Map<Screen,List<PlacedPoi>> infrastructureByScreen = new HashMap<Screen, List<PlacedPoi>>();
	private static Map<Screen,Set<PlacedPoi>> infrastructureSetByScreen = new HashMap<>();

	private static Map<Screen,List<PlacedPoi>> offerLabelsByScreen = new HashMap<>();
    private static Map<Screen,Set<PlacedPoi>> offerLabelSetByScreen = new HashMap<>();
	
	protected PlacedPoi( ElementPlacement placement ) {
		// in case the screen element has no category the name will be the POI's name,
		// otherwise the name of the category's object of interest is used.
		super();
		
		this.placement = placement;
		
		// Read before the category checks because it decides which branch below supplies name and
		// description.
		PoiCategory elementCategory = placement.getScreenElement().getCategory();
		this.category = placement.getCategory();

		// check if this placement has a category assigned and
		// add it to the internal list of categories.
		if( category != null ) {
    		categories.add( category );
        	PoiCategory root = category.getRoot();
        	// Avoids adding the root a second time when the category is already a root; the set
        	// would ignore it anyway.
        	if( !root.equals(category) ) {
        		categories.add( root );
        	}
		}

		// maintain list of ElementPlacements by Screen
		placementMapFor(Screen.forProperties(placement.getScreenElement().getScreenProperties())).put(placement, this);
		
		// TODO Category and element.getCategory() should be the same
		if( elementCategory != null ) {
			// Interest, name and description are final, so each branch must assign them exactly
			// once.
			interest = ObjectOfInterest.forCategory( elementCategory );
			this.poi = placement.getScreenElement().getPoi();
			categories.add(elementCategory.getRoot());
			categories.add(elementCategory);
			this.name = interest.getLabel();
			this.description = interest.getDescription();
		} else {
			interest = null;
			// The poi is taken from the screen element on both paths, so getLargeSymbol can load
			// for any element.
			this.poi = placement.getScreenElement().getPoi();
			this.name = this.poi.getLabel();
			this.description = this.poi.getDescription();
			this.category = placement.getCategory();
		}
	}
	
	private static synchronized Map<ElementPlacement,PlacedPoi> placementMapFor(Screen screen) {
		Map<ElementPlacement,PlacedPoi> placements = PlacedPoi.instancesByScreen.get(screen);
		// Creates the inner map on first use of a screen; callers hold the class lock through this
		// synchronized method.
		if( placements == null )
		{
			placements = new HashMap<>();
			PlacedPoi.instancesByScreen.put(screen, placements);
		}
		
		return placements;
	}
	
	/**
	 * Create or fetch PlacedPoi from cache
	 * @param placement
	 * @return either new PlacedPoi instance or instance taken from local cache
	 */
	public static PlacedPoi of(ElementPlacement placement) {
		PlacedPoi placedPoi = null;
	
		// Placements without any position yield null, so every cached instance has at least one
		// position and a polygon.
		if( placement != null && placement.getPositions().size() > 0 ) {
			Screen screen = Screen.forProperties(placement.getScreenElement().getScreenProperties());
			placedPoi = placementMapFor(screen).get(placement);
			
			// The constructor adds the new instance to the screen map itself, so no put is needed
			// here.
			if( placedPoi == null ) {
                placedPoi = new PlacedPoi(placement);
			}
		}
		
		return placedPoi;
	}
	
	public static List<PlacedPoi> ofList( List<ElementPlacement> placements ) {
		List<PlacedPoi> result = new ArrayList<PlacedPoi>();
		
		// Null list gives an empty list; null entries and placements rejected by of are skipped,
		// so the result never contains null.
		if( placements != null ) {
			for( ElementPlacement placement : placements ) {
				if( placement != null ) {
					PlacedPoi placedPoi = of( placement );
					
					if( placedPoi != null ) {
						result.add( placedPoi );
					}
				}
			}
		}
		
		return result;
	}
	
	public String getName() {
		return name;
	}

	public ElementAction getPrimaryAction() {
		ObjectOfInterest interest = getInterest();
		return interest != null ? interest.getShortClickAction(): null;
	}

	public ElementAction getSecondaryAction() {
        ObjectOfInterest interest = getInterest();
		return interest != null ? interest.getLongClickAction(): null;
	}

	public boolean isTouchable() {
        ObjectOfInterest interest = getInterest();
		return interest != null ? interest.isTouchable(): false;
	}

	public boolean isSelectable() {
        ObjectOfInterest interest = getInterest();
		return interest != null ? interest.isSelectable(): false;
	}

	public Boolean isSymbolSet() {
		// Without an interest, a symbol counts as set when the screen element has an area border
		// color.
		return this.interest != null ?
				this.interest.isSymbolSet():
				this.placement.getScreenElement().getAreaBorderColor() != null;
	}

	public int getZOrder() {
		int z = -1;

		// The colour value serves as the z order: the interest's colour, else the border colour
		// when a symbol is set, else the fill colour, else -1.
		if( this.interest != null )
			z = this.interest.getColor();
		else {
			ScreenElement se = this.placement.getScreenElement();
			if (isSymbolSet())
				z = se.getAreaBorderColor();
			else {
				Integer c = se.getAreaFillColor();
				if (c != null)
					z = c;
			}
		}

		return z;
	}

	/**
	 * Get all offer labels of a screen
	 * @param screen
	 * @return the cached list of offer labels
	 */
	public static synchronized List<PlacedPoi> getOfferLabels(Screen screen) {
		// Built once per screen under the class lock; the cached list itself is returned, so
		// changes by a caller show up in later calls.
		List<PlacedPoi> result = offerLabelsByScreen.get(screen);
		if( result == null ) {
			result = new ArrayList<>();
			ScreenProperties properties = screen.getProperties();
			// Only POIs that have an element on this screen contribute; every placement of that
			// element with positions is added.
			for( POI poi : POI.findByAdditionalInfo(properties, AddInfoFunction.Type.OFFER_LABEL, null) ) {
				ScreenElement element = poi.getElement(properties, false);
				if( element != null ) {
					result.addAll(ofList(element.getPlacements()));
				}
			}
			offerLabelSetByScreen.put(screen, new HashSet<>(result));
			offerLabelsByScreen.put(screen, result);
		}
		return result;
	}

	/**
	 * Get all structures of a screen
	 * @param screen
	 * @return the cached list of structures
	 */
	public static synchronized List<PlacedPoi> getStructures(Screen screen) {
		List<PlacedPoi> result = structureListByScreen.get(screen);
		if( result == null ) {
			result = new ArrayList<>();
			ScreenProperties properties = screen.getProperties();
			for( POI poi : POI.findByAdditionalInfo(properties, AddInfoFunction.Type.STRUCTURE, null) ) {
				ScreenElement element = poi.getElement(properties, false);
				if( element != null ) {
					result.addAll(ofList(element.getPlacements()));
				}
			}
			structureSetByScreen.put(screen, new HashSet<>(result));
			structureListByScreen.put(screen, result);
		}
		return result;
	}

	/**
	 * Get all always visible elements of a screen which are no structures
	 * @param screen
	 * @return the cached, sorted list of always visible elements
	 */
	public static synchronized List<PlacedPoi> getAlwaysVisible(Screen screen) {
		List<PlacedPoi> result = alwaysVisibleByScreen.get(screen);
		if( result == null ) {
			result = new ArrayList<>();
			for( ScreenElement element : ScreenElement.findByScreenRestrictions(screen.getProperties(),
					new ScreenElement.Restriction[]{ ScreenElement.Restriction.ALWAYS_VISIBLE_TRUE }) ) {
				List<PlacedPoi> placed = ofList(element.getPlacements());
				// Only the first placement is checked, so all placements of an element are kept or
				// dropped together.
				if( placed.size() > 0 && !placed.get(0).isAnyStructure() ) {
					result.addAll(placed);
				}
			}
			Collections.sort(result, new OrderComparator());
			alwaysVisibleSetByScreen.put(screen, new HashSet<>(result));
			alwaysVisibleByScreen.put(screen, result);
		}
		return result;
	}

	/**
	 * Get all elements of a screen whose icon fills the area
	 * @param screen
	 * @return a sorted copy of the cached list
	 */
	public static synchronized List<PlacedPoi> getIconFillsArea(Screen screen) {
		List<PlacedPoi> result = iconFillsAreaByScreen.get(screen);
		if( result == null ) {
			result = new ArrayList<>();
			for( ScreenElement element : ScreenElement.findByScreenRestrictions(screen.getProperties(),
					new ScreenElement.Restriction[]{ ScreenElement.Restriction.ICON_FILLS_AREA_TRUE }) ) {
				List<PlacedPoi> placed = ofList(element.getPlacements());
				if( placed.size() > 0 ) {
					result.addAll(placed);
				}
			}
			// Unlike the other getters, this one returns a copy, so callers can modify the result
			// without touching the cache.
			Collections.sort(result, new DistanceComparator());
			iconFillsAreaSetByScreen.put(screen, new HashSet<>(result));
			iconFillsAreaByScreen.put(screen, result);
		}
		return new ArrayList<>(result);
	}

	/**
	 * Get all infrastructure elements of a screen
	 * @param screen
	 * @return the cached, sorted list of infrastructure elements
	 */
	public static synchronized List<PlacedPoi> getInfrastructure(Screen screen) {
		List<PlacedPoi> result = infrastructureByScreen.get(screen);
		if( result == null ) {
			result = new ArrayList<>();
			ScreenProperties properties = screen.getProperties();
			for( POI poi : POI.findByAdditionalInfo(properties, AddInfoFunction.Type.INFRASTRUCTURE, null) ) {
				ScreenElement element = poi.getElement(properties, false);
				if( element != null ) {
					result.addAll(ofList(element.getPlacements()));
				}
			}
			Collections.sort(result, new OrderComparator());
			infrastructureSetByScreen.put(screen, new HashSet<>(result));
			infrastructureByScreen.put(screen, result);
		}
		return result;
	}

	public ElementPlacement getPlacement() {
		return placement;
	}

    public double distanceTo(TimestampedPosition position) {
        // Stays Double.MAX_VALUE when there is no polygon.
        double result = Double.MAX_VALUE;

        ContentPolygon polygon = getPolygon();
        if(polygon != null) {
            // Inside the polygon the distance is zero.
            if(polygon.contains(position.x, position.y)) {
                result = 0;
            } else {
                // Outside, the result is the distance to the nearest of the four bounding-box edge
                // lines. Example with box x 0..10, y 0..10 and point (13,4): top 4, bottom 6, left
                // 13, right 3, so the result is 3.
                double top = polygon.getMinY();
                double right = polygon.getMaxX();
                double bottom = polygon.getMaxY();
                double left = polygon.getMinX();

                Vector2D pn = position.toVector2D();
                Vector2D t = new Vector2D(position.x, top);
                Vector2D b = new Vector2D(position.x, bottom);
                Vector2D l = new Vector2D(left, position.y);
                Vector2D r = new Vector2D(right, position.y);

                result = Math.min(Math.min(t.distanceTo(pn), b.distanceTo(pn)),
                        Math.min(l.distanceTo(pn), r.distanceTo(pn)));
            }
        }

        return result;
    }
	
	private void updateArea() {
		ElementPlacement element = getPlacement();
		
		Vector3D position = null;
		// Start values let the first position set both minimum and maximum; with no positions the
		// centre works out to zero on each axis.
		double minx = Double.MAX_VALUE, miny = minx, minz = minx;
		double maxx = -minx, maxy = -minx, maxz = -minx;
		
		if( element != null ) {
			List<AreaPosition> pcs = element.getPositions();
			List<Vector2D> vector2Ds = new ArrayList<Vector2D>();
			
			for( AreaPosition pc : pcs ) {
				minx = Math.min( minx, pc.getLocalX() );
				miny = Math.min( miny, pc.getLocalY() );
				minz = Math.min( minz, pc.getLocalZ() );
				maxx = Math.max( maxx, pc.getLocalX() );
				maxy = Math.max( maxy, pc.getLocalY() );
				maxz = Math.max( maxz, pc.getLocalZ() );				

				vector2Ds.add(new Vector2D(pc.getLocalX(),pc.getLocalY()));
			}
			
			if( vector2Ds.size() > 0 ) {
				// The second argument is passed through as given to ContentPolygon.
				polygon = new ContentPolygon( vector2Ds, 1 );	
			}
		}
		
		// Centre of the bounding box, not the mean of the positions: points (0,0,0), (1,0,0) and
		// (4,2,1) give (2,1,0.5).
		position = new Vector3D( (minx + maxx) / 2, (miny + maxy) / 2, (minz + maxz) / 2 );
		
		this.centroid = position.toVector2D();
		// Area bounds hold the box centre converted to UTM, not the box extent.
		this.areaBounds = ApplicationState.getLocalToGlobal().vector3DToUtm( position );
	}
	
	private Vector2D projectToVector( UtmCoordinate c ) {
		Vector2D vector2D = ApplicationState.getLocalToGlobal().utmToVector2D(c);
		return vector2D;
	}
	
	public ContentPolygon getPolygon() {
		// For a placement without positions this stays null and updateArea runs again on every
		// call.
		if( polygon == null ) {
			updateArea();
		}
		return polygon;
	}
	
	public UtmCoordinate getAreaBounds() {
		if( areaBounds == null ) {
			updateArea();
		}
		return areaBounds;
	}
	
	public Vector2D getCentroid() {
		if( centroid == null ) { 
			updateArea();
		}
		
		return centroid;
	}
	
	/**
	 * Get the geolocation of this element
	 * @return the geolocation
	 */
	public UtmCoordinate getLocation() {
		// The first call stores the area-bounds object itself, so later changes to either object
		// affect both.
		if( location == null ) {
			// initialize from area bounds
			location = getAreaBounds();
		} 
		return location;
	}
	
	/**
	 * Set the geolocation of this element, the screen position is calculated.
	 * @param location the geolocation
	 */
	public void setLocation( UtmCoordinate location ) {
		// The passed object is kept and may get an altitude set on it below.
		this.location = location;
		
	
		// set height
		if( ! this.location.hasAltitude() ) {
	    	// TODO utm area center altitude, assuming altitude static for an area!
	    	this.location.setAltitude( getAreaBounds().getAltitude() );			
		}
		
	    // Runs after the altitude is filled so the projection sees a complete coordinate.
	    this.position = projectToVector( location );
	}
	
	/**
	 * Get 2D screen position
	 * 
	 * @return the screen position
	 */
	public Vector2D getPosition() {
		if( this.position == null ) {
			// Defaults to the centroid in local coordinates until a location or position is set.
			this.position = getCentroid();
		}
		return this.position;
	}
	
	/**
	 * Set the screen position, the matching geolocation is calculated
	 * @param position
	 */
	public void setPosition( Vector2D position ) {
		this.position = position;
		// Derives the matching UTM location; the altitude is copied from the area bounds when the
		// conversion gives none.
		this.location = ApplicationState.getLocalToGlobal().vector2DToUtm( this.position );
		
		if( ! this.location.hasAltitude() ) {
	    	// TODO set utm area center altitude, assuming altitude static for an area!
	    	this.location.setAltitude( getAreaBounds().getAltitude() );			
		}
	}

    public ObjectOfInterest getInterest() {
        return interest;
    }
    
    public boolean hasCategory( PoiCategory category ) {
    	return containsCategory( category, null );
    }
    
    private boolean containsCategory( PoiCategory category, PoiCategory parent ) {
		// A direct hit in the set ends the search.
		boolean result = this.categories.contains( category );

		if(!result && category != null) {
			List<PoiCategory> parents = new ArrayList<PoiCategory>();
			// On the top-level call the candidates are the placement category and the interest's
			// category; on recursion only the given parent is walked.
			if(parent == null) {
                if( this.category != null ) parents.add(this.category);
				if(interest != null) {
					parents.add(interest.getCategory());
				}
			} else {
				parents.add(parent);
			}
			
	    	Iterator<PoiCategory> it = parents.iterator();
	    	
	    	while(it.hasNext() && !result) {
	    		PoiCategory p = it.next();
	    		result = category.equals(p);

				if (!result) {
					PoiCategory pp = p.getParent();
					if (pp != null) {
						// store inherited parent in this POI's list
						categories.add(pp);
						// Recursion climbs one level per call and stops at a category whose parent
						// is null.
						result = containsCategory(category, pp);
					}
				}
			}
			
			if(result) {
				// Caches the positive answer so the next query for this category succeeds on the
				// set lookup.
				categories.add(category);
			}
		}
		
		return result;
    }

    /**
     * Reset all internal maps and start afresh
     */
    public static void clearCaches() {
        // All per-screen maps are cleared, including the iconFillsArea maps.
        PlacedPoi.instancesByScreen.clear();
        // Lists already handed out keep their contents; only later calls rebuild them.
        PlacedPoi.iconFillsAreaByScreen.clear();
        PlacedPoi.iconFillsAreaSetByScreen.clear();
        PlacedPoi.structureListByScreen.clear();
        PlacedPoi.structureSetByScreen.clear();
        PlacedPoi.alwaysVisibleByScreen.clear();
        PlacedPoi.alwaysVisibleSetByScreen.clear();
		PlacedPoi.infrastructureByScreen.clear();
		PlacedPoi.infrastructureSetByScreen.clear();
		PlacedPoi.offerLabelSetByScreen.clear();
		PlacedPoi.offerLabelsByScreen.clear();
    }
    
    public boolean isAnyStructure() {
    	// Without an interest the two checks split by always-visible, so exactly one is true for
    	// elements with structure info.
    	return this.isStructure() || this.isSubStructure();
    }
    
    public boolean isStructure() {
    	Boolean stru = null;
    	if( this.interest != null ) {
    		// A non-null answer from the interest wins; null falls back to the screen element's
    		// structure info.
    		stru = this.interest.isAnyStructure();
    	}
    	if( stru == null ) {
    		ScreenElement se = this.placement.getScreenElement();
    		
    		// Structure info on a not-always-visible element marks a structure; the same info on
    		// an always-visible element marks a substructure.
    		stru = se.getPoi().getAdditionalInfo( AddInfoFunction.Type.STRUCTURE ).size() > 0 && ! se.isAlwaysVisible();
    	}
    	
    	return stru;
    }

    public boolean isSubStructure() {
    	Boolean stru = null;
    	if( this.interest != null ) {
    		stru = this.interest.isSubStructure();
    	}
    	
    	if( stru == null ) {
    		ScreenElement se = this.placement.getScreenElement();
    		
    		stru = se.getPoi().getAdditionalInfo( AddInfoFunction.Type.STRUCTURE ).size() > 0 && se.isAlwaysVisible();
    	}
    	
    	return stru;
    }

    public boolean isFeatured() {
    	return this.interest != null ? this.interest.isFeatured(): false;
    }

    /**
     * Inactive (expired) pois are drawn gray.
     */
    public boolean isGray() {
    	return this.interest != null && this.interest.isInactive();
    }

    public boolean isHidden() {
    	return this.interest != null && this.interest.isHidden();
    }

    /**
     * A point placement has no area polygon; its icon marks the location itself.
     */
    public boolean isLocation() {
    	return getPolygon() == null;
    }

	public boolean isLargeSymbol() {
		if (cachedLargeSymbol == null) {
			ScreenElement se = this.placement.getScreenElement();
			// Computed once and never reset, since the screen element of a placement is final.
			cachedLargeSymbol = se != null ? se.isIconFillsArea(): false;
		}

		return cachedLargeSymbol;
	}

    public Bitmap getLargeSymbol(int width, int height) {
        if( isLargeSymbol()
                && (cachedIcon == null || cachedIcon.getWidth() != width || cachedIcon.getHeight() != height)) {
            if( poi != null ) {
                boolean hasPng = false;
                List<PoiFile> pois = this.poi.getFileHolder().getFilesByFunction(FileFunction.TYPE.LARGE_SYMBOL.getFileFunction());

                for( PoiFile poi : pois ) {
                    FileStore store = poi.getFileStore();
                    if( store != null ) {
                        // Once a PNG is found the flag stays true; non-PNG stores before it are
                        // skipped.
                        hasPng |= store.getMimeType().equals(MimeType.TYPE.imagePNG.toMimeType());
                        if( hasPng ) {
                            // locate first PNG and use that
                            byte[] data = store.getData();
                            // If the first PNG has no data, cachedIcon keeps its previous value
                            // and the loop still stops.
                            if( data != null ) {
                                cachedIcon = AppHelper.decodeBitmapBytesWithFlag( data, width, height, false);
                            }
                            break;
                        }
                    }
                }

                // Logged when no store of the large-symbol files is a PNG, which includes the case
                // of no such files.
                if( !hasPng ) {
                    // TODO add fallback to marker symbol?
                    Log.e(TAG, "Error: IconFillsArea is set but no large image available for poi " + getName());
                }
            }
        }

        // Null for elements that are not large symbols or whose icon was never decoded.
        return cachedIcon;
    }

}
