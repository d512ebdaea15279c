/*
 * Does the same as the non-local interaction environment but reads the
 * "datasource_interaction_local" bean. The first getConnection call looks up and caches that
 * DataSource in a static field. Each call then asks it for a connection, which the caller owns and
 * must close.
 */
package net.taltevan.isone.modules.interaction.base;

import java.sql.Connection;

import javax.sql.DataSource;

import net.taltevan.isone.base.init.Environment;

public class EnvironmentOfLocalInteraction {

    private static EnvironmentOfLocalInteraction env = null;

    private static DataSource dataSource = null;

    /**
     * 连接数据库，交互数据源
     *
     * @return
     * @throws Exception
     */
    public Connection getConnection() throws Exception {
        // The lookup runs only while the cached source is null, so this class never switches to a
        // different bean later. A failed lookup or cast leaves the field null, and the lookup is
        // tried again on the next call.
        if (dataSource == null) {
            Environment env = Environment.getEnv();
            dataSource = (DataSource) env.getBean("datasource_interaction_local");
        }
        Connection conn = null;
        conn = dataSource.getConnection();
        return conn;
    }

    private EnvironmentOfLocalInteraction() {
        super();
    }

    public static EnvironmentOfLocalInteraction getEnv() {
        if (env == null) {
            env = new EnvironmentOfLocalInteraction();
        }
        return env;
    }

}
