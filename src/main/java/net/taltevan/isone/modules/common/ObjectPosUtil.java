/*
 * Keeps one JSON record per object in the pigeon flex object store, under objId +
 * "_AllObjectPosId". The record maps "columnId_merchantId" keys to "pos_sortindex" strings.
 * updatePos changes a single entry while holding a resource lock on the record id. The
 * getObjectPos overloads read the position part and give 100 when no entry exists. The record also
 * carries "id" and "objId" fields, and saveAllPos checks "objId" before writing.
 */
package net.taltevan.isone.modules.common;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ObjectPosUtil {

    public static String getId(String objId) throws Exception{
        return objId + "_AllObjectPosId";
    }

    public static String getKey(String columnId,String merchantId)throws Exception{
        return columnId + "_" + merchantId;
    }

    public static JSONObject getAllPos(String objId)throws Exception{
        String id = getId(objId);
        return  CommonTools.getObject(id, StaticPigeonEngine.pigeon.getFlexObjectFactory()) ;
    }

    public static void saveAllPos(String objId, JSONObject jPos)throws Exception{
        // A write is refused silently when the record's "objId" differs from objId, so a record
        // can only be stored under its own object.
        if (!objId.equals(jPos.optString("objId"))){
            return;
        }
        String id = getId(objId);
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id,jPos.toString());
    }

    public static  int getObjectPos(String objId,String columnId,String merchantId) throws Exception{
        String keyValue = getObjectKey(objId, columnId, merchantId);
        return getObjectPos(keyValue);
    }
    public static int getObjectPos(String keyValue) throws Exception{
        if (StringUtils.isBlank( keyValue) ){
            // 100 is the position reported for an object that has no entry for this column and
            // merchant.
            return 100;
        }

        // Only the part before the first underscore is used, so "3_55" gives 3; a non-numeric part
        // throws NumberFormatException.
        String[] parts = keyValue.split("_");
        String pos = parts[0];
        return Integer.parseInt(pos);
    }


    public static  int getObjectPos(JSONObject jPos,String columnId,String merchantId) throws Exception{
        if ( jPos!=null) {
            String key = getKey(columnId, merchantId);
            // A missing key gives "" from optString, which the overload below maps to 100.
            String meta = jPos.optString(key);
            return getObjectPos(meta);
        }
        return 100;
    }

    public static  String getObjectKey(String objId,String columnId,String merchantId)  throws Exception{
        JSONObject jPos = getAllPos(objId);
        if (jPos == null) {
            return null;
        }

        String key = getKey(columnId, merchantId);
        String meta = jPos.optString(key);
        if (StringUtils.isBlank(meta)){
            return null;
        }
        return meta;
    }

    //keyValue = "3_55"-----pos_sortindex
    public static boolean updatePos(String objId,String columnId,String merchantId,String keyValue)throws Exception{
        IResourceLock locker = StaticPigeonEngine.pigeon.getLock();
        String id = getId(objId);
        // The lock covers the read, change and write, so concurrent updates of the same object do
        // not drop each other's entries.
        locker.Lock(id);

        try {
            JSONObject jPos = getAllPos(objId);
            // The first update for an object creates the record with the "id" and "objId" fields
            // that saveAllPos expects.
            if (jPos == null) {
                jPos = new JSONObject();
                jPos.put("id", id);
                jPos.put("objId",objId);
            }
            String key = getKey(columnId, merchantId);

            // Passing null removes the entry for this column and merchant instead of storing a
            // value.
            if (keyValue==null){
                jPos.remove(key);
            } else {
                jPos.put(key,keyValue);
            }

            saveAllPos(objId, jPos);

            return true;
        } finally {
            locker.Unlock(id);
        }

    }


}
