/*
 * Declares three status constants: SAVED, IGNORED and FAILED.
 */
package at.ixdavan.bauinf.db;

public enum CadmsDB$PositionStatus {
	SAVED, IGNORED, FAILED;
}
