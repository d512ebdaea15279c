/* Stand-in for the Jasson IM/MAS SMS API (not served by Maven Central): only the members this project calls. */
package com.jasson.im.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The MAS gateway's API works through its database (JDBC, MySQL URL at the given host):
 * messages to send go into api_mt_&lt;apiCode&gt;, incoming ones and delivery reports are read (and
 * removed) from api_mo_&lt;apiCode&gt; and api_rpt_&lt;apiCode&gt;. Codes: 0 done, -1 not connected,
 * -7 unknown API code, -2 the database refused.
 */
public class APIClient {
    private Connection conn;
    private String apiCode;

    public int init(String host, String user, String password, String apiCode, String dbName) {
        release();
        try {
            conn = DriverManager.getConnection("jdbc:mysql://" + host + "/" + dbName, user, password);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        this.apiCode = apiCode;
        try (ResultSet rs = conn.getMetaData().getTables(null, null, "api_mt_" + apiCode, null)) {
            return rs.next() ? 0 : -7;
        } catch (Exception e) {
            return -2;
        }
    }

    public int sendSM(String mobile, String content, long smID) {
        if (conn == null) return -1;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO api_mt_" + apiCode + " (SM_ID, MOBILES, CONTENT) VALUES (?, ?, ?)")) {
            ps.setLong(1, smID);
            ps.setString(2, mobile);
            ps.setString(3, content);
            ps.executeUpdate();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    /** The waiting incoming messages, or null when not connected or the read fails. */
    public MOItem[] receiveSM() {
        List<MOItem> list = new ArrayList<MOItem>();
        if (take("SELECT AUTO_SN, MOBILE, CONTENT, MO_TIME FROM api_mo_", "", 0, 0, rs -> {
            MOItem m = new MOItem();
            m.setMobile(rs.getString(2));
            m.setContent(rs.getString(3));
            m.setMoTime(rs.getString(4));
            list.add(m);
        })) return list.toArray(new MOItem[0]);
        return null;
    }

    public RPTItem[] receiveRPT() {
        return receiveRPT("", 0, 0);
    }

    public RPTItem[] receiveRPT(long smID, int amount) {
        return receiveRPT(" WHERE SM_ID = ?", smID, amount);
    }

    private RPTItem[] receiveRPT(String where, long smID, int amount) {
        List<RPTItem> list = new ArrayList<RPTItem>();
        if (take("SELECT AUTO_SN, RPT_CODE FROM api_rpt_", where, smID, amount, rs -> {
            RPTItem r = new RPTItem();
            r.setCode(rs.getInt(2));
            list.add(r);
        })) return list.toArray(new RPTItem[0]);
        return null;
    }

    private interface Row {
        void read(ResultSet rs) throws Exception;
    }

    /** Reads the rows (at most amount when it is above 0), then removes those read. */
    private boolean take(String select, String where, long smID, int amount, Row row) {
        if (conn == null) return false;
        String table = select.substring(select.lastIndexOf(' ') + 1) + apiCode;
        List<Long> read = new ArrayList<Long>();
        try (PreparedStatement ps = conn.prepareStatement(select + apiCode + where)) {
            if (!where.isEmpty()) ps.setLong(1, smID);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next() && (amount <= 0 || read.size() < amount)) {
                    read.add(rs.getLong(1));
                    row.read(rs);
                }
            }
            try (PreparedStatement del = conn.prepareStatement("DELETE FROM " + table + " WHERE AUTO_SN = ?")) {
                for (Long sn : read) {
                    del.setLong(1, sn);
                    del.executeUpdate();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void release() {
        try {
            if (conn != null) conn.close();
        } catch (Exception ignored) {
        }
        conn = null;
    }
}
