// Stand-in for the host platform: SQL on an H2 in-memory database named after the route. Its
// tables come from the product's schema file src/main/resources/db/<route>.sql. On the scm route the
// sales order tables are filled from the stored sm_salorder rows before each query, as on the host.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.exception.KDBizException;

public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connect(route)) {
            // Only the scm route is refilled from stored records; other routes see only what their
            // schema script inserts.
            if ("scm".equals(route.getRouteKey())) {
                fillSalOrderEntries(connection);
            }
            try (PreparedStatement statement = prepare(connection, sql, params); ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** t_sm_salorderentry and t_sm_salorderentry_r hold each stored sales order row's quantities. */
    private static void fillSalOrderEntries(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             PreparedStatement entry = connection.prepareStatement("insert into t_sm_salorderentry values (?, ?)");
             PreparedStatement entryR = connection.prepareStatement("insert into t_sm_salorderentry_r values (?, ?)")) {
            statement.execute("delete from t_sm_salorderentry; delete from t_sm_salorderentry_r");
            for (DynamicObject order : MemoryStore.find("sm_salorder", o -> true)) {
                for (DynamicObject row : order.getDynamicObjectCollection("billentry")) {
                    entry.setObject(1, row.getPkValue());
                    entry.setBigDecimal(2, row.getBigDecimal("deliverbaseqtyup"));
                    entry.executeUpdate();
                    entryR.setObject(1, row.getPkValue());
                    entryR.setBigDecimal(2, row.getBigDecimal("associatedbaseqty"));
                    entryR.executeUpdate();
                }
            }
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private static Connection connect(DBRoute route) throws SQLException {
        // Unlike the platform's database, every query opens its own H2 connection and reruns the
        // route's schema script first; a route with no script gets an empty database.
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
        try (InputStream in = DB.class.getResourceAsStream("/db/" + route.getRouteKey() + ".sql");
             Statement statement = connection.createStatement()) {
            if (in != null) {
                statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
        return connection;
    }
}
