/*
 * Reads database and service settings from a userInfo.properties resource and hands them out
 * through static getters. getProperties loads the whole file into a JSONObject, and every getter
 * calls it again, so each call rereads the resource. getConnection uses driverUrl, dbUrl, userName
 * and password to open a JDBC connection. The other getters each return one value, with a fixed
 * fallback when the file cannot be read or lacks the key.
 */
package net.taltevan.thirdinterface.taifu.bean;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Properties;

import net.taltevan.isone.modules.storedcard.service.utils.StoredCardSysArgConfig;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ThirdConnection {


  /**
   * Returns a new JDBC connection that the caller must close, or null when the properties could
   * not be loaded.
   */
  public static Connection getConnection() throws Exception
  {
     JSONObject userInfoJSON = getProperties();
    if(userInfoJSON !=null)
    {
      // A missing driver class is only printed. DriverManager is still asked for a connection
      // below, and it throws if no registered driver accepts dbUrl.
      try
      {
        //加载驱动
          Class.forName(userInfoJSON.optString("driverUrl"));
      }
      catch( ClassNotFoundException ex)
      {
          System.out.println("Not find  the  Driver!");
      }

      Connection conn = null;

      //创建连接
      conn = DriverManager.getConnection(userInfoJSON.optString("dbUrl"),userInfoJSON.optString("userName"),  userInfoJSON.optString("password"));
      System.out.println("连接成功");
      return  conn;
    }
    else {
      System.out.println("连接失败");
      return  null;
    }

  }
  /**
   * Copies every property into a JSONObject as string values. The resource name has no leading
   * slash, so it is resolved in this class's package. If the resource is missing, the load throws,
   * and the caught exception makes the method return null.
   */
  public  static JSONObject getProperties(){


    JSONObject userInfoJSON = new JSONObject();
    Properties props = new Properties();
    try {
      try (InputStream in = ThirdConnection.class.getResourceAsStream("userInfo.properties")) {
        props.load(in);
      }
      Enumeration en = props.propertyNames();
      while(en.hasMoreElements()) {
        String key = (String) en.nextElement();
        String userInfo = props.getProperty(key);
        userInfoJSON.put(key,userInfo);
      }
      return  userInfoJSON;
    } catch (Exception e) {
      e.printStackTrace();
      return   null;
    }
  }

    public static String getWebServiceUrl()  {
        try
        {
            JSONObject userInfoJSON = getProperties();
            if (userInfoJSON == null) {
                return "";
            } else
            {
                return userInfoJSON.optString("webServiceUrl");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return "";
    }

  /**
   * Prefers the stored-card SOAP address from the system arguments. Only when that is blank does
   * it fall back to storeCardWSUrl from the properties. It returns "" when neither is available or
   * an exception occurs.
   */
  public static String getStoredCardWebServiceUrl()  {
    try
    {
        String strWsUrl = StoredCardSysArgConfig.getWebServiceSoapAddress();
        if (StringUtils.isNotBlank(strWsUrl))
        {
            return strWsUrl;
        }
        JSONObject userInfoJSON = getProperties();
        if (userInfoJSON == null) {
            return "";
        } else
        {
            return userInfoJSON.optString("storeCardWSUrl");
        }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return "";
  }


  /**
   * Returns the fallback "10" when the file cannot be read, when sStoreId is absent, and when an
   * exception is thrown.
   */
  public static String getStoreId()  {
    try
    {
        JSONObject userInfoJSON = getProperties();
        if (userInfoJSON == null) {
            return "10";
        } else
        {
            return userInfoJSON.optString("sStoreId","10");
        }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return "10";
  }

  /**
   * Reads the key sUserNo and falls back to "6666" on every failure path.
   */
  public static String getStoredNo()  {
    try
    {
        JSONObject userInfoJSON = getProperties();
        if (userInfoJSON == null) {
            return "6666";
        } else
        {
            return userInfoJSON.optString("sUserNo","6666");
        }
     }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return "6666";
  }


  /**
   * Reads sUserName, with a fixed default name used when the file or the key is missing.
   */
  public static String getUserName()  {
    try
    {
        JSONObject userInfoJSON = getProperties();
        if (userInfoJSON == null) {
            return "示例商城";
        } else
        {
            return userInfoJSON.optString("sUserName","示例商城");
        }
     }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return "示例商城";
  }

}
