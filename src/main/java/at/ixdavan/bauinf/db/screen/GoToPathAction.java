package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.Path;

/**
 * The parameters string holds the target path id as decimal text, with -1 meaning the overview.
 */
public class GoToPathAction extends ElementAction {
	/** This id is used if the action refers to the overview path. */
	public static final int OVERVIEW_PATH_ID = -1;
	
	@Override
	public ElementAction.Type getType() {
		return ElementAction.Type.GO_TO_PATH;
	}
	
	public GoToPathAction(Path path) {
		setPath2(path);
	}
	
	protected GoToPathAction() {
	}
	
	/**
	 * Overview gets a null path; any other id must name an existing path. The id is stored as text
	 * only after validation, so a rejected id leaves the parameters unchanged.
	 */
	private void loadFromDb(int pathId) {
		if (pathId < OVERVIEW_PATH_ID)
			throw new IllegalArgumentException("Values less than "+OVERVIEW_PATH_ID+" (Overview) are not allowed");
		
		if (pathId == OVERVIEW_PATH_ID)
			setPath((Path)null);
		else {
			Path p = Path.getById(pathId);
			if (p == null) {
				throw new IllegalArgumentException("Invalid path id passed");
			}
			
			super.setPath(p);
		}
		
		super.setParameters(Integer.toString(pathId));
	}
	
	/**
	 * Sets the path.
	 * @param path to which to navigate. <code>null</code> stands for the overview.
	 * The path must be saved and this method throws an exception if it is not, 
	 * since the ElementAction is related with a foreign key id of a path.
	 */
	public void setPath2(Path path) {
		if (path == null)
			loadFromDb(OVERVIEW_PATH_ID);
		else
			loadFromDb(path.getId());
	}
	
	/**
	 * This method must be used in preference to getParameters(). It returns the id of the
	 * referenced path. This id may be OVERVIEW_PATH_ID if the action refers to the overview
	 * (which has no id in the database) and it may be -2 if there was a problem converting the
	 * parameters string to an integer.
	 *  
	 * @return a valid id identifying the referenced path or OVERVIEW_PATH_ID
	 * is this action is a 'go to the overview' action, or -2 if a problem occurred.
	 */
	public int getPathId() {
		String str = super.getParameters();
		int result = -2;
		try {
			// Any parse failure, including null parameters, leaves the result at -2.
			result = Integer.parseInt(str);
		} catch(Exception e) {}
		return result;
	}
	
	public boolean isOverview() {
		return getPathId() == OVERVIEW_PATH_ID;
	}
	
	/**
	 * The path, to which this action redirects.
	 * @return a Path from the DB or <code>null</code> if goes to the overview of the display.
	 */
	public Path getPath2() {
		return super.getPath();
	}
	
	/**
	 * The POI this action refers to.
	 */
	public POI getPoi2() {
		return super.getPoi();
	}
}
