/*
 * Stand-in for the ERP's T-SQL database server (SQL Server / Sybase, not to be had here): a
 * DriverManagerDataSource on this machine's PostgreSQL that turns the T-SQL form the given SQL
 * uses, "set rowcount N select ...", into "select ... limit N" (N = 0: no limit). Such a cap holds
 * for its own select only, so a bare "set rowcount N", such as the reset "set rowcount 0" after
 * that select, has nothing to cap and runs as an empty statement.
 */
package erpdb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class TsqlDataSource extends DriverManagerDataSource {

    private static final Pattern ROWCOUNT = Pattern.compile(
            "\\s*set\\s+rowcount\\s+(\\d+)\\s+(select\\b.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern BARE_ROWCOUNT = Pattern.compile("\\s*set\\s+rowcount\\s+\\d+\\s*",
            Pattern.CASE_INSENSITIVE);

    static String toPostgres(String sql) {
        if (BARE_ROWCOUNT.matcher(sql).matches()) return "";
        Matcher m = ROWCOUNT.matcher(sql);
        if (!m.matches()) return sql;
        return m.group(1).equals("0") ? m.group(2) : m.group(2) + " limit " + m.group(1);
    }

    @Override
    protected Connection getConnectionFromDriver(Properties props) throws SQLException {
        Connection conn = super.getConnectionFromDriver(props);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("prepareStatement") && args[0] instanceof String) {
                        args[0] = toPostgres((String) args[0]);
                    }
                    try {
                        return method.invoke(conn, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
