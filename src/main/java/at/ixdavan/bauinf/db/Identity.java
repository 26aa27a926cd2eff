/*
 * Serializable value holder for an identity: its UUID, label, description, type label, type
 * description, and created and modified dates, any of which may be null.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class Identity implements Serializable {

	private static final long serialVersionUID = 1L;

	private UUID identityId = null;

	private String label = null;
	private String description = null;
	private String typeLabel = null;
	private String typeDescription = null;

	private Date created = null;
	private Date modified = null;

	public Identity() {
		super();
	}

	public Identity(UUID identityId, String label, String description,
			Date created, Date modified, String typeLabel,
			String typeDescription) {
		super();
		update(identityId, label, description, created, modified, typeLabel,
				typeDescription);
	}

	/**
	 * Overwrites every field with the given values, nulls included; it is the only way to change
	 * identityId, created, modified or typeDescription after construction.
	 */
	public void update(UUID identityId, String label, String description,
			Date created, Date modified, String typeLabel,
			String typeDescription) {
		this.label = label;
		this.description = description;
		this.identityId = identityId;
		this.created = created;
		this.modified = modified;
		this.typeLabel = typeLabel;
		this.typeDescription = typeDescription;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTypeLabel(String typeLabel) {
		this.typeLabel = typeLabel;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public String getTypeLabel() {
		return typeLabel;
	}

	public String getTypeDescription() {
		return typeDescription;
	}

	public UUID getIdentityId() {
		return identityId;
	}

	public Date getCreated() {
		return created;
	}

	// modified = null -> use created
	public Date getModified() {
		// When both dates are null the result is null.
		return modified == null ? created : modified;
	}
}
