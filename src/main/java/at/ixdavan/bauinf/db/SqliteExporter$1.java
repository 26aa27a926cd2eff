package at.ixdavan.bauinf.db;

import com.beltavio.db.jdbc.StatementSource;
import java.sql.PreparedStatement;
import java.sql.SQLException;

class SqliteExporter$1 implements StatementSource {
    final SqliteExporter exporter;

    SqliteExporter$1(SqliteExporter sqliteexporter) {
        this.exporter = sqliteexporter;
    }

    /**
     * Lets the JDBC connection serve where the StatementSource interface declares no checked
     * exception.
     */
    @Override
    public PreparedStatement prepare(String sql) {
        try {
            return exporter.connection.prepareStatement(sql);
        } catch (SQLException e) {
            // The SQLException reaches callers unwrapped even though prepare declares none. The
            // return type only satisfies the compiler; sneakyThrow always throws.
            throw sneakyThrow(e);
        }
    }

    // rethrows the checked exception unchanged, the interface declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
