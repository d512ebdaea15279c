/*
 * Reads and writes tblCardInfo rows through JDBC prepared statements on a connection that the
 * caller supplies. Each method prepares its own statement and passes only the statement and any
 * result set to DBUtil.close in a finally block. getByResultSet turns each query row into an
 * ExtCardInfo, so a new column must be added there and to the insert and update lists together.
 * Callers can pull rows by status with getCardInfo, then mark them singly or in batches with the
 * ProcStatus methods, which stamp ProcTime with the current time.
 */
package net.taltevan.isone.modules.interaction.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.taltevan.isone.modules.interaction.bean.ExtCardInfo;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

public class ExtCardInfoDAO {

	public ExtCardInfoDAO() {
	}

	/**
	 * Inserts one card. The ten placeholders are bound in column-list order as count runs from 1
	 * to 10, so a column added to the list needs its setter at the matching position.
	 */
	public void add(Connection conn, Object obj) throws Exception {
		StringBuffer sql = new StringBuffer("");

		sql.append("INSERT INTO tblCardInfo ( ");
		sql.append("CardNo,UpdateTime,Status,ProcTime,EndDate,MemberName,CardType,ProcStatus,RegDate,CardID ");
		sql.append(" ) values ( ");
		sql.append("?,?,?,?,?,?,?,?,?, ?");
		sql.append(" ) ");
		
		PreparedStatement pstmt = null;
		ExtCardInfo bean = (ExtCardInfo)obj;
		try{
			pstmt = conn.prepareStatement(sql.toString());
			int count = 1;
			pstmt.setString(count++, bean.getCardNo());
			pstmt.setTimestamp(count++, bean.getUpdateTime());
			pstmt.setInt(count++, bean.getStatus());
			pstmt.setTimestamp(count++, bean.getProcTime());
			pstmt.setTimestamp(count++, bean.getEndDate());
			pstmt.setString(count++, bean.getMemberName());
			pstmt.setInt(count++, bean.getCardType());
			pstmt.setInt(count++, bean.getProcStatus());
			pstmt.setTimestamp(count++, bean.getRegDate());
			pstmt.setInt(count++, bean.getCardId());
			pstmt.execute();
		}catch(Exception e){
			// The stack trace is printed and the same exception is rethrown, so the caller still
			// sees the failure; the finally block then closes the statement.
			e.printStackTrace();
			throw e;
		}finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	/**
	 * Every element of addList must be an ExtCardInfo or the cast throws. Rows are sent 200 at a
	 * time: with 450 beans, executeBatch runs after the 200th and 400th rows, and the last 50 go
	 * in the flush after the loop. An empty list sends nothing. Batches already sent are not
	 * undone here if a later one fails, so whether they persist depends on the connection's commit
	 * mode.
	 */
	public void addBatch(Connection conn, Collection addList) throws Exception {
		StringBuffer sql = new StringBuffer("");

		sql.append("INSERT INTO tblCardInfo ( ");
		sql.append("CardNo,UpdateTime,Status,ProcTime,EndDate,MemberName,CardType,ProcStatus,RegDate,CardID ");
		sql.append(" ) values ( ");
		sql.append("?,?,?,?,?,?,?,?,?, ?");
		sql.append(" ) ");
		
		PreparedStatement pstmt = null;
		ExtCardInfo bean = null;
		try {
			pstmt = conn.prepareStatement(sql.toString());
			int batchNum = 0;
			Iterator it = addList.iterator();
			while (it.hasNext()) {
				bean = (ExtCardInfo) it.next();
				int count = 1;
				pstmt.setString(count++, bean.getCardNo());
				pstmt.setTimestamp(count++, bean.getUpdateTime());
				pstmt.setInt(count++, bean.getStatus());
				pstmt.setTimestamp(count++, bean.getProcTime());
				pstmt.setTimestamp(count++, bean.getEndDate());
				pstmt.setString(count++, bean.getMemberName());
				pstmt.setInt(count++, bean.getCardType());
				pstmt.setInt(count++, bean.getProcStatus());
				pstmt.setTimestamp(count++, bean.getRegDate());
				pstmt.setInt(count++, bean.getCardId());
				pstmt.addBatch();
				if (++batchNum == 200) {
					try {
						pstmt.executeBatch();
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
					batchNum = 0;
				}
			}
			// Sends the remainder of fewer than 200 rows. The check skips an empty executeBatch
			// when the last loop pass has just flushed a full batch.
			if (batchNum > 0)
				pstmt.executeBatch();
		} finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	public void delete(Connection conn, int id) throws Exception {
		String sql = "delete from tblCardInfo where CardID = ? ";
		PreparedStatement pstmt = null;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, id);
			pstmt.execute();
		}finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	/**
	 * Overwrites every column of the row whose CardID equals the bean's. The card ID is bound
	 * last, for the WHERE clause, and is never itself changed.
	 */
	public void update(Connection conn, Object obj) throws Exception {
		StringBuffer sql = new StringBuffer("");

		sql.append("update tblCardInfo set ");
		sql.append(" CardNo=?,");
		sql.append(" UpdateTime=?,");
		sql.append(" Status=?,");
		sql.append(" ProcTime=?,");
		sql.append(" EndDate=?,");
		sql.append(" MemberName=?,");
		sql.append(" CardType=?,");
		sql.append(" ProcStatus=?, ");
		sql.append(" RegDate=? ");
		sql.append("where CardID = ? ");
		
		PreparedStatement pstmt = null;
		ExtCardInfo bean = (ExtCardInfo)obj;
		try{
			pstmt = conn.prepareStatement(sql.toString());
			int count = 1;
			pstmt.setString(count++, bean.getCardNo());
			pstmt.setTimestamp(count++, bean.getUpdateTime());
			pstmt.setInt(count++, bean.getStatus());
			pstmt.setTimestamp(count++, bean.getProcTime());
			pstmt.setTimestamp(count++, bean.getEndDate());
			pstmt.setString(count++, bean.getMemberName());
			pstmt.setInt(count++, bean.getCardType());
			pstmt.setInt(count++, bean.getProcStatus());
			pstmt.setTimestamp(count++, bean.getRegDate());
			pstmt.setInt(count++, bean.getCardId());
			pstmt.execute();
		}finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	/**
	 * Maps the row the cursor is on without moving the cursor. Columns are read by name, so the
	 * query must return all ten; the select * queries here do.
	 */
	public Object getByResultSet(ResultSet rs) throws Exception {
		ExtCardInfo bean = new ExtCardInfo();
		bean.setCardId(rs.getInt("CardID"));
		bean.setCardNo(rs.getString("CardNo"));
		bean.setUpdateTime(rs.getTimestamp("UpdateTime"));
		bean.setStatus(rs.getInt("Status"));
		bean.setProcTime(rs.getTimestamp("ProcTime"));
		bean.setEndDate(rs.getTimestamp("EndDate"));
		bean.setMemberName(rs.getString("MemberName"));
		bean.setCardType(rs.getInt("CardType"));
		bean.setProcStatus(rs.getInt("ProcStatus"));
		bean.setRegDate(rs.getTimestamp("RegDate"));
		return bean;
	}

	/**
	 * Returns null when no row matches. If several rows share the ID, the loop keeps overwriting
	 * bean, so the last row read is returned.
	 */
	public Object getById(Connection conn, int id) throws Exception {
		String sql = "select * from tblCardInfo where CardID=? ";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ExtCardInfo bean = null;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, id);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				bean = (ExtCardInfo)getByResultSet(rs);
			}
		}finally{
			DBUtil.close(null, pstmt, rs);
		}
		return bean;
	}

