/*
 * Flattens a tree of columns into one JSON array by walking a sort list of column ids and
 * recursing into each column's children. Each node records id, name (also as title), isShow, pos,
 * a parentId and hasChildren, plus an "attrs" list built from the column's attribute template.
 * Because recursion runs before the parent is appended, descendants appear in the array ahead of
 * their ancestors. The caller supplies the array, and every level of the walk appends to it.
 */
package net.taltevan.isone.modules.interaction.Utils;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InteractionInitHelper {
    /**
     * 获取所有类目
     *
     * @param isList
     * @param array
     */
    public static void getNotesWithAttr(ISortList isList, JSONArray array) {
        // An exception stops the rest of this level only; a recursive call catches its own
        // failures, so the parent still appends its node and goes on, and the array keeps whatever
        // was added before the failure.
        try {
            if (isList == null) {
                return;
            }
            List<SortListObject> children = isList.getRange(0, -1);
            if (children == null) {
                return;
            }

            for (int i = 0; i < children.size(); i++) {
                JSONObject jobj = IsoneBaseEngine.columnService.getColumn(children.get(i).getObjid());
                if (jobj != null) {
                    String id = jobj.optString("id");
                    // Columns without an id, and column c_1201 with its whole subtree, are left
                    // out, since skipping here also skips the recursion below.
                    if (StringUtils.isBlank(id)) {
                        continue;
                    }
                    String cid = jobj.optString("id");
                    if (cid.equals("c_1201")) {
                        continue;
                    }
                    String attrTemplateId = jobj.optString("attrTemplateId");
                    JSONObject tempObj = new JSONObject();
                    tempObj.put("id", id);
                    tempObj.put("name", jobj.optString("name"));
                    tempObj.put("title", jobj.optString("name"));
                    tempObj.put("isShow", jobj.optString("isShow"));
                    tempObj.put("pos", jobj.optString("pos"));
                    String parentId = jobj.optString("parentId");
                    // A parent of c_10000 is written out as c_skuRoot_001; other parent ids pass
                    // through unchanged.
                    if (parentId.equals("c_10000")) {
                        tempObj.put("parentId", "c_skuRoot_001");
                    } else {
                        tempObj.put("parentId", parentId);
                    }
                    JSONArray jAttrs = new JSONArray();
                    // Without an attribute template the node gets no "attrs" key at all, not an
                    // empty array.
                    if (StringUtils.isNotBlank(attrTemplateId)) {
                        List groups = IsoneBaseEngine.attrTemplateService.getAttrGroups(attrTemplateId);
                        for (int q = 0; q < groups.size(); q++) {
                            JSONObject group = (JSONObject) groups.get(q);
                            String groupId = group.getString("id");
                            List attrs = IsoneBaseEngine.dynaAttrService.getGroupAttrs(groupId);// 获得属性组下的属性
                            for (int j = 0; j < attrs.size(); j++) {
                                JSONObject jattr = (JSONObject) attrs.get(j);
                                String attrId = jattr.optString("id");
                                String attrName = jattr.optString("name");
                                String type = jattr.optString("type");

                                // The config is looked up before the picture-type check, so it is
                                // fetched even for attributes that are then skipped.
                                JSONObject jconfig = IsoneBaseEngine.standardValueService.getInheritedConfig(groupId,
                                        jattr.getString("id"));  // 获得类目下的属性是否自定义属性值
                                if (type.equals("attrtype_pic") || type.equals("attrtype_piclist")) {  // 图片类属性不列出
                                    continue;
                                }
                                // With an inherited config the entry lists its standard values,
                                // e.g. attribute Color with values Red and Blue becomes
                                // "Color:Red,Blue" and with no values just "Color:"; otherwise it
                                // is the bare name.
                                if (jconfig != null) {
                                    String value = attrName + ":";
                                    List<JSONObject> slValues = IsoneBaseEngine.standardValueService.getInheritedStandardValues(groupId,
                                            attrId);
                                    boolean isFirst = true;
                                    for (JSONObject jslValue : slValues) {
                                        if (!isFirst) {
                                            value += ",";
                                        }
                                        isFirst = false;
                                        value += jslValue.optString("name");
                                    }
                                    jAttrs.put(value);
                                } else {
                                    jAttrs.put(attrName);
                                }

                            }
                        }

                        tempObj.put("attrs", jAttrs);
                    }
                    // A column with children is marked as such and recursed into with the same
                    // array before its own node is added.
                    ISortList childrenIsList = IsoneBaseEngine.columnService.getChildren(id);
                    if (childrenIsList.getSize() <= 0) {
                        tempObj.put("hasChildren", false);
                    } else {
                        tempObj.put("hasChildren", true);
                        getNotesWithAttr(childrenIsList, array);
                    }

                    array.put(tempObj);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
