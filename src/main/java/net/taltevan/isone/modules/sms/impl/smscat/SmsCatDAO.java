/*
 * Inserts one outgoing SMS row into the OutBox table and reports success as a boolean. It opens a
 * connection for each call from the supplied settings and closes it afterwards.
 */
package net.taltevan.isone.modules.sms.impl.smscat;

import java.sql.Connection;
import java.sql.PreparedStatement;

import net.taltevan.isone.modules.interaction.common.DBUtil;

import org.json.JSONObject;

public class SmsCatDAO {

    /**
     * Each add call reassigns this field and closes it in its finally block, so it holds no usable
     * connection between calls.
     */
    Connection connection;

    public boolean add(Object obj, JSONObject smCatJSON) throws Exception {  //发送短息
        boolean isok = true;
        StringBuffer sql = new StringBuffer();
        sql.append("");
        sql.append("insert into OutBox ( ");
        sql.append("Mbno,Msg,Report,ComPort,Username,V1,V2,V3,V4,V5");
        sql.append(" ) values ( ");
        sql.append("?,?,?,?,?,?,?,?,?,?");
        sql.append(" ) ");
        PreparedStatement pstmt = null;
        // This cast sits outside the try, so an obj that is not an OutBox throws
        // ClassCastException to the caller instead of returning false.
        OutBox bean = (OutBox) obj;
        try {
            connection = SmsCatConnection.getConnection(smCatJSON);
            pstmt = connection.prepareStatement(sql.toString());
            // The running index binds parameters in column order, so the ten setter calls must
            // stay aligned with the column list built above.
            int count = 1;
            pstmt.setString(count++, bean.getMbno());
            pstmt.setString(count++, bean.getMsg());
            pstmt.setInt(count++, bean.getReport());
            pstmt.setInt(count++, bean.getComPort());
            pstmt.setString(count++, bean.getMbno());
            pstmt.setString(count++, bean.getV1());
            pstmt.setString(count++, bean.getV2());
            pstmt.setString(count++, bean.getV3());
            pstmt.setString(count++, bean.getV4());
            pstmt.setString(count++, bean.getV5());
            // The result is true only when at least one row is inserted. Any exception in the
            // block, such as the null-pointer failure from a null connection, is printed and
            // yields false.
            isok = pstmt.executeUpdate() > 0;
        } catch (Exception e) {
            isok = false;
            e.printStackTrace();
        }
        finally {
            DBUtil.close(null, pstmt, null);
            if (connection != null) {
                // An exception from close is not caught, so it escapes add even after a successful
                // insert.
                connection.close();
            }
        }
        return isok;
    }

}
