/*
 * Static helpers that each build a new insertion-ordered string map describing one record. The
 * records are a key/object-id pair, id/name and id/config pairs, a group entry with a selection
 * flag, an attribute definition with fixed flags, a selectable value, and a table from type labels
 * to type codes. Because every call returns a fresh LinkedHashMap, callers iterate keys in the
 * order they are put here and may change the result freely.
 */
package net.taltevan.isone.importtools;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PigeonMaps {


    /**
     * Same key/objid shape that PigeonSortJSBuild.getList builds for child-list entries.
     */
    public static Map<String, String> getMapValue(String valuekey, String objid) {
        Map<String, String> mapValue = new LinkedHashMap<String, String>();
        mapValue.put("key", valuekey);
        mapValue.put("objid", objid);
        return mapValue;
    }


    public static Map<String, String> getMapStandard(String GROUPIDS, String GROUPNAME) {
        Map<String, String> mapStandard = new LinkedHashMap<String, String>();
        mapStandard.put("id", GROUPIDS);
        mapStandard.put("name", GROUPNAME);
        return mapStandard;
    }

    public static Map<String, String> getMapConfig(String id, String configId) {
        Map<String, String> mapConfig = new LinkedHashMap<String, String>();
        mapConfig.put("id", id);
        mapConfig.put("configId", configId);
        return mapConfig;
    }


    /**
     * The flag is stored exactly as the caller passes it, between id and name.
     */
    public static Map<String, String> getMapSingle(String GROUPIDS, String GROUPNAME, String bool) {
        Map<String, String> mapSingle = new LinkedHashMap<String, String>();
        mapSingle.put("id", GROUPIDS);
        mapSingle.put("singleSelection", bool);
        mapSingle.put("name", GROUPNAME);
        return mapSingle;
    }


    /**
     * Only id, name and pos vary; every other flag is a constant string, and type and defaultValue
     * are present as keys mapped to null, which LinkedHashMap permits.
     */
    public static Map<String, String> getMapAttr(String ID, String POSITION, String NAME) {
        final String id = ID;
        Map<String, String> mapAttr = new LinkedHashMap<String, String>();
        mapAttr.put("id", id);
        mapAttr.put("userVisible", "false");
        mapAttr.put("canBeEdit", "false");
        mapAttr.put("userOperation", "chooseonly");
        mapAttr.put("visible", "true");
        mapAttr.put("isInventoryProperty", "false");
        mapAttr.put("important", "false");
        mapAttr.put("multiLine", "false");
        mapAttr.put("name", NAME);
        mapAttr.put("nullable", "true");
        mapAttr.put("type", null);
        mapAttr.put("defaultValue", null);
        mapAttr.put("pos", POSITION);
        return mapAttr;
    }


    /**
     * The single NAME argument fills name, name_en and value alike.
     */
    public static Map<String, String> getMapSv(String ID, String NAME, String POSITION) {
        final String id = ID;
        Map<String, String> mapSv = new LinkedHashMap<String, String>();
        mapSv.put("id", id);
        mapSv.put("name", NAME);
        mapSv.put("name_en", NAME);
        mapSv.put("value", NAME);
        mapSv.put("pos", POSITION);
        return mapSv;
    }

    /**
     * Nine display labels mapped to attribute type codes; lookups by any other label return null.
     */
    public static Map<String, String> getMapFileType() {
        Map<String, String> map = new LinkedHashMap<String, String>();

        map.put("文字", "attrtype_text");
        map.put("数字", "attrtype_decimal");
        map.put("数字范围", "attrtype_decimal_range");
        map.put("图片", "attrtype_pic");
        map.put("图片列表", "attrtype_piclist");
        map.put("文件列表", "attrtype_filelist");
        map.put("日期", "attrtype_date");
        map.put("日期范围", "attrtype_date_range");
        map.put("栏目单选", "attrtype_singlecolumn");

        return map;
    }
}
