/*
 * Applies queued SKU changes (c_proc '商品属性') from tb_trans_to_ec to the engine's SKU service,
 * resuming after the c_id checkpoint kept in tb_trans_status. It follows the same busy-flag guard
 * and buffering as the product sync, and returns early when JointConfig.inventoryOpenState() is
 * true. Each row's c_key1 is matched against c_guid in tb_gds_stock_size, and the resulting
 * c_gcode is resolved to an engine product id. Only 新增 rows add a SKU keyed by barcode, with
 * attributes from getThirdAttrs. Other rows are logged to skuInfo and skipped.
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

public class ExchangeThirdSKUProcess {
	/**
	 * This flag has its own LOCK_KEY, so a SKU run never blocks or is blocked by the product or
	 * stock runs.
	 */
	public  static boolean isRunning = false;
	public static final String LOCK_KEY = "ExchangeThirdSKUProcess";
	private static Log log = LogFactory.getLog(ExchangeThirdSKUProcess.class);
	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning)
				return;
			isRunning = true;
		}
		// This is the same config check the stock process uses; when it returns true, the flag is
		// released here because the return is outside the try/finally.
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
					.executeQuery("select c_id from tb_trans_status where c_proc='商品属性'");
			// statsHas is read before stmt is reused, since executing another query closes this
			// ResultSet.
			boolean statsHas = rsStatus.next();
			if(statsHas){
				rs = stmt
						.executeQuery("select * from tb_trans_to_ec where c_id > (select c_id from tb_trans_status where c_proc='商品属性') and c_proc = '商品属性' order by c_id");
			}else{
				rs = stmt
						.executeQuery("select * from tb_trans_to_ec where c_proc = '商品属性' order by c_id");
				
			}
			rsStatus.close();
			boolean has = rs.next();
			if (!has) {
				System.out.println("没有第三方库存属性............");
			}
			// Rows are buffered so that stmt can later run checkpoint updates without closing rs.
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
					String c_gs_id ="";
					String c_gs_value="";
					JSONObject rsJSON = rsList.get(z);
					String id = rsJSON.optString("id");
					String type = rsJSON.optString("type");
					String c_key1 = rsJSON.optString("c_key1");
					String c_key2 = rsJSON.optString("c_key2");
					// If several size rows share the c_guid, the last row returned supplies the
					// barcode and attribute values.
					PreparedStatement remarkStmt = conn.prepareStatement("select * from tb_gds_stock_size where c_guid=?");
					remarkStmt.setString(1, c_key1);
					ResultSet rsRemark=remarkStmt.executeQuery();
					boolean remarkHas = rsRemark.next();
					if(!remarkHas){
						CreateLog.saveLog("skuInfo", c_key1+"没有对应的库存属性！");
					}else{
						while (remarkHas) {
							c_gcode = rsRemark.getString("c_gcode");
							c_barcode =rsRemark.getString("c_barcode");
							c_gs_id= rsRemark.getString("c_gs_id");
							c_gs_value= rsRemark.getString("c_gs_value");
							remarkHas = rsRemark.next();
						}
						rsRemark.close();
						String productId = IsoneModulesEngine.exchangeThirdProductInfoService.getRelationProductId(c_gcode);
						// With no linked product, the row is logged and skipped, and the
						// checkpoint stays where it was.
						if(StringUtils.isBlank(productId)){
							CreateLog.saveLog("skuInfo", c_key1+"的条形码"+c_barcode+"没有对应的商品ID！");
						}else if(type.equals("新增")){
							// The attribute text is spliced between the braces of 'attrs' without
							// change, and each new SKU starts with SellableCount '0'.
							String attrs = IsoneModulesEngine.exchangeThirdSKUService.getThirdAttrs(c_gs_id, c_gs_value);
							//库存属性新增
							String param="{'skuAttrs':[{'SellableCount':'0', 'isShow':'1', 'inheritDefault':'1', 'sku':{'skuId':'"+c_barcode+"', 'attrs':{"+attrs+"}}}]}";
							IsoneModulesEngine.exchangeThirdSKUService.addThirdSku(param, productId, c_barcode);
							// The first success inserts the checkpoint row and flips statsHas, so
							// later rows update it.
							if(statsHas){
								sql="update tb_trans_status set c_id='"+id+"',c_dt='"+nowdateStr+"',c_status='完成' where c_proc='商品属性'";
							}else{
								sql="INSERT into tb_trans_status values('商品属性','"+id+"','"+nowdateStr+"','完成')";
								statsHas=true;
							}
							int result = stmt.executeUpdate(sql); 
							System.out.println(productId+"对接成功"+result+"</br>");
						}else{
							CreateLog.saveLog("skuInfo", c_key1+"的条形码"+c_barcode+"类型不是新增！");
						}
					}
					remarkStmt.close();
				}
			System.out.println();
						
		} catch (Exception ex) {
			// Any exception ends the batch but is only printed, with no CreateLog entry; the
			// checkpoint keeps the last completed row.
			ex.printStackTrace();
		} finally {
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
