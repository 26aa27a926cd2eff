/*
 * An ElementAction of type PERFORM_EXTENDED_SEARCH that stores its query, unchecked, as the
 * parameters string.
 */
package at.ixdavan.bauinf.db.screen;

public class PerformExtendedSearchAction extends ElementAction {

	@Override
	public ElementAction.Type getType() {
		return ElementAction.Type.PERFORM_EXTENDED_SEARCH;
	}
	
	public void setQuery(String search) {
		super.setParameters(search);
	}
	
	public String getQuery() {
		return getParameters();
	}
	
	@Override
	public void setScreen(ScreenProperties newScreen) {
		super.setScreen(newScreen);
	}
}
