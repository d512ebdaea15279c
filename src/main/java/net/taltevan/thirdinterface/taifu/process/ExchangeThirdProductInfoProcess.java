/*
 * Copies queued product changes from the third-party table tb_trans_to_ec (rows with c_proc '商品')
 * into the module engine's product service. It resumes after the last c_id recorded in
 * tb_trans_status. run first claims a static busy flag under a lock on LOCK_KEY, so overlapping
 * calls return at once, and it also returns early when JointConfig.exchangeProductOpenState() is
 * true. It buffers the queued rows as JSON objects and looks up each row's c_key1 in tb_gds.
 * Depending on c_type it adds, updates or deletes the product, then advances the checkpoint to
 * that row's c_id.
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

public class ExchangeThirdProductInfoProcess {
	/**
	 * Shared busy flag; it is only read or written inside blocks synchronized on LOCK_KEY, and it
	 * is cleared in finally so that a failed run does not block later ones.
	 */
	public  static boolean isRunning = false;
	/**
	 * A compile-time constant string is interned, so every use of this constant is the same
	 * object, which lets it serve as a class-wide monitor.
	 */
	public static final String LOCK_KEY = "ExchangeThirdProductInfoProcess";
	private static Log log = LogFactory.getLog(ExchangeThirdProductInfoProcess.class);
	public static void run(String[] args) throws Exception {
		// Check and set happen atomically, so of two concurrent callers only one proceeds and the
		// other returns without doing anything.
		synchronized (LOCK_KEY) {
			if (isRunning)
				return;
			isRunning = true;
		}
		// This return sits outside the try/finally, so the flag must be released here by hand.
		if(JointConfig.exchangeProductOpenState()){
			synchronized (LOCK_KEY) {
				isRunning  = false;
			}
			return;
		}
		Connection conn = null; // 连接
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "";
		String errorId = "";
		String now = "";
		List<JSONObject> rsList = new ArrayList<JSONObject>();
		try {
			// 执行查询
			SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date nowdate = new Date();
			String nowdateStr = sf.format(nowdate);
			now=nowdateStr;
			conn  = ThirdConnection.getConnection();
			// One statement is reused for the status lookup, the queue query and every checkpoint
			// write.
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			ResultSet rsStatus = stmt
					.executeQuery("select c_id from tb_trans_status where c_proc='商品'");
			// statsHas must be read before stmt runs another query, because a JDBC Statement
			// closes its open ResultSet when it executes again; statsHas also decides whether the
			// checkpoint is written by UPDATE or INSERT.
			boolean statsHas = rsStatus.next();
			if(statsHas){
				// Only rows strictly after the checkpoint are read, in c_id order, which is the
				// order they are applied in.
				rs = stmt
						.executeQuery("select * from tb_trans_to_ec where c_id > (select c_id from tb_trans_status where c_proc='商品') and c_proc = '商品' order by c_id");
			}else{
				rs = stmt
						.executeQuery("select * from tb_trans_to_ec where c_proc = '商品' order by c_id");
				
			}
			rsStatus.close();
			boolean has = rs.next();
			if (!has) {
				System.out.println("没有第三方商品............");
			}
			// All queue rows are copied into rsList first, because the loop below reuses stmt for
			// executeUpdate, which would close rs mid-iteration.
			while(has){
		        JSONObject object = new JSONObject();
		        object.put("id", rs.getString("c_id"));
		        errorId=rs.getString("c_id");
		        object.put("type", rs.getString("c_type"));
		        object.put("c_key1", rs.getString("c_key1"));
		        object.put("c_proc", rs.getString("c_proc"));
		        object.put("c_key2", rs.getString("c_key2"));
		        object.put("c_key3", rs.getString("c_key3"));
		        rsList.add(object);
				has = rs.next();
			}
			for(int z = 0;z<rsList.size();z++){
					String c_gcode="";
					String c_name="";
					String c_ccode="";
					String c_trademark="";
					String c_produce="";
					String c_basic_unit="";
					String c_model = "";
					double c_price=0.0;
					JSONObject rsJSON = rsList.get(z);
					String id = rsJSON.optString("id");
					String type = rsJSON.optString("type");
					String c_key1 = rsJSON.optString("c_key1");
					// If several tb_gds rows match c_key1, the loop below leaves the fields of the
					// last row returned.
					PreparedStatement remarkStmt = conn.prepareStatement("select * from tb_gds where c_gcode=?");
					remarkStmt.setString(1, c_key1);
					ResultSet rsRemark=remarkStmt.executeQuery();
					boolean remarkHas = rsRemark.next();
					// A row with no goods record is logged and skipped without moving the
					// checkpoint, but a later successful row still moves the checkpoint past it.
					if(!remarkHas){
						CreateLog.saveLog("productInfo", c_key1+"没有对应的商品！");
					}else{
						while (remarkHas) {
							c_gcode = rsRemark.getString("c_gcode");
							c_name =rsRemark.getString("c_name");
							c_ccode= rsRemark.getString("c_ccode");
							c_trademark= rsRemark.getString("c_trademark");
							c_produce= rsRemark.getString("c_produce");
							c_basic_unit= rsRemark.getString("c_basic_unit");
							c_price = rsRemark.getDouble("c_price");
							c_model = rsRemark.getString("c_model");
							remarkHas = rsRemark.next();
						}
						rsRemark.close();
						
					String columnId = IsoneModulesEngine.exchangeThirdProductInfoService.getColumnIdByThirdCode(c_ccode);
					String brandId =  IsoneModulesEngine.exchangeThirdBrandService.getRelationBrandId(c_trademark);
					// org.json's put drops a null value, so a null c_type gives "" from optString;
					// that row, like any type other than 新增 or 修改, takes the delete branch.
					if(type.equals("新增")){
						// Values are spliced in as they are; a price of 12.5 from getDouble
						// becomes '12.5' for both MemberPrice and entity_marketPrice, and new
						// products start with publishState '0' and sellable counts '0'.
						String productparam="{'huohao':'"+c_model+"','content':'', 'publishState':'0', 'validPublishDay':'-1', 'columnId':'"+columnId+"', 'title1':{'value':'"+c_name+"', 'style':{}},"
								+"\n'pos':'100', 'basePriceValue':{'isInheritPrice':false, 'OnceMustBuyCount':'1', 'SellableCount':'0',"
								+"\n'SecuritySellableCount':'0', 'MemberPrice':'"+c_price+"', 'entity_securitySellPrice':'1', 'entity_marketPrice':'"+c_price+"',"
								+"\n'moneyTypeId':'moneytype_RMB'}, 'otherPriceValue':[],'sellUnitName':'"+c_basic_unit+"', 'DynaAttrs':{'attr_10000':{'value':[]}}, 'brandColumnId':'"+brandId+"',"
								+"'attr_tf_10009':{'value':'"+c_produce+"'}}";
						

						IsoneModulesEngine.exchangeThirdProductInfoService.addThirdProduct("m_100", "u_0",productparam,c_gcode);
						
						// The first success without a checkpoint row inserts one and sets
						// statsHas, so later rows in this batch update that row instead of
						// inserting again.
						if(statsHas){
							sql="update tb_trans_status set c_id='"+id+"',c_dt='"+nowdateStr+"',c_status='完成' where c_proc='商品'";
						}else{
							sql="INSERT into tb_trans_status values('商品','"+id+"','"+nowdateStr+"','完成')";
							statsHas=true;
						}
						int result = stmt.executeUpdate(sql); 
						System.out.println(c_name+"对接成功"+result+"</br>");
					}else if(type.equals("修改")){
						String productparam="{'huohao':'"+c_model+"','columnId':'"+columnId+"', 'title1':{'value':'"+c_name+"', 'style':{}},'MemberPrice':'"+c_price+"','entity_marketPrice':'"+c_price+"','sellUnitName':'"+c_basic_unit+"', 'brandColumnId':'"+brandId+"',"
						+"'attr_tf_10009':{'value':'"+c_produce+"'}}";
						IsoneModulesEngine.exchangeThirdProductInfoService.updateThirdProduct(c_gcode, "u_0", "m_100", productparam);
						if(statsHas){
							sql="update tb_trans_status set c_id='"+id+"',c_dt='"+nowdateStr+"',c_status='完成' where c_proc='商品'";
						}else{
							sql="INSERT into tb_trans_status values('商品','"+id+"','"+nowdateStr+"','完成')";
							statsHas=true;
						}
						int result = stmt.executeUpdate(sql); 
						System.out.println(c_name+"更新成功"+result+"</br>");
					}else{
						IsoneModulesEngine.exchangeThirdProductInfoService.deleteThirdProduct(c_gcode, "u_0", columnId, "m_100");
						if(statsHas){
							sql="update tb_trans_status set c_id='"+id+"',c_dt='"+nowdateStr+"',c_status='完成' where c_proc='商品'";
						}else{
							sql="INSERT into tb_trans_status values('商品','"+id+"','"+nowdateStr+"','完成')";
							statsHas=true;
						}
						int result = stmt.executeUpdate(sql); 
						System.out.println(c_name+"删除成功"+result+"</br>");
					}
				}
					remarkStmt.close();
				
			}
			
		} catch (Exception ex) {
			// Any exception ends the whole batch; rows already done keep their checkpoint, so the
			// next run resumes after the last finished row.
			if(StringUtils.isBlank(errorId)){
				errorId = now;
			}
			ex.printStackTrace();
			log.error(ex);
			CreateLog.saveLog("productInfo", ex.getMessage());
		} finally {
			// Resources are closed in reverse order of opening, and the busy flag is released
			// last.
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
