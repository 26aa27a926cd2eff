package at.ixdavan.bauinf.db;

import java.sql.SQLException;

/**
 * Exception thrown loading records from the database.
 */
@SuppressWarnings("serial")
public class SqlLoadingException extends RuntimeException {

	/**
	 * Wraps the checked SQLException as an unchecked exception so loaders need not declare it.
	 */
	public SqlLoadingException(SQLException cause) {
		super(cause);
	}
}
