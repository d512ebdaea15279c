/*
 * Static accessors for the fields of a rollback record that the rollback store and its callers
 * read and write. Reads use org.json's opt methods, so missing fields give an empty string or zero
 * instead of an exception.
 */
package net.taltevan.isone.modules.interaction.rollback;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryRollbackUtils {

    public static String getRollbackId(JSONObject jRollback) throws Exception {
        // Returns an empty string for a record that has not yet been stamped by addRollbackObj.
        return jRollback.optString("id");
    }

    /**
     * 添加回退对象的时间
     *
     * @param jRollback
     * @return
     * @throws Exception
     */
    public static String getRollbackAddTime(JSONObject jRollback) throws Exception {
        return jRollback.optString("addTime");
    }

    public static void setRollbackAddTime(JSONObject jRollback, String addTime) throws Exception {
        jRollback.put("addTime", addTime);
    }

    public static void addRollbackTimes(JSONObject jRollback) throws Exception {
        // A missing counter reads as zero, so the first call writes 1.
        jRollback.put("rollbackTimes", jRollback.optLong("rollbackTimes") + 1);
    }

    public static long getRollbackTimes(JSONObject jRollback) throws Exception {
        return jRollback.optLong("rollbackTimes");
    }

    public static void setRollbackException(JSONObject jRollback, String exception) throws Exception {
        jRollback.put("rollbackException", exception);
    }

    /**
     * Records the outcome, time and processed items together, overwriting any earlier outcome on
     * the record.
     */
    public static void setRollbackResult(JSONObject jRollback,JSONArray jRollbackArray,boolean rollbackResult,String rollbackTime)throws Exception{
        jRollback.put("rollbackResult", rollbackResult);
        jRollback.put("rollbackTime", rollbackTime);
        jRollback.put("rollbackItems", jRollbackArray);
    }


}
