/*
 * Marks third-party customers as downstream members in the local user store, resuming from a saved
 * position and blocking overlapping runs. run claims the static isRunning flag, proceeds only when
 * the user exchange switch reports false, and reads the rows of tb_trans_to_ec for the 会员 process
 * after the last mark in tb_trans_status. For each row it loads the customer from tb_customer by
 * c_key1, calls updateUserIsDownMember with the account, phone, credit amount and an attribute
 * JSON, and moves the mark through executeStatusUpdate. The finally block closes the JDBC
 * resources and clears the flag.
 */
package net.taltevan.thirdinterface.taifu.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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

/**
 * 同步用户（是否下游会员）
 */
public class ExchangeThirdDownUserProcess {
    /**
     * Guards against two runs at once; read and set only inside synchronized(LOCK_KEY).
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ExchangeThirdDownUserProcess";
    private static Log log = LogFactory.getLog(ExchangeThirdDownUserProcess.class);

    public static void run(String[] args) throws Exception{
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }
        /**
         * 是否与第三方交互用户信息，有没有查询库交互第三方数据
         */
        boolean isOpen = JointConfig.exchangeUserOpenState();
        // A true switch releases the flag and ends the run; only false goes on to the sync.
        if(isOpen){
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
            return;
        }
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "";
        //错误ID
        String errorId = "";
        String now="";
        List<JSONObject> rsList = new ArrayList<JSONObject>();

        try {
            SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date nowdate = new Date();
            String nowdateStr = sf.format(nowdate);
            now=nowdateStr;
            conn = ThirdConnection.getConnection();
            stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            // The mark is the c_id of the last applied 会员 change; without it every 会员 change is
            // read from the start, in c_id order.
            ResultSet rsStatus = stmt.executeQuery("select c_id from tb_trans_status where c_proc='会员'");
            boolean statsHas = rsStatus.next();
            if(statsHas){
                rs = stmt.executeQuery("select * from tb_trans_to_ec where c_id > (select c_id from tb_trans_status where c_proc='会员') and c_proc = '会员' order by c_id");
            }else{
                rs = stmt.executeQuery("select * from tb_trans_to_ec where c_proc = '会员' order by c_id");
            }
            rsStatus.close();
            boolean hasNext = rs.next();
            if(!hasNext){
                System.out.println("没有第三方会员............");
            }
            while(hasNext){
                JSONObject object = new JSONObject();
                object.put("id", rs.getString("c_id"));
                errorId = rs.getString("c_id");
                object.put("type", rs.getString("c_type"));
                object.put("c_key1", rs.getString("c_key1"));
                object.put("c_proc", rs.getString("c_proc"));
                object.put("c_key2", rs.getString("c_key2"));
                object.put("c_key3", rs.getString("c_key3"));
                rsList.add(object);
                hasNext = rs.next();
            }

            for(int z = 0; z<rsList.size(); z++){
                String c_no = "";//第三方账号
                String c_tele2 = "";
                String c_canuse_score = "";//额度
                JSONObject rsJSON = rsList.get(z);
                String id = rsJSON.optString("id");
                rsJSON.optString("type");
                String c_key1 = rsJSON.optString("c_key1");//erp个人编号
                PreparedStatement remarkStmt = conn.prepareStatement("select * from tb_customer where c_no=?");
                remarkStmt.setString(1, c_key1);
                ResultSet rsRemark = remarkStmt.executeQuery();
                boolean hasRemark = rsRemark.next();
                // A number with no tb_customer row is only logged and leaves the mark as is; with
                // several rows the last row's values are used.
                if(!hasRemark){
                    CreateLog.saveLog("userInfo", c_key1+"没有对应的用户信息！");
                }else{
                    while(hasRemark){
                        c_no = rsRemark.getString("c_no");
                        c_tele2 = rsRemark.getString("c_tele2");
                        c_canuse_score = rsRemark.getString("c_canuse_score");//额度
                        hasRemark = rsRemark.next();
                    }
                    rsRemark.close();

                    //attr_tf_1154：是否下游会员
                    String atrs = "{'attr_tf_1155':{'value':'"+c_canuse_score+"'}, 'attr_tf_1154':{'valueId':'sv_tf_1164'}}";
                    IsoneModulesEngine.exchangeThirdUserService.updateUserIsDownMember(c_no, c_tele2, c_canuse_score, atrs);
                    // After the first INSERT statsHas turns true, so later rows in this run update
                    // the same status row; with no mark and changes 3 and 8, the mark is inserted
                    // as 3 and then updated to 8.
                    if(statsHas){
                        sql = "update tb_trans_status set c_id=?,c_dt=?,c_status='完成' where c_proc='会员'";
                    }else{
                        sql = "INSERT into tb_trans_status values('会员',?,?,'完成')";
                        statsHas = true;
                    }
                    int result = executeStatusUpdate(conn, sql, id, nowdateStr);
                    System.out.println(c_no+"对接成功"+result+"</br>");
                }
                remarkStmt.close();
            }
            System.out.println();
        } catch(Exception ex){
            // errorId falls back to the run time; the message goes to the userInfo log and the run
            // ends without rethrowing, leaving the mark at the last applied change.
            if(StringUtils.isBlank(errorId)){
                errorId=now;
            }
            ex.printStackTrace();
            log.error(ex);
            CreateLog.saveLog("userInfo", ex.getMessage());
        }  finally {
            if (rs != null && !rs.isClosed()) {
                rs.close();
            }
            if (stmt != null && !stmt.isClosed()) {
                stmt.close();
            }
            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }// end finally
    }

    /**
     * Sets the change id as the first parameter and the run time as the second, as both the UPDATE
     * and INSERT forms expect; the statement closes even if the update throws.
     */
    private static int executeStatusUpdate(Connection conn, String sql, String id, String dt) throws SQLException {
        PreparedStatement statusStmt = conn.prepareStatement(sql);
        try {
            statusStmt.setString(1, id);
            statusStmt.setString(2, dt);
            return statusStmt.executeUpdate();
        } finally {
            statusStmt.close();
        }
    }
}
