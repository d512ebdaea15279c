/*
 * Applies brand changes from the third-party database to the local brand store, resuming from a
 * saved position and blocking overlapping runs. run claims the static isRunning flag, stops unless
 * the brand exchange switch is on, then reads the rows of tb_trans_to_ec for the 品牌 process into
 * memory. For each row it resolves the brand name from tb_trademark, adds, updates or deletes the
 * brand through exchangeThirdBrandService, and records the row's c_id in tb_trans_status through
 * executeStatusUpdate. The finally block closes the JDBC resources and clears the flag.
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
 * 从第三方同步品牌信息
 */
public class ExchangeThirdBrandProcess {
    /**
     * Guards against two runs at once; read and set only inside synchronized(LOCK_KEY).
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ExchangeThirdBrandProcess";
    private static Log log = LogFactory.getLog(ExchangeThirdBrandProcess.class);

    public static void run(String[] args) throws Exception{
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }
        /**
         * 是否与第三方交互商品品牌，有没有查询库交互第三方数据
         */
        boolean isOpen = JointConfig.exchangeBrandOpenState();
        if(!isOpen){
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
        //erp品牌栏目
        JSONObject erpColumnJSON = new JSONObject();
        String erpColumnId = "";

        List<JSONObject> rsList = new ArrayList<JSONObject>();
        String now="";
        try {
            SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date nowdate = new Date();
            String nowdateStr = sf.format(nowdate);
            now=nowdateStr;
            conn = ThirdConnection.getConnection();
            stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            // tb_trans_status keeps one mark per process, which is the c_id of the last applied
            // change. With a mark only later changes are read; without one the whole 品牌 log is
            // read, in c_id order either way.
            ResultSet rsStatus = stmt.executeQuery("select c_id from tb_trans_status where c_proc='品牌'");
            boolean statsHas = rsStatus.next();
            if(statsHas){
                rs = stmt.executeQuery("select * from tb_trans_to_ec where c_id > (select c_id from tb_trans_status where c_proc='品牌') and c_proc = '品牌' order by c_id");
            }else{
                rs = stmt.executeQuery("select * from tb_trans_to_ec where c_proc = '品牌' order by c_id");
            }
            rsStatus.close();
            // All rows are copied into rsList before any brand is touched, and errorId ends at the
            // last c_id read.
            boolean hasNext = rs.next();
            if(!hasNext){
                System.out.println("没有第三方品牌............");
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
                String brandName = "";
                JSONObject rsJSON = rsList.get(z);
                String id = rsJSON.optString("id");
                String type = rsJSON.optString("type");
                String c_key1 = rsJSON.optString("c_key1");//品牌编号
                //查询品牌栏目ID（ERP品牌）
                erpColumnJSON = IsoneModulesEngine.exchangeThirdBrandService.checkChild("c_brand_00001", "erp品牌");
                if(erpColumnJSON != null){
                    erpColumnId = erpColumnJSON.optString("id");
                } else {
                    erpColumnId = IsoneModulesEngine.exchangeThirdBrandService.addErpColumn("c_brand_00001", "erp品牌", "workspace_product", "head_merchant");
                }
                PreparedStatement remarkStmt = conn.prepareStatement("select c_name from tb_trademark where c_tcode=?");
                remarkStmt.setString(1, c_key1);
                ResultSet rsRemark = remarkStmt.executeQuery();
                boolean hasRemark = rsRemark.next();
                // A code with no tb_trademark row is only logged and does not move the mark,
                // though a later applied change still moves it past this c_id. With several
                // matches the last c_name wins.
                if(!hasRemark){
                    CreateLog.saveLog("brandInfo", c_key1+"没有对应的品牌！");
                }else{
                    while(hasRemark){
                        brandName = rsRemark.getString("c_name");
                        hasRemark = rsRemark.next();
                    }
                    rsRemark.close();
                    String json = "{name:"+JSONObject.quote(brandName)+", homeUrl:'', desc:'第三方品牌', logoPreview:'', logo:'', fileId:'',columnSortId:"+erpColumnId+"}";
                    // 新增 adds and 修改 updates; any other type deletes the brand with this code.
                    if(type.equals("新增")){
                        IsoneModulesEngine.exchangeThirdBrandService.addBrandByThird("c_brand_00002", "head_merchant", json, c_key1);
                        // statsHas turns true after the first INSERT so later rows update that one
                        // status row. Example: with no mark and changes 5 and 7, row 5 inserts a
                        // mark of 5 and row 7 updates it to 7.
                        if(statsHas){
                            sql = "update tb_trans_status set c_id=?,c_dt=?,c_status='完成' where c_proc='品牌'";
                        }else{
                            sql = "INSERT into tb_trans_status values('品牌',?,?,'完成')";
                            statsHas = true;
                        }
                        // The mark moves after each applied change, so if an exception ends the
                        // loop the next run starts after the last change that was applied.
                        int result = executeStatusUpdate(conn, sql, id, nowdateStr);
                        System.out.println(brandName+"对接成功"+result+"</br>");
                    }else if(type.equals("修改")){
                        IsoneModulesEngine.exchangeThirdBrandService.updateBrand(c_key1, json);
                        if(statsHas){
                            sql = "update tb_trans_status set c_id=?,c_dt=?,c_status='完成' where c_proc='品牌'";
                        }else{
                            sql = "INSERT into tb_trans_status values('品牌',?,?,'完成')";
                            statsHas = true;
                        }
                        int result =  executeStatusUpdate(conn, sql, id, nowdateStr);
                        System.out.println(brandName+"更新成功"+result+"</br>");
                    }else{
                        IsoneModulesEngine.exchangeThirdBrandService.deleteBrand("c_brand_00002", "head_merchant", c_key1);
                        if(statsHas){
                            sql = "update tb_trans_status set c_id=?,c_dt=?,c_status='完成' where c_proc='品牌'";
                        }else{
                            sql = "INSERT into tb_trans_status values('品牌',?,?,'完成')";
                            statsHas = true;
                        }
                        int result =  executeStatusUpdate(conn, sql, id, nowdateStr);
                        System.out.println(brandName+"删除成功"+result+"</br>");
                    }
                }
                remarkStmt.close();
            }
            System.out.println();
        } catch(Exception ex){
            // errorId falls back to the run time; the exception message goes to the brandInfo log
            // and the run ends without rethrowing.
            if(StringUtils.isBlank(errorId)){
                errorId=now;
            }
            ex.printStackTrace();
            log.error(ex);
            CreateLog.saveLog("brandInfo", ex.getMessage());
        }  finally {
            // Resources are closed before the flag is cleared; rsStatus and the per-row statements
            // are closed earlier in the try.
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
     * Binds the change id to the first placeholder and the run time to the second, the order both
     * the UPDATE and INSERT forms expect, and returns the row count. The statement is closed even
     * when executeUpdate throws.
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
