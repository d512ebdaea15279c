/*
 * Stores small values in the pigeon flex object store under keys built as prefix + "_" + objId:
 * either a plain relation id string or a JSON object saved as its text. Both pairs of methods use
 * the same key scheme, so a relation and an info record saved with the same prefix and objId
 * overwrite each other. A blank objId is ignored on save and gives "" or null on read.
 */
package net.taltevan.isone.modules.common;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CommonRelationUtil {

    private static String getId(String prefix, String objId) throws Exception{
        return prefix + "_" + objId;
    }

    public static void saveObjIdRelation(String prefix,String objId, String relationId)throws Exception{
        if (StringUtils.isBlank(objId)) {
            return;
        }

        String id = getId(prefix, objId);
        // A blank relation id is stored as "", which getRelationId also reports as "".
        relationId = StringUtils.isBlank(relationId) ? "" : relationId;
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id,relationId);
    }

    public static String getRelationId(String prefix,String objId)throws Exception{
        if (StringUtils.isBlank(objId)) {
            return "";
        }

        String id = getId(prefix, objId);
        String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        if ( StringUtils.isBlank(value) ){
            return "";
        }

        return value;
    }

    public static void saveObjInfo(String prefix,String objId, JSONObject jObjInfo)throws Exception{
        if (StringUtils.isBlank(objId) || jObjInfo == null) {
            return;
        }

        String id = getId(prefix, objId);
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id,jObjInfo.toString());
    }

    public static JSONObject getObjInfo(String prefix,String objId)throws Exception{
        if (StringUtils.isBlank(objId)) {
            return null;
        }

        String id = getId(prefix, objId);
        String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        if ( StringUtils.isBlank(value) ){
            return null;
        }

        // The stored text is parsed back here; content that is not valid JSON makes the JSONObject
        // constructor throw.
        return new JSONObject(value);
    }

}
