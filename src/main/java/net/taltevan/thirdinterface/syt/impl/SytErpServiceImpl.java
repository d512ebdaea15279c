/*
 * Reads and writes the ERP database reached through ErpConnection with plain JDBC. It inserts an
 * order as one bill row plus its detail and payment rows, lists bills by status filters, updates
 * an order's state columns and logs status changes. It also reads member-card and
 * distribution-center product snapshots as JSON objects. Each method opens its own connection and
 * passes it, with the statement and any result set, to DBUtil.close in finally, so no connection
 * is shared between calls. Exceptions are caught inside each method, which then returns false, an
 * empty or partial list, or nothing.
 */
package net.taltevan.thirdinterface.syt.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.thirdinterface.syt.ISytErpService;
import net.taltevan.thirdinterface.syt.bean.OrderBillBean;
import net.taltevan.thirdinterface.syt.bean.OrderDetailBean;
import net.taltevan.thirdinterface.syt.bean.OrderPayBean;
import net.taltevan.thirdinterface.syt.bean.OrderStatusBean;
import net.taltevan.thirdinterface.syt.conn.ErpConnection;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * @desc erp数据库
 *
 */
public class SytErpServiceImpl implements ISytErpService{

	/**
	 * Set through setErpOrderQueService and handed out by getErpOrderQueService; none of the
	 * database methods below read it.
	 */
	IQueueService erpOrderQueService;
	
	
	@Override
	public IQueueService getErpOrderQueService() {
		return erpOrderQueService;
	}

	public void setErpOrderQueService(IQueueService erpOrderQueService) {
		this.erpOrderQueService = erpOrderQueService;
	}

