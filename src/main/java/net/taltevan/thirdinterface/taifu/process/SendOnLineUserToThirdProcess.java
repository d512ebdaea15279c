/*
 * Copies the mobile numbers of members returned by searchNoOnlineMember into tb_customer_ec over a
 * separate database connection, with one insert per member. A static flag guarded by LOCK_KEY lets
 * one run proceed at a time, and overlapping calls return at once. When
 * JointConfig.exchangeUserOpenState() is true, the run stops before touching the database. Any
 * exception ends the pass and is logged and saved through CreateLog, after which the statement and
 * connection are closed.
 */
package net.taltevan.thirdinterface.taifu.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.thirdinterface.angjie.common.JointConfig;
import net.taltevan.thirdinterface.taifu.CreateLog;
import net.taltevan.thirdinterface.taifu.bean.ThirdConnection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class SendOnLineUserToThirdProcess {

    /**
     * Read and written only inside blocks synchronized on LOCK_KEY, so the check and the set in
     * run act as one step.
     */
    public static boolean isRunning = false;

    public static final String LOCK_KEY = "SendOnLineUserToThirdProcess";

    private static Log log = LogFactory.getLog(SendOnLineUserToThirdProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        if(JointConfig.exchangeUserOpenState()){
        	// The flag is cleared here too, because this return comes before the try whose finally
        	// would otherwise reset it.
        	synchronized (LOCK_KEY) {
        		isRunning = false;
        	}
        	return;
        }
        Connection conn = null;
		PreparedStatement stmt = null;
		String sql = "";
		String now = "";
        
        try {
        	SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
 			Date nowdate = new Date();
 			String nowdateStr = sf.format(nowdate);
 			now=nowdateStr;
 			conn=ThirdConnection.getConnection();
 			sql="INSERT into tb_customer_ec values(?)";
 			stmt = conn.prepareStatement(sql,ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
 			List<String> ids = new ArrayList<String>();
 			ids = IsoneModulesEngine.exchangeThirdUserService.searchNoOnlineMember();
 			if(ids.size()>0){
 				List<JSONObject> result = IsoneModulesEngine.userService.getListDataByIds(ids, false);
 				if(result.size()>0){
 					for (JSONObject jUser : result) {
 						// Members with a blank or missing mobilPhone are skipped, so fewer rows
 						// than results may be inserted.
 						if(StringUtils.isNotBlank(jUser.optString("mobilPhone"))){
 							stmt.setString(1, jUser.optString("mobilPhone"));
 	 						int row=stmt.executeUpdate();
 	 						System.out.println("示例非线下会员对接成功"+row);
 						}
 						
 					}
 				}
 			}else{
 				System.out.println("没有非线下会员");
 			}
 			
        	
        }catch (Exception ex) {
        	ex.printStackTrace();
        	log.error(ex);
        	 CreateLog.saveLog("sendUserToTF", ex.getMessage());
        } finally {
        	if(stmt != null && !stmt.isClosed()){
        		stmt.close();
        	}
        	if(conn != null && !conn.isClosed()){
              	conn.close();
            }
            
            // Reset in finally so that a failed run does not block every later run.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }

    }
}
