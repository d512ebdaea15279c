/*
 * Stores and looks up score-exchange records in tblExchangeScore over a connection the caller
 * supplies. add and delete work on single rows keyed by ID, and getByResultSet maps one row into
 * an ExtExchangeScore. Two query helpers report on a card: how many of its records still have
 * ProcStatus 0, and what status its record at a given exchange time has. Statements and result
 * sets are closed in finally blocks, and the connection stays open for the caller.
 */
package net.taltevan.isone.modules.interaction.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import net.taltevan.isone.modules.interaction.bean.ExtExchangeScore;
import net.taltevan.isone.modules.interaction.common.DBUtil;

public class ExtExchangeScoreDAO {

	/**
	 * ID is bound last and comes from the bean, so the caller supplies the key; Score is bound
	 * with setFloat.
	 */
	public void add(Connection conn, Object obj) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("");
		sql.append("INSERT INTO tblExchangeScore ( ");
		sql
				.append("CardID,Memo,ProcTime,Score,ExchangeTime,ProcStatus,ID ");
		sql.append(" ) values ( ");
		sql.append("?,?,?,?,?,?, ?").append(" ) ");

		PreparedStatement pstmt = null;
		ExtExchangeScore bean = (ExtExchangeScore) obj;
		try {
			pstmt = conn.prepareStatement(sql.toString());
			int count = 1;
			pstmt.setInt(count++, bean.getCardId());
			pstmt.setString(count++, bean.getMemo());
			pstmt.setTimestamp(count++, bean.getProcTime());
			pstmt.setFloat(count++, bean.getScore());
			pstmt.setTimestamp(count++, bean.getExchangeTime());
			pstmt.setInt(count++, bean.getProcStatus());
			pstmt.setInt(count++, bean.getId());
			pstmt.execute();
		} finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	/**
	 * Deletes by the record ID, not by CardID, so it removes a single exchange record rather than
	 * all of a card's records.
	 */
	public void delete(Connection conn, int id) throws Exception {
		String sql = "delete from tblExchangeScore where ID = ? ";
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, id);
			pstmt.execute();
		} finally {
			DBUtil.close(null, pstmt, null);
		}
	}

	public Object getByResultSet(ResultSet rs) throws Exception {
		ExtExchangeScore bean = new ExtExchangeScore();
		bean.setId(rs.getInt("ID"));
		bean.setCardId(rs.getInt("CardID"));
		bean.setMemo(rs.getString("Memo"));
		bean.setProcTime(rs.getTimestamp("ProcTime"));
		bean.setScore(rs.getFloat("Score"));
		bean.setExchangeTime(rs.getTimestamp("ExchangeTime"));
		bean.setProcStatus(rs.getInt("ProcStatus"));
		return bean;
	}

	/**
	 * Uses if rather than a loop, so the first matching row is returned, or null when none exists.
	 */
	public Object getById(Connection conn, int id) throws Exception {
		String sql = "select * from tblExchangeScore where ID=? ";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ExtExchangeScore bean = null;

		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, id);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				bean = (ExtExchangeScore) getByResultSet(rs);
			}
		} finally {
			DBUtil.close(null, pstmt, rs);
		}
		return bean;
	}

	/**
	 * Counts this card's records whose ProcStatus is 0; id here is a CardID, not a record ID.
	 * count(*) returns one row even when nothing matches, so a card with no pending records gives
	 * 0.
	 */
	public int getExchangeScoreNoDeal(Connection conn, int id) throws Exception {
		String sql = "select count(*) num from tblExchangeScore where CardID=? and ProcStatus=? ";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int count = 0;

		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, id);
			pstmt.setInt(2, 0);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				count = rs.getInt("num");
			}
		} finally {
			DBUtil.close(null, pstmt, rs);
		}
		return count;
	}
	/**
	 * exchangeTime is epoch milliseconds, wrapped in a Timestamp so the match is on the exact
	 * stored instant; returns the first matching record's ProcStatus, or -2 when no record
	 * matches.
	 */
	public int getExchangeScoreRecord(Connection conn, int cardId,long exchangeTime) throws Exception {
		String sql = "select ProcStatus from tblExchangeScore where CardID=? and ExchangeTime=? ";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int count = -2;

		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, cardId);
			pstmt.setTimestamp(2,new Timestamp(exchangeTime));
			rs = pstmt.executeQuery();
			if (rs.next()) {
				count = rs.getInt("ProcStatus");
			}
		} finally {
			DBUtil.close(null, pstmt, rs);
		}
		return count;
	}
}
