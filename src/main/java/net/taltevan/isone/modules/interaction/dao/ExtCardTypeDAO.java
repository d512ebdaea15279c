/*
 * Reads and writes rows of tblCardType through a JDBC connection the caller supplies, keyed by the
 * CardType column. Each method prepares one parameterized statement and binds values from an
 * ExtCardType bean or reads values into one. Each method closes its own statement and result set
 * in a finally block and never closes the connection, so the caller keeps control of it.
 * getByResultSet maps rows to beans for both query methods, and updateProcStatusByCardID stamps
 * ProcTime with the current time whenever it changes the status.
 */
package net.taltevan.isone.modules.interaction.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.interaction.bean.ExtCardType;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

public class ExtCardTypeDAO {

/**
 * The Object argument must be an ExtCardType or the cast throws ClassCastException; CardType is
 * written from the bean, so the caller chooses the key value.
 */
public void add(Connection conn, Object obj) throws Exception {
  StringBuffer sql = new StringBuffer();
  sql.append("");
  sql.append("INSERT INTO tblCardType ( ");
  sql.append("UpdateTime,ProcTime,CardTypeName,ProcStatus,CardType,CardClassID,CardTypeLevel ");
  sql.append(" ) values ( ");
  sql.append("?,?,?,?, ?, ?, ?").append(" ) ");

  PreparedStatement pstmt = null;
  ExtCardType bean = (ExtCardType) obj;
  try {
    pstmt = conn.prepareStatement(sql.toString());
    // Parameter indexes follow the column list above in order, from 1 to 7, so a new column needs
    // its name, a placeholder and a setter at the same position.
    int count = 1;
    pstmt.setTimestamp(count++, bean.getUpdateTime());
    pstmt.setTimestamp(count++, bean.getProcTime());
    pstmt.setString(count++, bean.getCardTypeName());
    pstmt.setInt(count++, bean.getProcStatus());
    pstmt.setInt(count++, bean.getCardType());
    pstmt.setInt(count++, bean.getCardClassID());
    pstmt.setInt(count++, bean.getCardTypeLevel());
    pstmt.execute();
  } finally {
    DBUtil.close(null, pstmt, null);
  }
}

/**
 * Removes rows whose CardType equals id; when no row matches, execute still completes without
 * error.
 */
public void delete(Connection conn, int id) throws Exception {
  String sql = "delete from tblCardType where CardType = ? ";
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
 * Rewrites every column except CardType, which selects the row; the key is bound seventh to fill
 * the where placeholder.
 */
public void update(Connection conn, Object obj) throws Exception {
  StringBuffer sql = new StringBuffer();
  sql.append("");
  sql.append("update tblCardType set ");
  sql.append(" UpdateTime=?,");
  sql.append(" ProcTime=?,");
  sql.append(" CardTypeName=?,");
  sql.append(" ProcStatus=?,");
  sql.append(" CardClassID=?,");
  sql.append(" CardTypeLevel=? ");
  sql.append("where CardType = ? ");

  PreparedStatement pstmt = null;
  ExtCardType bean = (ExtCardType) obj;
  try {
    pstmt = conn.prepareStatement(sql.toString());
    int count = 1;
    pstmt.setTimestamp(count++, bean.getUpdateTime());
    pstmt.setTimestamp(count++, bean.getProcTime());
    pstmt.setString(count++, bean.getCardTypeName());
    pstmt.setInt(count++, bean.getProcStatus());
    pstmt.setInt(count++, bean.getCardClassID());
    pstmt.setInt(count++, bean.getCardTypeLevel());
    pstmt.setInt(count++, bean.getCardType());
    pstmt.execute();
  } finally {
    DBUtil.close(null, pstmt, null);
  }
}

/**
 * Maps the current row without moving the cursor, so callers must call rs.next() first; SQL NULL
 * comes back as 0 from the getInt columns and as null from the timestamp and string columns.
 */
public Object getByResultSet(ResultSet rs) throws Exception {
  ExtCardType bean = new ExtCardType();
  bean.setCardType(rs.getInt("CardType"));
  bean.setUpdateTime(rs.getTimestamp("UpdateTime"));
  bean.setProcTime(rs.getTimestamp("ProcTime"));
  bean.setCardTypeName(rs.getString("CardTypeName"));
  bean.setProcStatus(rs.getInt("ProcStatus"));
  bean.setCardClassID(rs.getInt("CardClassID"));
  bean.setCardTypeLevel(rs.getInt("CardTypeLevel"));
  return bean;
}

/**
 * Returns null when no row matches; the loop reads every row, so if several share the CardType the
 * last one read is returned.
 */
public Object getById(Connection conn, int id) throws Exception {
  String sql = "select * from tblCardType where CardType=? ";
  PreparedStatement pstmt = null;
  ResultSet rs = null;
  ExtCardType bean = null;

  try {
    pstmt = conn.prepareStatement(sql);
    pstmt.setInt(1, id);
    rs = pstmt.executeQuery();
    while (rs.next()) {
      bean = (ExtCardType) getByResultSet(rs);
    }
  } finally {
    DBUtil.close(null, pstmt, rs);
  }
  return bean;
}

/**
 * Returns every card type with the given ProcStatus, or an empty list rather than null when none
 * match.
 */
public List<ExtCardType> getCardType(Connection conn, int procState) throws Exception {
  String sql = "select * from tblCardType where ProcStatus=? ";
  PreparedStatement pstmt = null;
  ResultSet rs = null;
  List<ExtCardType> lists = new ArrayList<ExtCardType>();
  try {
    pstmt = conn.prepareStatement(sql);
    pstmt.setInt(1, procState);
    rs = pstmt.executeQuery();
    while (rs.next()) {
      ExtCardType bean = (ExtCardType) getByResultSet(rs);
      lists.add(bean);
    }
  } finally {
    DBUtil.close(null, pstmt, rs);
  }
  return lists;
}

/**
 * Sets the status and stamps ProcTime with InteractionUtils.getCurrentTimestamp(), so callers pass
 * no time; all other columns are left as they were.
 */
public void updateProcStatusByCardID(Connection conn, int procState, int cardType) throws Exception {
  String sql = "update tblCardType set ProcStatus=?,ProcTime=?  where CardType = ? ";
  PreparedStatement pstmt = null;
  try {
    pstmt = conn.prepareStatement(sql);
    pstmt.setInt(1, procState);
    pstmt.setTimestamp(2, InteractionUtils.getCurrentTimestamp());
    pstmt.setInt(3, cardType);
    pstmt.execute();
  } finally {
    DBUtil.close(null, pstmt, null);
  }
}


}
