/*
 * Static JDBC helpers: a sequence lookup, quiet closing of statements and result sets,
 * null-preserving conversion between Date and Timestamp, and loading SQL scripts from the
 * classpath.
 */
package com.beltavio.db.jdbc;

import com.beltavio.db.H2Database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class JdbcUtil {

    private static final Logger log = Logger.getLogger(JdbcUtil.class);

    @SneakyThrows
    public static Integer nextSequenceValue(StatementSource connection, String sequenceName) {
        PreparedStatement sql = null;
        ResultSet rs = null;
        Integer i = null;
        try {
            // The sequence name is written into the SQL text. If several rows come back the last
            // one wins, and if none do the method returns null.
            String query = "SELECT " + sequenceName + ".nextval next_sequence_num FROM dual";
            sql = connection.prepare(query);
            rs = sql.executeQuery();
            while (rs.next())
                i = rs.getInt("next_sequence_num");
        }
        finally {
            closeQuietly(sql, rs);
        }
        return i;
    }

    /**
     * Each close is attempted on its own and failures are only logged, so a failing statement
     * close still lets the result set be closed. Null arguments are skipped.
     */
    public static void closeQuietly(Statement sql, ResultSet rs) {
        if (sql != null)
            try { sql.close(); } catch (Exception e) { log.error("Close Statement failed", e); };
        if (rs != null)
            try { rs.close(); } catch (Exception e) { log.error("Close ResultSet failed", e); };
    }

    public static void closeQuietly(Statement sql) {
        closeQuietly(sql, null);
    }

    public static void closeQuietly(ResultSet rs) {
        closeQuietly(null, rs);
    }

    public static Date toDate(Timestamp time) {
        return time != null ? new Date(time.getTime()) : null;
    }

    public static Timestamp toTimestamp(Date date) {
        return date != null ? new Timestamp(date.getTime()) : null;
    }

    public static String readResourceText(String resourcePath) throws IOException {
        // A relative name resolves against this class's package. A missing resource gives a null
        // stream, which fails when the reader is built.
        final InputStream input = JdbcUtil.class.getResourceAsStream(resourcePath);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charset.forName("UTF-8")));

        final StringBuilder text = new StringBuilder();

        String line;
        // Whole-line comments and blank lines are dropped and the rest is joined with single
        // spaces. The lines '  CREATE TABLE t (', '-- note', '' and ' id INT);' become 'CREATE
        // TABLE t ( id INT); '.
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith(H2Database.COMMENT_PREFIX))
                continue;
            text.append(line).append(' ');
        }

        return text.toString();
    }
}
