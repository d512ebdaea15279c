/*
 * Opens JDBC connections to the ERP database using settings read from erpInfo.properties.
 * getProperties copies every key of that resource into a JSONObject, and getConnection uses its
 * driverUrl, dbUrl, userName and password entries. Each call re-reads the file and opens a new
 * connection, which the caller must close.
 */
package net.taltevan.thirdinterface.syt.conn;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Properties;

import org.json.JSONObject;

/**
 * @desc 供应商 erp数据库连接
 */
public class ErpConnection {

    public static Connection getConnection() throws Exception {
    	JSONObject userInfoJSON = getProperties();
    	
    	if(userInfoJSON!=null){
    		try {
    			// A missing driver class is only printed, and the connection attempt below still
    			// runs; optString yields an empty string for an absent key.
    			Class.forName(userInfoJSON.optString("driverUrl"));//加载JDBC驱动程序
    		} catch (ClassNotFoundException ex) {
    			System.out.println("Not find  the  Driver!");
    		}

    		Connection conn = DriverManager.getConnection(userInfoJSON.optString("dbUrl"),userInfoJSON.optString("userName"),userInfoJSON.optString("password"));
    		System.out.println("云岭药房erp连接成功");
    		return conn;
    	}
    	System.out.println("云岭药房erp连接失败");
    	return null;
    }
    
    /**
     * 读取配置文件
     */
    public static JSONObject getProperties(){
    	 JSONObject userInfoJSON = new JSONObject();
	     Properties props = new Properties();
	     try {
	    	 //读取本类所在包下的erpInfo.properties文件
	    	 try (InputStream in= ErpConnection.class.getResourceAsStream("erpInfo.properties")) {
	    	 props.load(in);
	    	 }
	    	 Enumeration en = props.propertyNames(); 
	    	 	
	    	 while (en.hasMoreElements()) {
	    		 String key = (String) en.nextElement();
	    	    String property = props.getProperty(key);
	    	    userInfoJSON.put(key, property);
	    	 }
		    	       		    	
	    	 return userInfoJSON;
	     } catch (Exception e) {
	    	 e.printStackTrace();
	     }
	     return null;
    }

	
}
