/*
 * Builds id strings for template, group, attribute and standard-value records. It uses
 * per-instance counters that start at 1 and are shared by all calls rather than reset per parent
 * id. The three constants name the global lists that PigeonAttributeJSBuild emits.
 */
package net.taltevan.isone.importtools;

final class PigeonGlobalId {
    private int attrgrp = 1;
    private int attr = 1;
    private int sv = 1;
    public static final String attrtemplates_col_DynaAttrMgt = "attrtemplates_col_DynaAttrMgt";
    public static final String allAttrGroups = "allAttrGroups";
    public static final String allattrs = "allattrs";

    public String getRelate__attrgrp_attr(String attrgrpId) {
        return String.valueOf(attrgrpId) + "_attrs";
    }

    public String getRelate_svconf_attr(String attrgrpId, String attrId) {
        return "O2SVconf_" + attrgrpId + "_" + attrId;
    }


    public String getRelate_svconf_sv(String svConfId) {
        return "standardValueConfig_" + svConfId;
    }


    public String getAttrTemplateId(String columnId) {
        String id = "attrTemplate_" + columnId;
        return id;
    }

    public String getAttrgrpId(String columnId) {
        // Because the counter is shared, calls for c_1 and then c_2 give attrgrp_c_1_1 and
        // attrgrp_c_2_2.
        String id = "attrgrp_" + columnId + "_" + attrgrp;
        attrgrp++;
        return id;
    }

    public String getAttrId(String attrgrpId) {
        String id = attrgrpId + "_attr_" + attr;
        attr++;
        return id;
    }

    public String getSvId(String attrId) {
        String id = "sv_" + attrId + "_" + sv;
        sv++;
        return id;
    }

    public static String getSvConfId(String attrId) {
        String id = "svconf_" + attrId;
        return id;
    }

}
