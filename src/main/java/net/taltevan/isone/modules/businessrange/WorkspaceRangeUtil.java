package net.taltevan.isone.modules.businessrange;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class WorkspaceRangeUtil {

    /**
     * 一个businessSetId(为系统ID，非明文ID)对应这样结构的工作空间
     * [{"id": 8787448,
     * "name": "法律法规",
     * "expand": false,
     * "children": [
     * <p/>
     * ]},
     * {
     * "id": 6476847, "name": "行业资质", "expand": false,
     * "children": [
     * <p/>
     * <p/>
     * <p/>
     * ]},
     * {"id": 9837731,
     * "name": "重点B",
     * "expand": false,
     * "children": [
     * <p/>
     * ]}]
     * <p/>
     * key的规则为 businessSetId + "_WorkspaceRange"
     *
     * @param businessSetId
     * @return
     */
    public static String getRangeId(String businessSetId) {
        // The storage key is the set id with a suffix, so "ws1" becomes "ws1_WorkspaceRange".
        return businessSetId + "_WorkspaceRange";
    }

    /**
     * 保存工作空间设置
     *
     * @param businessSetId - 工作空间ID(系统ID非明文ID)
     * @param jRange        - 工作空间树结构
     * @throws Exception
     */
    public static void saveRange(String businessSetId, JSONObject jRange) throws Exception {
        String id = getRangeId(businessSetId);
        // Nothing is written when jRange has a field named by the storage key whose value is that
        // same key.
        if (id.equals(jRange.optString(id))) {
            return;
        }
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jRange.toString());
    }

    /**
     * 获取工作空间的设置
     *
     * @param businessSetId
     * @return
     * @throws Exception
     */
    public static JSONObject getRange(String businessSetId) throws Exception {
        // 当值为空直接返回null
        if (StringUtils.isBlank(businessSetId)) {
            // A blank id returns null without reading the store. Nothing stored also gives null.
            return null;
        }
        String id = getRangeId(businessSetId);
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }


}
