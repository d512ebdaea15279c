/*
 * Reads and writes tblCardLevel rows on a connection the caller supplies. Each row is identified
 * by the pair CardClassID and CardTypeLevel rather than by a single ID. getByResultSet builds an
 * ExtCardLevel for both lookups. updateProcStatus stamps ProcTime when a status changes, and that
 * pairs with getCardLevel, which fetches rows by status.
 */
package net.taltevan.isone.modules.interaction.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.interaction.bean.ExtCardLevel;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

public class ExtCardLevelDAO {

	public ExtCardLevelDAO() {
	}

	/**
	 * Placeholders are bound in column-list order, so CardClassID, the sixth column, is bound
	 * last.
	 */
	public void add(Connection conn, Object obj) throws Exception {
		StringBuffer sql = new StringBuffer("");

		sql.append("INSERT INTO tblCardLevel ( ");
		sql.append("ProcTime,CardTypeLevel,ProcStatus,CardTypeLevelName,UpdateTime,CardClassID ");
		sql.append(" ) values ( ");
		sql.append("?,?,?,?,?, ?");
		sql.append(" ) ");
		

		PreparedStatement pstmt = null;
		ExtCardLevel bean = (ExtCardLevel)obj;
		try{
			pstmt = conn.prepareStatement(sql.toString());
			int count = 1;
			pstmt.setTimestamp(count++, bean.getProcTime());
			pstmt.setInt(count++, bean.getCardTypeLevel());
			pstmt.setInt(count++, bean.getProcStatus());
			pstmt.setString(count++, bean.getCardTypeLevelName());
			pstmt.setTimestamp(count++, bean.getUpdateTime());
			pstmt.setInt(count++, bean.getCardClassID());
			pstmt.execute();
		}finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	/**
	 * Deletes only a row matching both parts of the key. No match deletes nothing and raises no
	 * error.
	 */
	public void delete(Connection conn, int cardClassId, int cardTypeLevel) throws Exception {
		String sql = "delete from tblCardLevel where CardClassID = ? and CardTypeLevel=? ";
		PreparedStatement pstmt = null;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, cardClassId);
			pstmt.setInt(2, cardTypeLevel);
			pstmt.execute();
		}finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	/**
	 * The SET value and the WHERE value for CardTypeLevel both come from bean.getCardTypeLevel(),
	 * so the key keeps its value and this method cannot move a row to another level. CardClassID
	 * is bound only in the WHERE clause.
	 */
	public void update(Connection conn, Object obj) throws Exception {
		StringBuffer sql = new StringBuffer("");

		sql.append("update tblCardLevel set ");
		sql.append(" ProcTime=?,");
		sql.append(" CardTypeLevel=?,");
		sql.append(" ProcStatus=?,");
		sql.append(" CardTypeLevelName=?,");
		sql.append(" UpdateTime=? ");
		sql.append("where CardClassID = ? and CardTypeLevel = ? ");
		PreparedStatement pstmt = null;
		ExtCardLevel bean = (ExtCardLevel)obj;
		try{
			pstmt = conn.prepareStatement(sql.toString());
			int count = 1;
			pstmt.setTimestamp(count++, bean.getProcTime());
			pstmt.setInt(count++, bean.getCardTypeLevel());
			pstmt.setInt(count++, bean.getProcStatus());
			pstmt.setString(count++, bean.getCardTypeLevelName());
			pstmt.setTimestamp(count++, bean.getUpdateTime());
			pstmt.setInt(count++, bean.getCardClassID());
			pstmt.setInt(count++, bean.getCardTypeLevel());
			pstmt.execute();
		}finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	/**
	 * Reads the current row by column name without advancing the cursor; the select * queries here
	 * supply every column it needs.
	 */
	public Object getByResultSet(ResultSet rs) throws Exception {
		ExtCardLevel bean = new ExtCardLevel();
		bean.setCardClassID(rs.getInt("CardClassID"));
		bean.setProcTime(rs.getTimestamp("ProcTime"));
		bean.setCardTypeLevel(rs.getInt("CardTypeLevel"));
		bean.setProcStatus(rs.getInt("ProcStatus"));
		bean.setCardTypeLevelName(rs.getString("CardTypeLevelName"));
		bean.setUpdateTime(rs.getTimestamp("UpdateTime"));
		return bean;
	}

	/**
	 * Uses if, not while, so it returns the first matching row, or null when none match.
	 */
	public Object getById(Connection conn, int cardClassId, int cardTypeLevel) throws Exception {
		String sql = "select * from tblCardLevel where CardClassID=? and CardTypeLevel=? ";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ExtCardLevel bean = null;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, cardClassId);
			pstmt.setInt(2, cardTypeLevel);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				bean = (ExtCardLevel)getByResultSet(rs);
			}
		}finally{
			DBUtil.close(null, pstmt, rs);
		}
		return bean;
	}

	/**
	 * Sets no row cap, unlike the card and score status queries, so every matching row is loaded;
	 * the list is empty when none match.
	 */
	public List<ExtCardLevel> getCardLevel(Connection conn, int procState) throws Exception {
		String sql = "select * from tblCardLevel where ProcStatus=? ";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<ExtCardLevel> lists = new ArrayList<ExtCardLevel>();
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, procState);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				ExtCardLevel bean = (ExtCardLevel)getByResultSet(rs);
				lists.add(bean);
			}
		}finally{
			DBUtil.close(null, pstmt, rs);
		}
		return lists;
	}

	/**
	 * Changes only ProcStatus and ProcTime for one key pair, taking ProcTime from
	 * InteractionUtils' current timestamp.
	 */
	public void updateProcStatus(Connection conn, int procState, int cardClassID, int cardTypeLevel) throws Exception {
		String sql = "update tblCardLevel set ProcStatus=?,ProcTime=?  where CardClassID = ? and CardTypeLevel = ? ";
		PreparedStatement pstmt = null;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, procState);
			pstmt.setTimestamp(2, InteractionUtils.getCurrentTimestamp() );
			pstmt.setInt(3, cardClassID);
			pstmt.setInt(4, cardTypeLevel);
			pstmt.execute();
		}finally {
			DBUtil.close(null, pstmt, null);
		}
	}
}
