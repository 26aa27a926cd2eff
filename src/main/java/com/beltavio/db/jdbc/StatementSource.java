/*
 * Supplies a prepared statement for SQL text; H2Database implements it.
 */
package com.beltavio.db.jdbc;

import java.sql.PreparedStatement;

public interface StatementSource {

    PreparedStatement prepare(String sql);
}
