/*
 * Keeps hotel parameters for each column in two JSON blobs in the pigeon flex object store: one
 * maps each param's key to its JSON object, and a position index maps position-prefixed keys back
 * to param keys. Each write method loads a whole blob, changes it and saves it back, and writes
 * that change nowhere else. addParam, deleteParam and updatePos also update the index, while
 * updateParam leaves it alone. getParams walks the index in sorted order to return the params, so
 * both blobs must stay in step.
 */
package net.taltevan.isone.modules.hotel.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import net.taltevan.isone.modules.hotel.IHotelParamService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalHotelParamService implements IHotelParamService {
    /**
     * Must be set through setPigeon before any other method runs, since every read, write and id
     * comes from this engine.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getParamName(String columnId) {
        return "HotelParams_" + columnId;
    }

    /**
     * Builds an id from the generator's "hotelParam" sequence with a "p_" prefix; nothing in this
     * class calls it.
     */
    public String getParamId() throws Exception {
        return "p_" + pigeon.getIdGenerator().getId("hotelParam");
    }

    public String getParamPosName(String columnId) {
        return "HotelParams_" + columnId + "_POS";
    }

    @Override
    public void addParam(String columnId, JSONObject jParam) throws Exception {

        String paramsName = getParamName(columnId);

        // A missing or non-positive pos becomes 100, so pos 0 or -3 is stored as "100". It is
        // written back as a string before the key check, so the caller's object changes even if
        // nothing is saved.
        int pos = jParam.optInt("pos");
        if (pos <= 0) {
            pos = 100;
        }
        jParam.put("pos", String.valueOf(pos));

        String key = jParam.optString("key");
        if (StringUtils.isBlank(key)) {
            return;
        }

        // A missing or blank blob starts a fresh object. Otherwise a param with the same key
        // replaces the stored one.
        String s = pigeon.getFlexObjectFactory().getContent(paramsName);
        JSONObject jParams;
        if (StringUtils.isBlank(s)) {
            jParams = new JSONObject();
        } else {
            jParams = new JSONObject(s);
        }
        String id = jParam.optString("key");
        jParams.put(key, jParam);

        pigeon.getFlexObjectFactory().saveContent(paramsName, jParams.toString());

        /**
         * 这里保存参数的位置s
         */
        setParamPos(columnId, id, pos);
    }

    @Override
    public List<JSONObject> getParams(String columnId) throws Exception {

        List<JSONObject> result = new Vector<JSONObject>();
        String paramsName = getParamName(columnId);
        String paramsPosName = getParamPosName(columnId);

        // Either blob being blank yields an empty list, not null.
        String s = pigeon.getFlexObjectFactory().getContent(paramsPosName);
        if (StringUtils.isBlank(s)) {
            return result;
        }
        JSONObject jPos = new JSONObject(s);
        String b = pigeon.getFlexObjectFactory().getContent(paramsName);
        if (StringUtils.isBlank(b)) {
            return result;
        }
        JSONObject jParams = new JSONObject(b);

        // The TreeMap orders entries by their index keys as strings, so the prefix from getPosKey
        // sets the order and the param key breaks ties between equal positions.
        TreeMap treeMap = new TreeMap(jPos.getObjectMap());
        Iterator mtIt = treeMap.entrySet().iterator();
        while (mtIt.hasNext()) {
            Map.Entry entry = (Map.Entry) mtIt.next();
            String key = (String) entry.getValue();
            JSONObject jParam = jParams.optJSONObject(key);
            // Index entries can outlive their param, so they are skipped.
            if (jParam == null) {
                continue;
            }
            result.add(jParam);
        }
        return result;
    }

    @Override
    public JSONObject getParamsObject(String columnId) throws Exception {
        String paramsName = getParamName(columnId);
        String s = pigeon.getFlexObjectFactory().getContent(paramsName);
        if (StringUtils.isBlank(s)) {
            return new JSONObject();
        }
        return new JSONObject(s);
    }

    @Override
    public void updateParam(String columnId, JSONObject jParam) throws Exception {

        String paramsName = getParamName(columnId);
        // The stored pos is copied into the new object so an update never moves a param, and the
        // index entry stays valid.
        JSONObject jParams = getParamsObject(columnId);
        String key = jParam.optString("key");
        if (StringUtils.isBlank(key)) {
            return;
        }
        JSONObject oldParam = jParams.optJSONObject(key);
        String pos = oldParam.optString("pos");
        jParam.put("pos", pos);
        jParams.put(key, jParam);

        pigeon.getFlexObjectFactory().saveContent(paramsName, jParams.toString());
    }

    @Override
    public void deleteParam(String columnId, String key)
        throws Exception {

        String paramsName = getParamName(columnId);
        JSONObject jParams = getParamsObject(columnId);
        // The old object is read before removal because its pos is needed to rebuild the index
        // key. If the key was absent, the blob is still saved and the index is left alone.
        JSONObject oldParam = jParams.optJSONObject(key);
        jParams.remove(key);
        pigeon.getFlexObjectFactory().saveContent(paramsName, jParams.toString());
        if (oldParam != null) {
            this.deleteParamPos(columnId, key, oldParam.optInt("pos"));
        }
    }

    public void setParamPos(String columnId, String id, int pos)
        throws Exception {

        String paramPosName = getParamPosName(columnId);
        String key = id;
        if (StringUtils.isBlank(key)) {
            return;
        }

        String s = pigeon.getFlexObjectFactory().getContent(paramPosName);
        JSONObject jPoses;
        if (StringUtils.isBlank(s)) {
            jPoses = new JSONObject();
        } else {
            jPoses = new JSONObject(s);
        }
        // Applies the same default of 100 as addParam, so an entry saved here matches the pos
        // stored on the param.
        if (pos <= 0) {
            pos = 100;
        }
        String posKey = getPosKey(pos);
        // For pos 7 and key "wifi", the entry is getPosKey(7) + "_wifi" → "wifi". Adding the key
        // lets several params share one position.
        String paramPosKey = posKey + "_" + key;
        jPoses.put(paramPosKey, key);

        pigeon.getFlexObjectFactory().saveContent(paramPosName, jPoses.toString());

    }

    /**
     * Removal only hits if pos is the same one used in setParamPos, because it is part of the
     * index key. Unlike setParamPos, a non-positive pos is not changed to 100 here.
     */
    public void deleteParamPos(String columnId, String id, int pos)
        throws Exception {

        String paramPosName = getParamPosName(columnId);

        String s = pigeon.getFlexObjectFactory().getContent(paramPosName);
        JSONObject jPoses;
        if (StringUtils.isBlank(s)) {
            jPoses = new JSONObject();
        } else {
            jPoses = new JSONObject(s);
        }

        String posKey = getPosKey(pos);
        String paramPosKey = posKey + "_" + id;
        jPoses.remove(paramPosKey);

        pigeon.getFlexObjectFactory().saveContent(paramPosName, jPoses.toString());

    }

    @Override
    public void updatePos(String columnId, String objId, int pos)
        throws Exception {

        String paramsName = getParamName(columnId);

        String s = pigeon.getFlexObjectFactory().getContent(paramsName);
        if (StringUtils.isBlank(s)) {
            return;
        }
        JSONObject jParams = new JSONObject(s);
        JSONObject jParam = jParams.optJSONObject(objId);
        int oldPos = jParam.optInt("pos");
        // The old index entry is removed first, while the old pos is still known, since the index
        // key is built from it. Then the new pos is saved on the param and indexed.
        this.deleteParamPos(columnId, objId, oldPos);
        if (pos <= 0) {
            pos = 100;
        }
        jParam.put("pos", String.valueOf(pos));
        jParams.put(objId, jParam);

        pigeon.getFlexObjectFactory().saveContent(paramsName, jParams.toString());

        this.setParamPos(columnId, objId, pos);
    }

    private String getPosKey(int pos)
        throws Exception {
        // Builds the position prefix of every index key with width 5, and getParams ordering rests
        // on it.
        return CommonTools.getComparableString(pos, 5);
    }
}
