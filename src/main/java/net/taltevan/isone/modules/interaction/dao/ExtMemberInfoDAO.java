/*
 * Persists member records in tblMemberInfo, keyed by CardID, over a connection the caller owns.
 * add, update and delete each run one prepared statement for one row. addBatch and
 * updateProcStatusBatch reuse one statement for many beans and send it in chunks of 200 rows.
 * getByResultSet maps rows for getById and getMemberInfo, and getMemberInfo wraps its query in a
 * server row limit that it clears again before returning. Status changes stamp ProcTime with the
 * current time from InteractionUtils.
 */
package net.taltevan.isone.modules.interaction.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.taltevan.isone.modules.interaction.bean.ExtMemberInfo;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

public class ExtMemberInfoDAO {

/**
 * Binds the twelve columns in the order listed; the bean must be an ExtMemberInfo, and it supplies
 * CardID itself.
 */
public void add(Connection conn, Object obj) throws Exception {
	StringBuffer sql = new StringBuffer();
	sql.append("");
	sql.append("INSERT INTO tblMemberInfo ( ");
	sql
			.append("IDCard,Sex,PostalCode,UpdateTime,Address,Email,ProcTime,BirthDay,TelNo,ProcStatus,Mobile,CardID ");
	sql.append(" ) values ( ");
	sql.append("?,?,?,?,?,?,?,?,?,?,?, ?").append(" ) ");

	PreparedStatement pstmt = null;
	ExtMemberInfo bean = (ExtMemberInfo) obj;
	try {
		pstmt = conn.prepareStatement(sql.toString());
		int count = 1;
		pstmt.setString(count++, bean.getIdCard());
		pstmt.setInt(count++, bean.getSex());
		pstmt.setString(count++, bean.getPostalCode());
		pstmt.setTimestamp(count++, bean.getUpdateTime());
		pstmt.setString(count++, bean.getAddress());
		pstmt.setString(count++, bean.getEmail());
		pstmt.setTimestamp(count++, bean.getProcTime());
		pstmt.setTimestamp(count++, bean.getBirthDay());
		pstmt.setString(count++, bean.getTelNo());
		pstmt.setInt(count++, bean.getProcStatus());
		pstmt.setString(count++, bean.getMobile());
		pstmt.setInt(count++, bean.getCardId());
		pstmt.execute();
	} finally {
		DBUtil.close(null, pstmt, null);
	}
}

/**
 * Elements of the raw Collection are cast one by one, so a non-ExtMemberInfo element throws
 * ClassCastException, possibly after earlier chunks have already been sent. Example: 450 beans go
 * out as chunks of 200 and 200, then 50 in the final flush.
 */
public void addBatch(Connection conn, Collection addList) throws Exception {
	StringBuffer sql = new StringBuffer();
	sql.append("");
	sql.append("INSERT INTO tblMemberInfo ( ");
	sql
			.append("IDCard,Sex,PostalCode,UpdateTime,Address,Email,ProcTime,BirthDay,TelNo,ProcStatus,Mobile,CardID ");
	sql.append(" ) values ( ");
	sql.append("?,?,?,?,?,?,?,?,?,?,?, ?").append(" ) ");

	PreparedStatement pstmt = null;
	try {
		pstmt = conn.prepareStatement(sql.toString());
		int batchNum = 0;
		for (final Iterator it = addList.iterator(); it.hasNext();) {
			ExtMemberInfo bean = (ExtMemberInfo) it.next();
			int count = 1;
			pstmt.setString(count++, bean.getIdCard());
			pstmt.setInt(count++, bean.getSex());
			pstmt.setString(count++, bean.getPostalCode());
			pstmt.setTimestamp(count++, bean.getUpdateTime());
			pstmt.setString(count++, bean.getAddress());
			pstmt.setString(count++, bean.getEmail());
			pstmt.setTimestamp(count++, bean.getProcTime());
			pstmt.setTimestamp(count++, bean.getBirthDay());
			pstmt.setString(count++, bean.getTelNo());
			pstmt.setInt(count++, bean.getProcStatus());
			pstmt.setString(count++, bean.getMobile());
			pstmt.setInt(count++, bean.getCardId());
			// addBatch only queues the bound values; nothing reaches the database until
			// executeBatch runs.
			pstmt.addBatch();

			// flush every 200 rows; a failed chunk is logged and rethrown
			if (++batchNum == 200) {
				try {
					pstmt.executeBatch();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}

				// The counter is reset after each executed chunk, so the next chunk starts from
				// zero.
				batchNum = 0;
			}
		}
		// Sends the remainder of fewer than 200 rows; this step is skipped when the list is empty
		// or its size is a multiple of 200, because the loop has already sent those rows.
		if (batchNum > 0) {
			pstmt.executeBatch();
		}
	} finally {
		DBUtil.close(null, pstmt, null);
	}
}

/**
 * Deletes by CardID, the same key that update and getById use.
 */
public void delete(Connection conn, int id) throws Exception {
	String sql = "delete from tblMemberInfo where CardID = ? ";
	PreparedStatement pstmt = null;
	try {
		pstmt = conn.prepareStatement(sql);
		pstmt.setInt(1, id);
		pstmt.execute();
	} finally {
		DBUtil.close(null, pstmt, null);
	}
}

/**
 * Rewrites every column except CardID, which is bound twelfth to fill the where placeholder.
 */
public void update(Connection conn, Object obj) throws Exception {
	StringBuffer sql = new StringBuffer();
	sql.append("");
	sql.append("update tblMemberInfo set ");
	sql.append(" IDCard=?,");
	sql.append(" Sex=?,");
	sql.append(" PostalCode=?,");
	sql.append(" UpdateTime=?,");
	sql.append(" Address=?,");
	sql.append(" Email=?,");
	sql.append(" ProcTime=?,");
	sql.append(" BirthDay=?,");
	sql.append(" TelNo=?,");
	sql.append(" ProcStatus=?,");
	sql.append(" Mobile=? ");
	sql.append("where CardID = ? ");

	PreparedStatement pstmt = null;
	ExtMemberInfo bean = (ExtMemberInfo) obj;
	try {
		pstmt = conn.prepareStatement(sql.toString());
		int count = 1;
		pstmt.setString(count++, bean.getIdCard());
		pstmt.setInt(count++, bean.getSex());
		pstmt.setString(count++, bean.getPostalCode());
		pstmt.setTimestamp(count++, bean.getUpdateTime());
		pstmt.setString(count++, bean.getAddress());
		pstmt.setString(count++, bean.getEmail());
		pstmt.setTimestamp(count++, bean.getProcTime());
		pstmt.setTimestamp(count++, bean.getBirthDay());
		pstmt.setString(count++, bean.getTelNo());
		pstmt.setInt(count++, bean.getProcStatus());
		pstmt.setString(count++, bean.getMobile());
		pstmt.setInt(count++, bean.getCardId());
		pstmt.execute();
	} finally {
		DBUtil.close(null, pstmt, null);
	}
}

/**
 * Reads only the current row; the caller must already have moved the cursor with rs.next().
 */
public Object getByResultSet(ResultSet rs) throws Exception {
	ExtMemberInfo bean = new ExtMemberInfo();

	bean.setCardId(rs.getInt("CardID"));
	bean.setIdCard(rs.getString("IDCard"));
	bean.setSex(rs.getInt("Sex"));
	bean.setPostalCode(rs.getString("PostalCode"));
	bean.setUpdateTime(rs.getTimestamp("UpdateTime"));
	bean.setAddress(rs.getString("Address"));
	bean.setEmail(rs.getString("Email"));
	bean.setProcTime(rs.getTimestamp("ProcTime"));
	bean.setBirthDay(rs.getTimestamp("BirthDay"));
	bean.setTelNo(rs.getString("TelNo"));
	bean.setProcStatus(rs.getInt("ProcStatus"));
	bean.setMobile(rs.getString("Mobile"));
	return bean;
}

/**
 * Returns null when no member has this CardID; the loop keeps the last row read if more than one
 * matches.
 */
public Object getById(Connection conn, int id) throws Exception {
	String sql = "select * from tblMemberInfo where CardID=? ";
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	ExtMemberInfo bean = null;

	try {
		pstmt = conn.prepareStatement(sql);
		pstmt.setInt(1, id);
		rs = pstmt.executeQuery();
		while (rs.next()) {
			bean = (ExtMemberInfo) getByResultSet(rs);
		}
	} finally {
		DBUtil.close(null, pstmt, rs);
	}
	return bean;
}

/**
 * Returns at most 100000 rows with the given ProcStatus, or an empty list when none match.
 */
public List<ExtMemberInfo> getMemberInfo(Connection conn, int procState)
		throws Exception {
	// caps the number of rows the server returns
	String sql = "set rowcount 100000 ";
	// SET ROWCOUNT is reset after the query, so later statements on the same connection are not
	// capped.
	sql += "select * from tblMemberInfo where ProcStatus=? ";
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	List<ExtMemberInfo> lists = new ArrayList<ExtMemberInfo>();
	try {
		pstmt = conn.prepareStatement(sql);
		pstmt.setInt(1, procState);
		rs = pstmt.executeQuery();
		while (rs.next()) {
			ExtMemberInfo bean = (ExtMemberInfo) getByResultSet(rs);
			lists.add(bean);
		}
	} finally {
		DBUtil.close(null, pstmt, rs);
		// Runs in the finally block, so setting the row limit to 0 clears the 100000-row cap even
		// when the query or the mapping throws.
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
 * Changes only ProcStatus and ProcTime for one CardID; ProcTime is taken when this method is
 * called.
 */
public void updateProcStatusByCardId(Connection conn, int procState,
		int cardId) throws Exception {
	String sql = "update tblMemberInfo set ProcStatus=?,ProcTime=?  where CardID = ? ";
	PreparedStatement pstmt = null;
	try {
		pstmt = conn.prepareStatement(sql);
		pstmt.setInt(1, procState);
		pstmt.setTimestamp(2, InteractionUtils.getCurrentTimestamp());
		pstmt.setInt(3, cardId);
		pstmt.execute();
	} finally {
		DBUtil.close(null, pstmt, null);
	}
}

/**
 * Gives every listed member the same procState. As in addBatch, a failing chunk here propagates.
 * Chunks already executed are not undone by this method.
 */
public void updateProcStatusBatch(Connection conn, int procState,
		Collection updateList) throws Exception {
	// Same statement as updateProcStatusByCardId; procState is shared by all rows, and only CardID
	// differs from one queued row to the next.
	String sql = "update tblMemberInfo set ProcStatus=?,ProcTime=?  where CardID = ? ";
	PreparedStatement pstmt = null;
	try {
		pstmt = conn.prepareStatement(sql);
		int batchNum = 0;
		for (final Iterator it = updateList.iterator(); it.hasNext();) {
			ExtMemberInfo bean = (ExtMemberInfo) it.next();
			int count = 1;
			pstmt.setInt(count++, procState);
			// The clock is read again for each queued row, so rows in one call can carry slightly
			// different ProcTime values.
			pstmt
					.setTimestamp(count++, InteractionUtils
							.getCurrentTimestamp());
			pstmt.setInt(count++, bean.getCardId());
			pstmt.addBatch();
			// Sends each full chunk of 200 and resets the counter; unlike addBatch, no stack trace
			// is printed before a failure leaves the loop.
			if (++batchNum == 200) {
				pstmt.executeBatch();
				batchNum = 0;
			}
		}
		// Sends the final partial chunk; with 230 beans that is 30 rows after one full chunk of
		// 200.
		if (batchNum > 0) {
			pstmt.executeBatch();
		}
	} finally {
		DBUtil.close(null, pstmt, null);
	}
}
}
