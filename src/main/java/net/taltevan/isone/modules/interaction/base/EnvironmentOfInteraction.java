/*
 * Keeps one shared instance, and on the first getConnection call looks up the
 * "datasource_interaction" bean from the base Environment and caches it in a static field. Every
 * call, including the first, asks that DataSource for a connection, which the caller must close.
 */
package net.taltevan.isone.modules.interaction.base;

import java.sql.Connection;

import javax.sql.DataSource;

import net.taltevan.isone.base.init.Environment;

public class EnvironmentOfInteraction {

    private static EnvironmentOfInteraction env = null;

    private static DataSource dataSource = null;

    /**
     * 连接数据库，交互数据源
     *
     * @return
     * @throws Exception
     */
    public Connection getConnection() throws Exception {
        // The DataSource is static, so the lookup happens once for the whole JVM rather than once
        // per instance. The cast throws ClassCastException if the bean is not a DataSource.
        if (dataSource == null) {
            Environment env = Environment.getEnv();
            dataSource = (DataSource) env.getBean("datasource_interaction");
        }
        Connection conn = null;
        conn = dataSource.getConnection();
        return conn;
    }

    private EnvironmentOfInteraction() {
        super();
    }

    /**
     * The instance is created on the first call and returned unchanged afterwards. It holds no
     * state of its own, because the DataSource is static.
     */
    public static EnvironmentOfInteraction getEnv() {
        if (env == null) {
            env = new EnvironmentOfInteraction();
        }
        return env;
    }

}