	//同步订单信息
	@Override
	public boolean addOrderInfo(OrderBillBean orderBillBean) {
		// Stays false unless the commit below succeeds, so a caller can tell whether all rows of
		// the order were stored.
		boolean isok=false;
		StringBuffer sql1=new StringBuffer();
		sql1.append("");
		sql1.append("insert into orderBill ( ");
		// These 41 columns pair by position with the 41 placeholders and with the setter sequence
		// below. Adding a column means changing all three in the same place in the order.
		sql1.append("oId,cMemberId,cOrderDateTime,cPayType,cType,cAuditDatetime,cProcessStatus,payState,orderTotal,orderHasPayPrice,orderToBePayPrice,isDeliveryPoint,cDeliverAddress,cName,cTelephone,cArriveTime, cDeliverTime,cOthers,cNote,cOrderType,cDeliveryMode,cDeliveryArea,cPostalCode,totalDeliveryPrice,cBillNo,cDelMerchantName,cOwnDelivername,cOrderprocessing,cloginId,cCardId,cBuyerMessage,cFplx,cInvoiceTitle,cInvoiceContent,cInvoiceDescription,is_zx,duifname,duifbsh,receiver_state,receiver_city,receiver_district");
        sql1.append(" ) values ( ");
        sql1.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
        sql1.append(" ) ");
        
        
        
        StringBuffer sql2=new StringBuffer();
		sql2.append("");
		sql2.append("insert into orderDetail ( ");
		sql2.append("oId,acId,whId,skuId,cGcode,cName,isPresent,cType,cPrice,cPriceDisc,cNumber,cSpid");
        sql2.append(" ) values ( ");
        sql2.append("?,?,?,?,?,?,?,?,?,?,?,?");
        sql2.append(" ) ");
        
        
        
        StringBuffer sql3=new StringBuffer();
		sql3.append("");
		sql3.append("insert into orderPay ( ");
		sql3.append("oId,cAmount,cStatus,cType,cBank,cAccount,cName,cPayAmount,cNote,cPayDate");
        sql3.append(" ) values ( ");
        sql3.append("?,?,?,?,?,?,?,?,?,?");
        sql3.append(" ) ");
        
        Connection connection=null;
		PreparedStatement pstmt=null;
		
        try {
        	connection=ErpConnection.getConnection();
        	// Turning autocommit off makes the bill, detail and payment inserts one transaction,
        	// committed together or rolled back together in the catch. If getConnection returned
        	// null, this call throws and nothing is written.
        	connection.setAutoCommit(false);
        	pstmt=connection.prepareStatement(sql1.toString());
            // A running placeholder index, so each setter's position depends only on its place in
            // the sequence; the 41st setter binds receiver_district.
            int count=1;
            pstmt.setString(count++, orderBillBean.getoId());
            pstmt.setString(count++, orderBillBean.getcMemberId());
            pstmt.setTimestamp(count++, orderBillBean.getcOrderDateTime());
            pstmt.setString(count++, orderBillBean.getcPayType());
            pstmt.setString(count++, orderBillBean.getcType());
            pstmt.setTimestamp(count++, orderBillBean.getcAuditDatetime());
            pstmt.setString(count++, orderBillBean.getcProcessStatus());
            pstmt.setString(count++, orderBillBean.getPayState());
            pstmt.setDouble(count++, orderBillBean.getOrderTotal());
            pstmt.setDouble(count++, orderBillBean.getOrderHasPayPrice());
            pstmt.setDouble(count++, orderBillBean.getOrderToBePayPrice());
            // getDeliveryPoint is stored as an int in the isDeliveryPoint column, and
            // getByResultSet reads it back with getInt.
            pstmt.setInt(count++, orderBillBean.getDeliveryPoint());
            pstmt.setString(count++, orderBillBean.getcDeliverAddress());
            pstmt.setString(count++, orderBillBean.getcName());
            pstmt.setString(count++, orderBillBean.getcTelephone());
            pstmt.setString(count++, orderBillBean.getcArriveTime());
            pstmt.setString(count++, orderBillBean.getcDeliverTime());
            pstmt.setString(count++, orderBillBean.getcOthers());
            pstmt.setString(count++, orderBillBean.getcNote());
            pstmt.setString(count++, orderBillBean.getcOrderType());
            pstmt.setString(count++, orderBillBean.getcDeliveryMode());
            pstmt.setString(count++, orderBillBean.getcDeliveryArea());
            pstmt.setString(count++, orderBillBean.getcPostalCode());
            pstmt.setDouble(count++, orderBillBean.getTotalDeliveryPrice());
            pstmt.setString(count++, orderBillBean.getcBillNo());
            pstmt.setString(count++, orderBillBean.getcDelMerchantName());
            pstmt.setString(count++, orderBillBean.getcOwnDelivername());
            pstmt.setString(count++, orderBillBean.getcOrderprocessing());
            pstmt.setString(count++, orderBillBean.getCloginId());
            pstmt.setString(count++, orderBillBean.getcCardId());
            pstmt.setString(count++, orderBillBean.getcBuyerMessage());
            pstmt.setString(count++, orderBillBean.getcFplx());
            pstmt.setString(count++, orderBillBean.getcInvoiceTitle());
            pstmt.setString(count++, orderBillBean.getcInvoiceContent());
            pstmt.setString(count++, orderBillBean.getcInvoiceDescription());
            pstmt.setString(count++, orderBillBean.getIs_zx());
            pstmt.setString(count++, orderBillBean.getDuifname());
            pstmt.setString(count++, orderBillBean.getDuifbsh());
            pstmt.setString(count++, orderBillBean.getReceiver_state());
            pstmt.setString(count++, orderBillBean.getReceiver_city());
            pstmt.setString(count++, orderBillBean.getReceiver_district());
            pstmt.execute();
            
            // A null detail list throws here and rolls back the bill insert; null elements are
            // skipped. The statement is closed before it is replaced because finally closes only
            // the last one assigned. The first close releases the bill statement.
            for(int i = 0;i<orderBillBean.getListOrderDetail().size();i++){
            	OrderDetailBean orderDetailBean =orderBillBean.getListOrderDetail().get(i);
            	if(orderDetailBean!=null){
            		count=1;
            		pstmt.close();
            		pstmt=connection.prepareStatement(sql2.toString());
            		pstmt.setString(count++, orderDetailBean.getoId());
            		pstmt.setString(count++, orderDetailBean.getAcId());
            		pstmt.setString(count++, orderDetailBean.getWhId());
            		pstmt.setString(count++, orderDetailBean.getSkuId());
            		pstmt.setString(count++, orderDetailBean.getcGcode());
            		pstmt.setString(count++, orderDetailBean.getcName());
            		pstmt.setInt(count++, orderDetailBean.getPresent());
            		pstmt.setString(count++, orderDetailBean.getcType());
            		pstmt.setDouble(count++, orderDetailBean.getcPrice());
            		pstmt.setDouble(count++, orderDetailBean.getcPriceDisc());
            		pstmt.setDouble(count++, orderDetailBean.getcNumber());
            		pstmt.setString(count++, orderDetailBean.getcSpid());
            		pstmt.execute();
            	}
            }
            
            // Payment rows follow the same pattern as detail rows; each non-null entry gets a
            // freshly prepared sql3 statement.
            for(int i = 0;i<orderBillBean.getListOrderPay().size();i++){
            	OrderPayBean orderPayBean=orderBillBean.getListOrderPay().get(i);
            	if(orderPayBean!=null){
            		count=1;
            		pstmt.close();
            		pstmt=connection.prepareStatement(sql3.toString());
            		pstmt.setString(count++, orderPayBean.getoId());
            		pstmt.setDouble(count++, orderPayBean.getcAmount());
            		pstmt.setString(count++, orderPayBean.getcStatus());
            		pstmt.setString(count++, orderPayBean.getcType());
            		pstmt.setString(count++, orderPayBean.getcBank());
            		pstmt.setString(count++, orderPayBean.getcAccount());
            		pstmt.setString(count++, orderPayBean.getcName());
            		pstmt.setDouble(count++, orderPayBean.getcPayAmount());
            		pstmt.setString(count++, orderPayBean.getcNote());
            		pstmt.setTimestamp(count++, orderPayBean.getcPayDate());
            		pstmt.execute();
            	}
            }
            // Reached only after every insert succeeded; isok becomes true after the commit, so a
            // failing commit still returns false.
            connection.commit();
            isok=true;
        } catch (Exception e) {
            // connection is null only when getConnection itself failed, in which case nothing
            // needs rolling back. The caught exception is not printed here; the caller sees only
            // false.
            if (connection != null) {
                try {
                    connection.rollback();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
            return isok;
        }finally{
            // The result-set argument is null because this method runs no query.
            DBUtil.close(connection, pstmt, null);
         }
		return isok;
	}
	
	
	//得到所有订单信息
	@Override
	public List<OrderBillBean> getByListErpOrderInfo(String cProcessStatus,String payState,String is_zx) {
		// Rows matching the filters, or an empty list when the query cannot run.
		List<OrderBillBean>  listOrderBill=new Vector<OrderBillBean>();
		
		StringBuffer sql=new StringBuffer();
		// Selects 36 bill columns; duifname, duifbsh and the receiver columns are not read back,
		// so those bean fields stay unset in the returned list.
		sql.append("select oId,cMemberId,cOrderDateTime,cPayType,cType,cAuditDatetime,cProcessStatus,payState,orderTotal,orderHasPayPrice,orderToBePayPrice,isDeliveryPoint,cDeliverAddress,cName,cTelephone,cArriveTime, cDeliverTime,cOthers,cNote,cOrderType,cDeliveryMode,cDeliveryArea,cPostalCode,totalDeliveryPrice,cBillNo,cDelMerchantName,cOwnDelivername,cOrderprocessing,cloginId,cCardId,cBuyerMessage,cFplx,cInvoiceTitle,cInvoiceContent,cInvoiceDescription,is_zx from orderBill where cProcessStatus=? ");
		// A blank payState or is_zx drops that condition; a null cProcessStatus is always bound.
		if(StringUtils.isNotBlank(payState)){
			sql.append("  and payState=?");
		}
		if(StringUtils.isNotBlank(is_zx)){
			sql.append(" and is_zx=?");
		}
		
		Connection connection=null;
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		
		 OrderBillBean bean=null;
		
		try {
			connection=ErpConnection.getConnection();
			pstmt=connection.prepareStatement(sql.toString());
			// Binding must follow the same conditions and order as the SQL. For example, with
			// payState blank and is_zx "1", the SQL ends "cProcessStatus=? and is_zx=?" and index
			// 1 takes the status, index 2 takes "1".
			int index=1;
			pstmt.setString(index++, cProcessStatus);
			if(StringUtils.isNotBlank(payState)){
				pstmt.setString(index++, payState);
			}
			if(StringUtils.isNotBlank(is_zx)){
				pstmt.setString(index++, is_zx);
			}
			rs=pstmt.executeQuery();
			while (rs.next()) {
				// getByResultSet returns a new bean or throws, so every row read successfully is
				// added.
				bean=(OrderBillBean)getByResultSet(rs);
				if(bean!=null){
					listOrderBill.add(bean);
				}
			}
		} catch (Exception e) {
			// Rows collected before the failure are still returned.
			e.printStackTrace();
			return listOrderBill;
		}finally{
			DBUtil.close(connection, pstmt, rs);
		}
		return listOrderBill;
	}
	
	/**
	 * Maps the current row by column name, so every name read here must appear in the select list
	 * of getByListErpOrderInfo. SQL NULL in a numeric column becomes 0 through getDouble or
	 * getInt.
	 */
	public Object getByResultSet(ResultSet rs) throws Exception {
		OrderBillBean  bean=new OrderBillBean();
		bean.setoId(rs.getString("oId"));
		bean.setcMemberId(rs.getString("cMemberId"));
		bean.setcOrderDateTime(rs.getTimestamp("cOrderDateTime"));
		bean.setcPayType(rs.getString("cPayType"));
		bean.setcType(rs.getString("cType"));
		bean.setcAuditDatetime(rs.getTimestamp("cAuditDatetime"));
		bean.setcProcessStatus(rs.getString("cProcessStatus"));
		bean.setPayState(rs.getString("payState"));
		bean.setOrderTotal(rs.getDouble("orderTotal"));
		bean.setOrderHasPayPrice(rs.getDouble("orderHasPayPrice"));
		bean.setOrderToBePayPrice(rs.getDouble("orderToBePayPrice"));
		bean.setDeliveryPoint(rs.getInt("isDeliveryPoint"));
		bean.setcDeliverAddress(rs.getString("cDeliverAddress"));
		bean.setcName(rs.getString("cName"));
		bean.setcTelephone(rs.getString("cTelephone"));
		bean.setcArriveTime(rs.getString("cArriveTime"));
		bean.setcDeliverTime(rs.getString("cDeliverTime"));
		bean.setcOthers(rs.getString("cOthers"));
		bean.setcNote(rs.getString("cNote"));
		bean.setcOrderType(rs.getString("cOrderType"));
		bean.setcDeliveryMode(rs.getString("cDeliveryMode"));
		bean.setcDeliveryArea(rs.getString("cDeliveryArea"));
		bean.setcPostalCode(rs.getString("cPostalCode"));
		bean.setTotalDeliveryPrice(rs.getDouble("totalDeliveryPrice"));
		bean.setcBillNo(rs.getString("cBillNo"));
		bean.setcDelMerchantName(rs.getString("cDelMerchantName"));
		bean.setcOwnDelivername(rs.getString("cOwnDelivername"));
		bean.setcOrderprocessing(rs.getString("cOrderprocessing"));
		bean.setCloginId(rs.getString("cloginId"));
		bean.setcCardId(rs.getString("cCardId"));
		bean.setcBuyerMessage(rs.getString("cBuyerMessage"));
		bean.setcFplx(rs.getString("cFplx"));
		bean.setcInvoiceTitle(rs.getString("cInvoiceTitle"));
		bean.setcInvoiceContent(rs.getString("cInvoiceContent"));
		bean.setcInvoiceDescription(rs.getString("cInvoiceDescription"));
		bean.setIs_zx(rs.getString("is_zx"));
		return bean;
	}

	//修改订单
	@Override
	public boolean updateErpOrder(OrderBillBean orderBillBean) {
		boolean  isOk=false;
		// Overwrites only the three state columns of the bill whose oId matches; other columns are
		// untouched.
		String sql="update orderBill set cProcessStatus=?,payState=?,is_zx=?  where oId = ? ";
		Connection connection=null;
		PreparedStatement pstmt=null;
		try {
			connection=ErpConnection.getConnection();
			pstmt=connection.prepareStatement(sql);
			pstmt.setString(1, orderBillBean.getcProcessStatus());
			pstmt.setString(2, orderBillBean.getPayState());
			pstmt.setString(3,orderBillBean.getIs_zx());
			pstmt.setString(4, orderBillBean.getoId());
			// The update count is not checked, so isOk becomes true even when no bill has that
			// oId. The connection is in its default autocommit mode, so the change is saved at
			// once.
			pstmt.execute();
			isOk=true;
		} catch (Exception e) {
			e.printStackTrace();
			return isOk;
		}finally{
			DBUtil.close(connection, pstmt, null);
		}
		return isOk;
	}

	//添加订单状态
	@Override
	public void addOrderStatus(OrderStatusBean orderStatusBean) {
		// Writes one history row holding a bill's previous and new payState and cProcessStatus
		// together with the time rq.
		StringBuffer  sql=new StringBuffer();
		sql.append("");
		sql.append("insert into orderStatus ( ");
		sql.append("oId,rq,old_payState,old_cProcessStatus,new_payState,new_cProcessStatus");
        sql.append(" ) values ( ");
        sql.append("?,?,?,?,?,?");
        sql.append(" ) ");
        
        PreparedStatement pstmt=null;
		Connection connection=null;
		try {
			connection=ErpConnection.getConnection();
			pstmt=connection.prepareStatement(sql.toString());
			int count=1;
			pstmt.setString(count++, orderStatusBean.getoId());
			pstmt.setTimestamp(count++, orderStatusBean.getRq());
			pstmt.setString(count++, orderStatusBean.getOld_payState());
			pstmt.setString(count++, orderStatusBean.getOld_cProcessStatus());
			pstmt.setString(count++, orderStatusBean.getNew_payState());
			pstmt.setString(count++, orderStatusBean.getNew_cProcessStatus());
			// A failure is only printed; the void return gives the caller no sign of it.
			pstmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}finally{
			DBUtil.close(connection, pstmt, null);
		}
	}

	//得到所有会员卡信息
	@Override
	public List<JSONObject> getByListErpMemberCardInfo() {
		List<JSONObject> listMemberCard=new Vector<JSONObject>();
		StringBuffer  sql=new StringBuffer();
		// Joins cards to customers on gukeid and keeps rows that pass the fixed flag filters, have
		// a non-empty idcard and are not of the excluded card type.
		sql.append("select a.cardid,a.kkhcode,b.idcard,a.jifen from ret_cuxiaoka a,ret_gukezl b where a.gukeid=b.gukeid and a.beactive='是' and a.isdj='否' and b.idcard<>'' and kaleixid<>'RCC00000004'");
		
		Connection connection=null;
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		
		try {
			connection=ErpConnection.getConnection();
			pstmt=connection.prepareStatement(sql.toString());
			rs=pstmt.executeQuery();
			JSONObject bean;
			while (rs.next()) {
				bean=new JSONObject();
				// Rows with a blank cardid, kkhcode or idcard are dropped. jifen is kept as a
				// string and may be null.
				if(StringUtils.isNotBlank(rs.getString("cardid"))&&StringUtils.isNotBlank(rs.getString("kkhcode"))&&StringUtils.isNotBlank(rs.getString("idcard"))){
					bean.put("cardid", rs.getString("cardid"));
					bean.put("kkhcode", rs.getString("kkhcode"));
					bean.put("idcard", rs.getString("idcard"));
					bean.put("jifen", rs.getString("jifen"));
					
					listMemberCard.add(bean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return listMemberCard;
		}finally{
			DBUtil.close(connection, pstmt, rs);
		}
		return listMemberCard;
	}

	//添加会员卡信息
	@Override
	public void addMemberCard(JSONObject wkt2syt) {
		// Copies one member-card JSON record into wkt2syt_hy. rq is bound as a string, so its text
		// must suit the column.
		StringBuffer sql=new StringBuffer();
		sql.append("");
		sql.append("insert into wkt2syt_hy ( ");
		sql.append("rq,cardid,kkhcode,idcard,jifen,is_zx");
        sql.append(" ) values ( ");
        sql.append("?,?,?,?,?,?");
        sql.append(" ) ");
        
        PreparedStatement pstmt=null;
		Connection connection=null;
		try {
			connection=ErpConnection.getConnection();
			pstmt=connection.prepareStatement(sql.toString());
			int count=1;
			// With a null argument the statement is prepared but never executed, and nothing is
			// inserted.
			if(wkt2syt!=null){
				pstmt.setString(count++, wkt2syt.optString("rq"));
				pstmt.setString(count++, wkt2syt.optString("cardid"));
				pstmt.setString(count++, wkt2syt.optString("kkhcode"));
				pstmt.setString(count++, wkt2syt.optString("idcard"));
				// optDouble gives NaN when jifen is missing or not numeric, while a missing string
				// key becomes an empty string.
				pstmt.setDouble(count++, wkt2syt.optDouble("jifen"));
				pstmt.setString(count++, wkt2syt.optString("is_zx"));
				pstmt.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}finally{
			DBUtil.close(connection, pstmt, null);
		}
	}
	
	
	//得到配送中心在用商品的价格和库存信息
	@Override
	public List<JSONObject> getByListErpProductInfo() {
		List<JSONObject> listProductInfo=new Vector<JSONObject>();
		StringBuffer  sql=new StringBuffer();
		// Joins products to their stock locations and keeps active products stored at the location
		// with the given name. A product held in several matching location rows appears once per
		// row.
		sql.append("select a.spid,lshj,hshjj,b.hwshl from spkfk a,hwsp b,huoweizl c where a.spid=b.spid and b.hw=c.hw and c.huowname='配送中心' and a.beactive='是'");
		Connection connection=null;
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		try {
			connection=ErpConnection.getConnection();
			pstmt=connection.prepareStatement(sql.toString());
			rs=pstmt.executeQuery();
			JSONObject bean;
			while (rs.next()) {
				bean=new JSONObject();
				// Rows without an spid are skipped. Price and quantity values are read as strings
				// and passed on unconverted.
				if(StringUtils.isNotBlank(rs.getString("spid"))){
					bean.put("spid", rs.getString("spid"));
					bean.put("lshj", rs.getString("lshj"));
					bean.put("hshjj", rs.getString("hshjj"));
					bean.put("hwshl", rs.getString("hwshl"));
					listProductInfo.add(bean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Products collected before the failure are still returned.
			return listProductInfo;
		}finally{
			DBUtil.close(connection, pstmt, rs);
		}
		return listProductInfo;
	}
}
