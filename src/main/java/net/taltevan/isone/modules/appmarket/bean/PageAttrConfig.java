/*
 * Turns a JSON description of page attribute groups into typed PageAttrGroup and PageAttr objects,
 * and writes them back as JSON. init filters the input, dropping any group or attribute that
 * breaks a presence or length rule, and replaces the stored groups only when at least one valid
 * group remains. toJson serialises whatever list is held, without checking those rules again.
 */
package net.taltevan.isone.modules.appmarket.bean;

import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageAttrConfig {

    List<PageAttrGroup> attrGroups;

    public List<PageAttrGroup> getAttrGroups() {
        return attrGroups;
    }

    public void setAttrGroups(List<PageAttrGroup> attrGroups) {
        this.attrGroups = attrGroups;
    }

    /**
     * Returns true only when attr_groups yields one or more groups that each keep one or more
     * valid attributes; on false, any groups set earlier stay in place. A null config returns
     * false, while a missing attr_groups key makes getJSONArray throw.
     */
    public boolean init(JSONObject jConfig) throws Exception {
        boolean finish = false;
        if (jConfig == null) {
            return finish;
        }
        JSONArray jGroups = jConfig.getJSONArray("attr_groups");
        if (jGroups == null) {
            return finish;
        }
        List<PageAttrGroup> attrGroups = new Vector<PageAttrGroup>();
        int gl = jGroups.length();
        for (int i = 0; i < gl; i++) {
            JSONObject jGroup = jGroups.optJSONObject(i);
            if (jGroup != null) {
                String groupId = jGroup.optString("id");
                String groupName = jGroup.optString("name");
                JSONArray jAttrs = jGroup.optJSONArray("attrs");
                // optString gives an empty string for a missing key, so a group is skipped when id
                // or name is absent or blank, attrs is absent, id exceeds 50 characters or name
                // exceeds 300.
                if (StringUtils.isBlank(groupId) || StringUtils.isBlank(groupName) || jAttrs == null || groupId.length() > 50 || groupName.length() > 300) {
                    continue;
                }
                List<PageAttr> attrs = new Vector<PageAttr>();
                int al = jAttrs.length();
                for (int j = 0; j < al; j++) {
                    JSONObject jAttr = jAttrs.optJSONObject(j);
                    if (jAttr != null) {
                        String attrId = jAttr.optString("id");
                        String attrName = jAttr.optString("name");
                        String attrValue = jAttr.optString("value");
                        String attrType = jAttr.optString("type");
                        String attrDesc = jAttr.optString("desc");
                        // An attribute needs a non-blank id (up to 50 characters), name (up to
                        // 300) and type (up to 50); value and desc may be blank, but otherwise
                        // each is capped at 10000 characters.
                        if (StringUtils.isBlank(attrId) || StringUtils.isBlank(attrName) || StringUtils.isBlank(attrType) || attrId.length() > 50 || attrName.length() > 300
                                || attrType.length() > 50 ||
                                (StringUtils.isNotBlank(attrValue) && attrValue.length() > 10000) ||
                                (StringUtils.isNotBlank(attrDesc) && attrDesc.length() > 10000)
                                ) {
                            continue;
                        }
                        PageAttr.AttrType type = null;
                        try {
                            // valueOf matches the constant name exactly, case included; an unknown
                            // type prints a notice to standard output and the attribute is skipped
                            // rather than failing init.
                            type = PageAttr.AttrType.valueOf(attrType);
                        } catch (IllegalArgumentException e) {
                            System.out.println("##########################################");
                            System.out.println("net.taltevan.isone.modules.appmarket.bean.PageAttrConfig Error:");
                            System.out.println("Illegal PageAttr.Type:" + attrType);
                            System.out.println("##########################################");
                        }
                        if (type != null) {
                            PageAttr attr = new PageAttr();
                            attr.setId(attrId);
                            attr.setName(attrName);
                            attr.setType(type);
                            attr.setValue(attrValue);
                            attr.setDesc(attrDesc);
                            attrs.add(attr);
                        }
                    }
                }
                // Example: a group whose three attrs are all rejected adds nothing and is dropped
                // here, so it never reaches the result.
                if (attrs.size() == 0) {
                    continue;
                }
                PageAttrGroup attrGroup = new PageAttrGroup();
                attrGroup.setId(groupId);
                attrGroup.setName(groupName);
                attrGroup.setAttr(attrs);
                attrGroups.add(attrGroup);
            }
        }
        if (attrGroups.size() == 0) {
            return finish;
        }
        // Assigned only after the whole pass, so a failed parse never leaves a half-built list.
        this.attrGroups = attrGroups;
        finish = true;
        return finish;
    }


    public JSONObject toJson() throws Exception {
        JSONObject jConfig = new JSONObject();
        // With no groups set, the result is an empty object with no attr_groups key.
        if (attrGroups != null) {
            JSONArray jGroups = new JSONArray();
            for (PageAttrGroup group : attrGroups) {
                JSONObject jGroup = new JSONObject();
                jGroup.put("id", group.getId());
                jGroup.put("name", group.getName());
                // A group with a null attribute list gets no attrs key; init would drop such a
                // group when reading it back.
                if (group.getAttr() != null) {
                    JSONArray jAttrs = new JSONArray();
                    for (PageAttr attr : group.getAttr()) {
                        JSONObject jAttr = new JSONObject();
                        jAttr.put("id", attr.getId());
                        jAttr.put("name", attr.getName());
                        // Writes the enum's getType() value, while init parses with valueOf, so
                        // the output reads back only where getType() returns the constant's name.
                        jAttr.put("type", attr.getType().getType());
                        jAttr.put("value", attr.getValue());
                        jAttr.put("desc", attr.getDesc());
                        jAttrs.put(jAttr);
                    }
                    jGroup.put("attrs", jAttrs);
                }
                jGroups.put(jGroup);
            }
            jConfig.put("attr_groups", jGroups);
        }
        return jConfig;
    }

}
