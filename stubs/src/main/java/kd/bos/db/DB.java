// Stand-in for the form platform's DB: SQL on an in-memory H2 database a route, made from schema.sql.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {
    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (Statement statement = connection(route).createStatement(); ResultSet result = statement.executeQuery(sql)) {
            ResultSetMetaData columns = result.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (result.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    values.put(columns.getColumnLabel(i).toLowerCase(), result.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a statement that returns no rows. */
    public static void execute(DBRoute route, String sql) {
        try (Statement statement = connection(route).createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes every database, so that the next use starts from the schema alone. */
    public static void reset() {
        try {
            for (Connection connection : CONNECTIONS.values()) {
                connection.close();
            }
            CONNECTIONS.clear();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection connection(DBRoute route) throws SQLException {
        Connection connection = CONNECTIONS.get(route.getRouteKey());
        if (connection == null) {
            // Each route key gets its own in-memory H2 database, filled from schema.sql the first
            // time the route is used and kept open in CONNECTIONS until reset. The platform
            // instead connects to the database that its configuration assigns to the route.
            connection = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey());
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
            }
            CONNECTIONS.put(route.getRouteKey(), connection);
        }
        return connection;
    }
}
