/*
 * Reads and writes tblCardScore rows keyed by CardID, each holding an effective score and a
 * ProcStatus, on a connection the caller supplies. Statements are handed to DBUtil.close in
 * finally blocks. getByResultSet maps each row to an ExtCardScore for getById and getCardScore.
 * Status changes stamp ProcTime with the current time, singly or in batches of 200.
 * updateEffectiveScoreByCardId changes only the score, and getCardScoreNoDeal counts a card's rows
 * still at status 0.
 */
package net.taltevan.isone.modules.interaction.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.taltevan.isone.modules.interaction.bean.ExtCardScore;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

public class ExtCardScoreDAO {

	public ExtCardScoreDAO() {
	}

	/**
	 * The score is bound with setFloat, so it is sent as a float. Placeholders follow column-list
	 * order, with CardID last.
	 */
	public void add(Connection conn, Object obj) throws Exception {
		StringBuffer sql = new StringBuffer("");

		sql.append("INSERT INTO tblCardScore ( ");
		sql.append("UpdateTime,ProcTime,EffectiveScore,ProcStatus,CardID ");
		sql.append(" ) values ( ");
		sql.append("?,?,?,?, ?");
		sql.append(" ) ");

		PreparedStatement pstmt = null;
		ExtCardScore bean = (ExtCardScore)obj;
		try {
			pstmt = conn.prepareStatement(sql.toString());
			int count = 1;
			pstmt.setTimestamp(count++, bean.getUpdateTime());
			pstmt.setTimestamp(count++, bean.getProcTime());
			pstmt.setFloat(count++, bean.getEffectiveScore());
			pstmt.setInt(count++, bean.getProcStatus());
			pstmt.setInt(count++, bean.getCardId());
			pstmt.execute();
		} finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	/**
	 * Each element must be an ExtCardScore. Rows go in batches of 200: with 201 beans, one batch
	 * runs inside the loop at the 200th row and the single remaining row goes in the flush after
	 * the loop. An empty collection sends nothing.
	 */
	public void addBatch(Connection conn, Collection addList) throws Exception {
		StringBuffer sql = new StringBuffer("");
		sql.append("INSERT INTO tblCardScore ( ");
		sql.append("UpdateTime,ProcTime,EffectiveScore,ProcStatus,CardID ");
		sql.append(" ) values ( ");
		sql.append("?,?,?,?, ?");
		sql.append(" ) ");
		
		PreparedStatement pstmt = null;
		ExtCardScore bean = null;
		try {
			pstmt = conn.prepareStatement(sql.toString());
			int batchNum = 0;
			Iterator it = addList.iterator();
			while (it.hasNext()) {
				bean = (ExtCardScore) it.next();
				int count = 1;
				pstmt.setTimestamp(count++, bean.getUpdateTime());
				pstmt.setTimestamp(count++, bean.getProcTime());
				pstmt.setFloat(count++, bean.getEffectiveScore());
				pstmt.setInt(count++, bean.getProcStatus());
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
			// This final flush is not wrapped like the one in the loop, so a failure here
			// propagates without a printed stack trace.
			if (batchNum > 0)
				pstmt.executeBatch();
		} finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	public void delete(Connection conn, int id) throws Exception {
		String sql = "delete from tblCardScore where CardID = ? ";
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
	 * CardID comes from the bean and is used only to find the row. The other four columns,
	 * ProcTime included, are all overwritten with whatever the bean holds.
	 */
	public void update(Connection conn, Object obj) throws Exception {
		StringBuffer sql = new StringBuffer("");

		sql.append("update tblCardScore set ");
		sql.append(" UpdateTime=?,");
		sql.append(" ProcTime=?,");
		sql.append(" EffectiveScore=?,");
		sql.append(" ProcStatus=? " );
		sql.append("where CardID = ? ");

		PreparedStatement pstmt = null;
		ExtCardScore bean = (ExtCardScore) obj;
		try {
			pstmt = conn.prepareStatement(sql.toString());
			int count = 1;
			pstmt.setTimestamp(count++, bean.getUpdateTime());
			pstmt.setTimestamp(count++, bean.getProcTime());
			pstmt.setFloat(count++, bean.getEffectiveScore());
			pstmt.setInt(count++, bean.getProcStatus());
			pstmt.setInt(count++, bean.getCardId());
			pstmt.execute();
		} finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	public Object getByResultSet(ResultSet rs) throws Exception {
		ExtCardScore bean = new ExtCardScore();
		bean.setCardId(rs.getInt("CardID"));
		bean.setUpdateTime(rs.getTimestamp("UpdateTime"));
		bean.setProcTime(rs.getTimestamp("ProcTime"));
		bean.setEffectiveScore(rs.getFloat("EffectiveScore"));
		bean.setProcStatus(rs.getInt("ProcStatus"));
		return bean;
	}

	/**
	 * Returns null when no row has this CardID. When several do, the last row read is returned,
	 * because the loop overwrites bean each time.
	 */
	public Object getById(Connection conn, int id) throws Exception {
		String sql = "select * from tblCardScore where CardID=? ";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ExtCardScore bean = null;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, id);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				bean = (ExtCardScore)getByResultSet(rs);
			}
		}finally{
			DBUtil.close(null, pstmt, rs);
		}
		return bean;
	}

	public List<ExtCardScore> getCardScore(Connection conn, int procState) throws Exception {
		// SET ROWCOUNT caps this query at 100000 rows. The cap is reset afterwards so that later
		// statements on the same session are not limited.
		String sql = "set rowcount 100000 ";
		sql += "select * from tblCardScore where ProcStatus=? ";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<ExtCardScore> lists = new ArrayList<ExtCardScore>();
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, procState);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				ExtCardScore bean = (ExtCardScore)getByResultSet(rs);
				lists.add(bean);
			}
		}finally{
			DBUtil.close(null, pstmt, rs);
			// Runs in finally so the session's row cap is cleared even when reading fails. An
			// exception from the reset replaces one thrown in the try block.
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
	 * Changes only ProcStatus and ProcTime, taking ProcTime from InteractionUtils' current
	 * timestamp.
	 */
	public void updateProcStatusByCardId(Connection conn,int procState,int cardId) throws Exception {
		String sql = "update tblCardScore set ProcStatus=?,ProcTime=?  where CardID = ? ";
		PreparedStatement pstmt = null;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, procState);
			pstmt.setTimestamp(2, InteractionUtils.getCurrentTimestamp() );
			pstmt.setInt(3, cardId);
			pstmt.execute();
		}finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	/**
	 * Changes only EffectiveScore and leaves ProcStatus and ProcTime as they were. A CardID with
	 * no row changes nothing.
	 */
	public void updateEffectiveScoreByCardId(Connection conn,float cardScore,int cardId) throws Exception {
		String sql = "update tblCardScore set EffectiveScore=?  where CardID = ? ";
		PreparedStatement pstmt = null;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setFloat(1, cardScore);
			pstmt.setInt(2, cardId);
			pstmt.execute();
		}finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	/**
	 * Reads only getCardId from each bean and applies the same procState to every row, fetching
	 * the timestamp again for each one. A flush runs at every 200th row and once more for any
	 * remainder.
	 */
	public void updateProcStatusBatch(Connection conn, int procState, Collection updateList) throws Exception {
		String sql = "update tblCardScore set ProcStatus=?,ProcTime=?  where CardID = ? ";
		PreparedStatement pstmt = null;
		try{
			pstmt = conn.prepareStatement(sql);
			int batchNum = 0;
			ExtCardScore bean;
			Iterator it = updateList.iterator();
			while (it.hasNext()) {
				bean = (ExtCardScore) it.next();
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
		}finally {
			DBUtil.close(null, pstmt, null);
		}
	}


	/**
	 * 通过传过来的CardID去查询是否有未处理的积分
	 */
	public int getCardScoreNoDeal(Connection conn, int id) throws Exception {
		// count(*) returns one row even when nothing matches, so the loop assigns once, and a card
		// with no such rows gives 0.
		int count = 0;
		String sql = "select count(*) num from tblCardScore where CardID=? and ProcStatus=?";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, id);
			// The status filter is fixed at 0 here, not taken from a parameter.
			pstmt.setInt(2, 0);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				count = rs.getInt("num");
			}
		}finally{
			DBUtil.close(null, pstmt, rs);
		}
		return count;
	}
}
