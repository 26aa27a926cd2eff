/*
 * Bundles the options IpsParser reads while converting, and also acts as the document validator.
 * validate forwards to the wrapped validator, or does nothing when none was given. The coordinate
 * system is never null, because both the field default and setCoordinateSystem fall back to the
 * shared default.
 */
package at.ixdavan.bauinf.i14y;

import org.w3c.dom.Document;

/**
 * Settings for converting an IPS document into a model: the coordinate system of its mapping,
 * whether the links between points are read, and the validator the document has to pass
 * (none by default).
 */
public class ModelConverterSettings implements DocumentValidator {
	private CoordinateSystem coordinateSystem = CoordinateSystem.getDefault();
	private boolean addLinks = true;
	private DocumentValidator validator;

	public ModelConverterSettings() {
	}

	public ModelConverterSettings(DocumentValidator validator) {
		this.validator = validator;
	}

	/**
	 * Leaves the validator null, so documents parsed with these settings are not checked.
	 */
	public ModelConverterSettings(CoordinateSystem coordinateSystem, boolean addLinks) {
		setCoordinateSystem(coordinateSystem);
		this.addLinks = addLinks;
	}

	public CoordinateSystem getCoordinateSystem() {
		return coordinateSystem;
	}

	/** @param coordinateSystem the coordinate system; <code>null</code> for the default one */
	public void setCoordinateSystem(CoordinateSystem coordinateSystem) {
		this.coordinateSystem = coordinateSystem == null ? CoordinateSystem.getDefault() : coordinateSystem;
	}

	public boolean isAddLinks() {
		return addLinks;
	}

	@Override
	public void validate(Document document) {
		if (validator != null) {
			validator.validate(document);
		}
	}
}