	/**
	 * Loads every card whose ProcStatus equals procState into a new list, which is empty when
	 * nothing matches.
	 */
	public List<ExtCardInfo> getCardInfo(Connection conn, int procState) throws Exception {
		// SET ROWCOUNT caps this query at 100000 rows, and rows beyond the cap wait for a later
		// call. The cap is reset afterwards so that later statements on the same session are not
		// limited.
		String sql = "set rowcount 100000 ";
		sql += "select * from tblCardInfo where ProcStatus=? ";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<ExtCardInfo> lists = new ArrayList<ExtCardInfo>();
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, procState);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				ExtCardInfo bean = (ExtCardInfo)getByResultSet(rs);
				lists.add(bean);
			}
		}finally{
			DBUtil.close(null, pstmt, rs);
			// The reset is in finally so it runs even when the query or mapping throws. If the
			// reset itself throws, that exception replaces any exception from the try block.
			PreparedStatement resetStmt = conn.prepareStatement("set rowcount 0");
			try {
				resetStmt.execute();
			} finally {
				DBUtil.close(null, resetStmt, null);
			}
		}
		return lists;
	}

	/**
	 * Stamps ProcTime with InteractionUtils' current timestamp and leaves UpdateTime as it was.
	 */
	public void updateProcStatusByCardID(Connection conn,int procState,int CardID) throws Exception {
		String sql = "update tblCardInfo set ProcStatus=?,ProcTime=?  where CardID = ? ";
		PreparedStatement pstmt = null;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, procState);
			pstmt.setTimestamp(2, InteractionUtils.getCurrentTimestamp());
			pstmt.setInt(3, CardID);
			pstmt.execute();
		}finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	/**
	 * Reads only getCardId from each bean. The same procState is applied to every row, and the
	 * timestamp is fetched again for each row. Batching works as in addBatch, except that a
	 * failing flush is not printed before it propagates.
	 */
	public void updateProcStatusBatch(Connection conn, int procState, Collection updateList) throws Exception {
		String sql = "update tblCardInfo set ProcStatus=?,ProcTime=?  where CardID = ? ";
		PreparedStatement pstmt = null;
		
		try {
			pstmt = conn.prepareStatement(sql);
			int batchNum = 0;
			ExtCardInfo bean;
			Iterator it = updateList.iterator();
			while (it.hasNext()) {
				bean = (ExtCardInfo) it.next();
				int count = 1;
				pstmt.setInt(count++, procState);
				pstmt.setTimestamp(count++, InteractionUtils.getCurrentTimestamp());
				pstmt.setInt(count++, bean.getCardId());
				pstmt.addBatch();
				if (++batchNum == 200) {
					pstmt.executeBatch();
					batchNum = 0;
				}
			}
			if (batchNum > 0)
				pstmt.executeBatch();
		} finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	/**
	 * Works like getById but keyed by CardNo. Returns null when no card has that number, and the
	 * last row read when several do.
	 */
	public ExtCardInfo getByCardNo(Connection conn, String cardNo) throws Exception {
		String sql = "select * from tblCardInfo where CardNo=? ";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ExtCardInfo bean = null;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, cardNo);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				bean = (ExtCardInfo)getByResultSet(rs);
			}
		}finally{
			DBUtil.close(null, pstmt, rs);
		}
		return bean;
	}
}
