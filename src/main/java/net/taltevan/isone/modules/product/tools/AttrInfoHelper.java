/*
 * Converts the text of an attribute definition into model values. It maps Chinese type labels to
 * attrtype_ ids and the Chinese yes/no strings "是"/"否" to booleans. Numeric fields are checked for
 * format but returned as their original strings.
 */
package net.taltevan.isone.modules.product.tools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AttrInfoHelper {

    /**
     * Matches the exact label with no trimming. Nine labels are recognised; anything else,
     * including a label with stray spaces, throws an exception naming it. A null argument throws
     * NullPointerException.
     */
    public static String getAttrTypeId(String attrTypeName) throws Exception {
        if (attrTypeName.equals("文字")) {
            return "attrtype_text";
        } else if (attrTypeName.equals("数字")) {
            return "attrtype_decimal";
        } else if (attrTypeName.equals("数字范围")) {
            return "attrtype_decimal_range";
        } else if (attrTypeName.equals("图片")) {
            return "attrtype_pic";
        } else if (attrTypeName.equals("图片列表")) {
            return "attrtype_piclist";
        } else if (attrTypeName.equals("文件列表")) {
            return "attrtype_filelist";
        } else if (attrTypeName.equals("日期")) {
            return "attrtype_date";
        } else if (attrTypeName.equals("日期范围")) {
            return "attrtype_date_range";
        } else if (attrTypeName.equals("栏目单选")) {
            return "attrtype_singlecolumn";
        } else {
            throw new Exception("属性类型【" + attrTypeName + "】不存在");
        }
    }


    /**
     * optString gives "" for a missing key, and blank values skip the check, so callers must treat
     * "" as unset. Long.parseLong rejects "3.5" and " 7" (leading space), and those throw.
     */
    public static String getPos(JSONObject jAttrInfo) throws Exception {
        String pos = jAttrInfo.optString("pos");
        if (StringUtils.isNotBlank(pos)) {
            try {
                long lPos = Long.parseLong(pos);
            } catch (NumberFormatException e) {
                throw new Exception("排序【" + pos + "】格式不正确，必须为整数");
            }
        }
        return pos;
    }

    /**
     * Defaults to true: only the exact string "否" gives false, so blank or unexpected text counts
     * as visible; null throws NullPointerException.
     */
    public static boolean isUserVisible(String userVisible) throws Exception {
        if (userVisible.equals("否")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Defaults to false: only the exact string "是" gives true. The next four flag methods follow
     * the same rule.
     */
    public static boolean isSameStyleProperty(String isSameStyleProperty) throws Exception {
        if (isSameStyleProperty.equals("是")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isInventoryProperty(String isInventoryProperty) throws Exception {
        if (isInventoryProperty.equals("是")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isImportant(String important) throws Exception {
        if (important.equals("是")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isMultiLine(String multiLine) throws Exception {
        if (multiLine.equals("是")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same default-true rule as isUserVisible: anything but the exact "否" means nullable.
     */
    public static boolean isNullable(String nullable) throws Exception {
        if (nullable.equals("否")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Also default-true: only the exact "否" gives false.
     */
    public static boolean isSingleSelection(String singleSelection) throws Exception {
        if (singleSelection.equals("否")) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isOtherSelection(String otherSelection) throws Exception {
        if (otherSelection.equals("是")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any long passes, including negatives such as "-2"; blank is returned as is.
     */
    public static String getDecimalNum(JSONObject jAttrInfo) throws Exception {
        String decimalNum = jAttrInfo.optString("decimalNum");
        if (StringUtils.isNotBlank(decimalNum)) {
            try {
                long lDecimalNum = Long.parseLong(decimalNum);
            } catch (NumberFormatException e) {
                throw new Exception("小数位数【" + decimalNum + "】格式不正确，必须为整数");
            }
        }
        return decimalNum;
    }

    /**
     * Double.parseDouble accepts forms such as "1e3", "NaN" or " 5 " with spaces, and the text is
     * returned untouched in its original form.
     */
    public static String getLowLimit(JSONObject jAttrInfo) throws Exception {
        String lowLimit = jAttrInfo.optString("lowLimit");
        if (StringUtils.isNotBlank(lowLimit)) {
            try {
                double dLowLimit = Double.parseDouble(lowLimit);
            } catch (NumberFormatException e) {
                throw new Exception("最小值【" + lowLimit + "】格式不正确，必须为小数或者整数");
            }
        }
        return lowLimit;
    }

    /**
     * Validated the same way as getLowLimit, independently of it.
     */
    public static String getHiLimit(JSONObject jAttrInfo) throws Exception {
        String hiLimit = jAttrInfo.optString("hiLimit");
        if (StringUtils.isNotBlank(hiLimit)) {
            try {
                double dHiLimit = Double.parseDouble(hiLimit);
            } catch (NumberFormatException e) {
                throw new Exception("最大值【" + hiLimit + "】格式不正确，必须为小数或者整数");
            }
        }
        return hiLimit;
    }


}
