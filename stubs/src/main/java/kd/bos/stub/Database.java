/*
 * Stand-in for the host platform: the in-memory H2 database (MySQL mode) on which kd.bos.db.DB runs
 * raw SQL. It is made on first use from the schema files on the classpath: host_schema.sql (the
 * host's own tables) and cas_schema.sql (the project's tables). Outside a transaction each
 * statement commits at once; inside TX the database takes part in the transaction (PARTICIPANT), so
 * that a rollback takes back the SQL writes together with the store. reset() empties it.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.h2.tools.RunScript;

import kd.bos.db.tx.TX;

public final class Database {

    private static final String URL = "jdbc:h2:mem:stub;MODE=MySQL;DB_CLOSE_DELAY=-1";
    private static final String[] SCHEMAS = {"host_schema.sql", "cas_schema.sql"};
    private static Connection connection;

    private Database() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection(URL);
                createTables();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("The in-memory database can't be opened: " + e.getMessage(), e);
        }
    }

    /** Drops every table and makes them again from the schema files, empty. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            if (!connection.getAutoCommit()) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
            st.execute("DROP ALL OBJECTS");
            createTables();
        } catch (SQLException e) {
            throw new IllegalStateException("The in-memory database can't be reset: " + e.getMessage(), e);
        }
    }

    private static void createTables() throws SQLException {
        for (String schema : SCHEMAS) {
            InputStream in = Database.class.getClassLoader().getResourceAsStream(schema);
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    RunScript.execute(connection, reader);
                } catch (IOException e) {
                    throw new SQLException("Schema file " + schema + " can't be read", e);
                }
            }
        }
    }

    /**
     * The database's part in TX: the outermost handle opens a database transaction and commits or
     * rolls it back; a nested handle sets a savepoint, so rolling it back undoes only its own work.
     */
    public static final TX.Participant PARTICIPANT = new TX.Participant() {
        @Override
        public Object begin() {
            synchronized (Database.class) {
                try {
                    if (connection().getAutoCommit()) {
                        connection.setAutoCommit(false);
                        return Boolean.TRUE;
                    }
                    return connection.setSavepoint();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void end(Object state, boolean rollback) {
            synchronized (Database.class) {
                try {
                    if (connection.getAutoCommit()) {
                        return;
                    }
                    if (state instanceof Savepoint) {
                        if (rollback) {
                            connection.rollback((Savepoint) state);
                        } else {
                            connection.releaseSavepoint((Savepoint) state);
                        }
                    } else if (Boolean.TRUE.equals(state)) {
                        if (rollback) {
                            connection.rollback();
                        } else {
                            connection.commit();
                        }
                        connection.setAutoCommit(true);
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    };
}
