/*
 * Holds raw map bytes and optional image bytes with an optional file id and version number, all
 * fixed at construction.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;

public class MapFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] map = null;
	private byte[] image = null;
	private final Integer mapFileId;
	private final Integer mapVersionNr;

	protected MapFile(Integer mapFileId, Integer mapVersionNr, byte[] map, byte[] image) {
		this.map = map;
		this.image = image;
		this.mapFileId = mapFileId;
		this.mapVersionNr = mapVersionNr;
	}

	/**
	 * For new map data: file id, version number and image all stay null.
	 */
	public MapFile(byte[] map) {
		this(null, null, map, null);
	}

	public byte[] getMapData() {
		return map;
	}

	public byte[] getImageData() {
		return image;
	}

	public Integer getMapFileId() {
		return mapFileId;
	}

	public Integer getMapVersionNr() {
		return mapVersionNr;
	}

}
