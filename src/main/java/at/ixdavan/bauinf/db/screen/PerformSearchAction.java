/*
 * An ElementAction of type PERFORM_SEARCH whose search term is kept unchecked as the parameters
 * string.
 */
package at.ixdavan.bauinf.db.screen;

public class PerformSearchAction extends ElementAction {
	@Override
	public ElementAction.Type getType() {
		return ElementAction.Type.PERFORM_SEARCH;
	}
	
	public void setSearchTerm(String searchTerm) {
		setParameters(searchTerm);
	}
	
	public String getSearchTerm() {
		return getParameters();
	}
}
