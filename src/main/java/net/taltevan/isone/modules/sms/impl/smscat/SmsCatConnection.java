/*
 * Reads modem database settings from a properties resource into a JSON object, and opens a JDBC
 * connection from such an object. A null result from getProperties makes getConnection return null
 * instead of connecting.
 */
package net.taltevan.isone.modules.sms.impl.smscat;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Properties;

import org.json.JSONObject;

public class SmsCatConnection {
    public static Connection getConnection(JSONObject smCatJSON) throws Exception {
        if (smCatJSON != null) {
            // 加载驱动程序
            try {
                //"驱动名"
                Class.forName(smCatJSON.optString("driverUrl"));
            } catch (ClassNotFoundException ex) {
                System.out.println("Not find  the  Driver!");
            }
            //连接 "地址" 用户名 密码
            Connection conn = DriverManager.getConnection(smCatJSON.optString("dbUrl"), smCatJSON.optString("userName"), smCatJSON.optString("password"));
            System.out.println("短信猫连接成功");
            return conn;
        } else {
            System.out.println("短信猫连接失败");
            return null;
        }
    }

    public static JSONObject getProperties() {
        JSONObject smCatJSON = new JSONObject();
        Properties props = new Properties();
        // The relative name resolves against this class's package. If the resource is absent, the
        // stream is null, load throws, and the catch returns null.
        try (InputStream in = SmsCatConnection.class.getResourceAsStream(
                    "smsCatInfo.properties")) {
            props.load(in);
            Enumeration en = props.propertyNames();

            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                String property = props.getProperty(key);
                smCatJSON.put(key, property);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return smCatJSON;
    }
}
