/*
 * Applies queued stock changes (c_proc '库存异动') from tb_trans_to_ec by passing the changed quantity
 * to the engine's product service. Progress resumes after the c_id checkpoint in tb_trans_status.
 * The same busy-flag guard and the same inventoryOpenState early exit as the SKU process apply.
 * Each row's c_key1 and c_key2 select tb_gdsstore_chg rows by goods code and barcode. The goods
 * code is then resolved to an engine product id, and only 修改 rows are applied.
 */
package net.taltevan.thirdinterface.taifu.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

public class ExchangeThirdStockProcess {
	/**
	 * The busy flag is guarded by this class's own LOCK_KEY and cleared in finally.
	 */
	public  static boolean isRunning = false;
	public static final String LOCK_KEY = "ExchangeThirdStockProcess";
	private static Log log = LogFactory.getLog(ExchangeThirdStockProcess.class);
	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning)
				return;
			isRunning = true;
		}
		// When the check returns true, the flag is released here because this return precedes the
		// try/finally.
		if(JointConfig.inventoryOpenState()){
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
			return;
		}
		Connection conn = null; // 连接
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "";
		String now = "";
		List<JSONObject> rsList = new ArrayList<JSONObject>();
		try {
			// 执行查询
			SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date nowdate = new Date();
			String nowdateStr = sf.format(nowdate);
			now=nowdateStr;
			conn  = ThirdConnection.getConnection();
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			ResultSet rsStatus = stmt
					.executeQuery("select c_id from tb_trans_status where c_proc='库存异动'");
			// statsHas is read before stmt runs the queue query, which would close this ResultSet.
			boolean statsHas = rsStatus.next();
			if(statsHas){
				rs = stmt
						.executeQuery("select * from tb_trans_to_ec where c_id > (select c_id from tb_trans_status where c_proc='库存异动') and c_proc = '库存异动' order by c_id");
			}else{
				rs = stmt
						.executeQuery("select * from tb_trans_to_ec where c_proc = '库存异动' order by c_id");
				
			}
			rsStatus.close();
			boolean has = rs.next();
			if (!has) {
				System.out.println("没有第三方库存异动............");
			}
			// Queue rows are buffered so that stmt can be reused for checkpoint writes in the
			// loop.
			while(has){
		        JSONObject object = new JSONObject();
		        object.put("id", rs.getString("c_id"));
		        object.put("type", rs.getString("c_type"));
		        object.put("c_key1", rs.getString("c_key1"));
		        object.put("c_proc", rs.getString("c_proc"));
		        object.put("c_key2", rs.getString("c_key2"));
		        object.put("c_key3", rs.getString("c_key3"));
		        rsList.add(object);
				has = rs.next();
			}
			for(int z = 0;z<rsList.size();z++){
					String c_gcode ="";
					String c_barcode = ""; 
					int c_number=0;
					String c_gs_value="";
					JSONObject rsJSON = rsList.get(z);
					String id = rsJSON.optString("id");
					String type = rsJSON.optString("type");
					String c_key1 = rsJSON.optString("c_key1");
					String c_key2 = rsJSON.optString("c_key2");
					// If several change rows match, c_number comes from the last row returned;
					// rows giving 5 then 3 pass 3.
					PreparedStatement remarkStmt = conn.prepareStatement("select * from tb_gdsstore_chg where c_gcode=? and c_barcode=?");
					remarkStmt.setString(1, c_key1);
					remarkStmt.setString(2, c_key2);
					ResultSet rsRemark=remarkStmt.executeQuery();
					boolean remarkHas = rsRemark.next();
					if(!remarkHas){
						// This branch closes the statement itself because the other branch closes
						// it after reading, and nothing closes it after the if.
						remarkStmt.close();
						CreateLog.saveLog("stockInfo", c_key1+"没有对应的库存信息！");
					}else{
						while (remarkHas) {
							c_gcode = rsRemark.getString("c_gcode");
							c_barcode =rsRemark.getString("c_barcode");
							c_number= rsRemark.getInt("c_number");
							remarkHas = rsRemark.next();
						}
						rsRemark.close();
						remarkStmt.close();
					String productId = IsoneModulesEngine.exchangeThirdProductInfoService.getRelationProductId(c_gcode);
					if(StringUtils.isBlank(productId)){
						// Unlike a missing stock row, a missing product throws; the batch stops,
						// the catch logs the message to stockInfo, and the checkpoint stays before
						// this row, so the next run tries it again.
						throw new Exception("第三方商品编码为"+c_gcode+"没有对应的商品");
					}else{
					// Types other than 修改 neither call the service nor advance the checkpoint.
					if(type.equals("修改")){
						//库存信息修改
						IsoneModulesEngine.exchangeThirdProductInfoService.noversionUpdatePublishState(productId, c_number, "u_0");
						// The first success inserts the checkpoint row and flips statsHas, so
						// later rows update it.
						if(statsHas){
							sql="update tb_trans_status set c_id='"+id+"',c_dt='"+nowdateStr+"',c_status='完成' where c_proc='库存异动'";
						}else{
							sql="INSERT into tb_trans_status values('库存异动','"+id+"','"+nowdateStr+"','完成')";
							statsHas=true;
						}
						int result = stmt.executeUpdate(sql); 
						System.out.println(productId+"库存异动对接成功"+result+"</br>");
						
					}
					}
				}
			}
		
		} catch (Exception ex) {
			
			ex.printStackTrace();
			CreateLog.saveLog("stockInfo", ex.getMessage());
		} finally {
			// Cleanup runs on success, on a thrown exception and on an early loop exit alike, and
			// the busy flag is cleared last.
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
				isRunning  = false;
			}
		}
	}
}
