/*
 * Imports product categories and category attributes from JSON rows into the column tree and the
 * attribute template, group and standard-value services. Each public method checks its input in
 * order and returns a MessageHelper error for the first missing field. Any exception is turned
 * into code "100" with the category path in the message, and success returns code "0" with the
 * created or reused ids. A category path such as "A|B" is walked one level at a time from a fixed
 * root, reusing a child with the same name and creating any that are missing. Attribute import
 * finds the category through its bound path, then finds or creates the template on that column and
 * the named group in it, refuses an attribute name the group already has, and adds the attribute
 * and its standard values.
 */
package net.taltevan.isone.modules.product.productimport.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.productimport.IProductCategoryImportExecutor;
import net.taltevan.isone.modules.product.tools.AttrInfoHelper;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NormalProductCategoryImportExecutor implements IProductCategoryImportExecutor {

    /**
     * The pipe is escaped because String.split takes a regex, and a bare "|" matches the empty
     * string, which would split between every character.
     */
    static String CATEGORY_SPLIT_FLAG = "\\|";

    /**
     * Builds the path under root "c_10000" for the fixed merchant "head_merchant". Because
     * isMainCategory is true, every column it creates gets its name path bound to its id, which
     * the attribute import later looks up. Returns the id of the last column in the path.
     */
    @Override
    public JSONObject doImportMainCategory(String userId, JSONObject jCategoryInfo, JSONObject jConfig) {
        JSONObject jResult = new JSONObject();
        // Declared outside the try so the catch block can name the category; if the failure
        // happens before the path is read, the catch replaces the blank value with "未知".
        String infoTitle = "";

        try {
            if (jCategoryInfo == null)
                return MessageHelper.getMessage("201", "必要的jCategoryInfo对象为空");

            String columnPathName = jCategoryInfo.optString("columnPathName");
            if (StringUtils.isBlank(columnPathName))
                return MessageHelper.getMessage("202", "商品分类为空");
            infoTitle = columnPathName;

            String merchantId = "head_merchant";
            String rootColumnId = "c_10000";
            // Passing false for isPerMerchant means lookups use the shared child list of each
            // parent, not a merchant-scoped one.
            String columnId = addColumn(columnPathName, rootColumnId, true, false, merchantId);

            jResult.put("code", "0");
            jResult.put("msg", "商品主分类导入成功");
            jResult.put("columnId", columnId);
            return jResult;
        } catch (Exception e) {
            // put declares JSONException, so it needs its own try; if that put throws, the
            // exception is dropped and the returned object may have no code.
            try {
                if (StringUtils.isBlank(infoTitle))
                    infoTitle = "未知";
                jResult.put("code", "100");
                jResult.put("msg", "商品【" + infoTitle + "】导入失败，原因是" + e.getMessage());
            } catch (JSONException e1) {
            }
        }
        return jResult;
    }

    /**
     * Same flow as the main-category import, but under root "c_9999", scoped to the given
     * merchant, and without path binding. Such columns therefore cannot be found through
     * getIdByPath.
     */
    @Override
    public JSONObject doImportCustomCategory(String merchantId, String userId, JSONObject jCategoryInfo,
                                             JSONObject jConfig) {
        JSONObject jResult = new JSONObject();
        String infoTitle = "";

        try {
            if (jCategoryInfo == null)
                return MessageHelper.getMessage("201", "必要的jCategoryInfo对象为空");

            String columnPathName = jCategoryInfo.optString("columnPathName");
            if (StringUtils.isBlank(columnPathName))
                return MessageHelper.getMessage("202", "商品分类为空");
            infoTitle = columnPathName;

            String rootColumnId = "c_9999";
            String columnId = addColumn(columnPathName, rootColumnId, false, true, merchantId);

            jResult.put("code", "0");
            jResult.put("msg", "商家自定义分类导入成功");
            jResult.put("columnId", columnId);
            return jResult;
        } catch (Exception e) {
            try {
                if (StringUtils.isBlank(infoTitle))
                    infoTitle = "未知";
                jResult.put("code", "100");
                jResult.put("msg", "商品【" + infoTitle + "】导入失败，原因是" + e.getMessage());
            } catch (JSONException e1) {
            }
        }
        return jResult;
    }

    /**
     * Builds one attribute from a row. It checks the required fields, resolves the category, then
     * finds or creates the template and group, and adds the attribute only if the group has none
     * with that name.
     */
    @Override
    public JSONObject doImportCategoryProperties(String userId, JSONObject jAttrInfo, JSONObject jConfig) {
        JSONObject jResult = new JSONObject();
        String infoTitle = "";

        try {
            if (jAttrInfo == null)
                return MessageHelper.getMessage("201", "必要的jAttrInfo对象为空");

            String columnPathName = jAttrInfo.optString("columnPathName");
            if (StringUtils.isBlank(columnPathName))
                return MessageHelper.getMessage("202", "属性所属商品主分类为空");
            infoTitle = columnPathName;

            String attrGroupName = jAttrInfo.optString("attrGroupName");
            if (StringUtils.isBlank(attrGroupName))
                return MessageHelper.getMessage("203", "属性组名称为空");

            String attrName = jAttrInfo.optString("attrName");
            if (StringUtils.isBlank(attrName))
                return MessageHelper.getMessage("204", "属性名称为空");

            String attrTypeName = jAttrInfo.optString("attrTypeName");
            if (StringUtils.isBlank(attrTypeName))
                return MessageHelper.getMessage("205", "属性类型为空");
            // Turns the display type name into a type id; the decimal branch below compares this
            // id with "attrtype_decimal".
            String attrType = AttrInfoHelper.getAttrTypeId(attrTypeName);

            // jConfig is read without a null check, so a null config throws here and ends in the
            // catch with code "100".
            boolean isNeedCheckPos = jConfig.optBoolean("isNeedCheckPos");
            String pos = AttrInfoHelper.getPos(jAttrInfo);
            // A missing position is an error (206) only when the config asks for the check;
            // otherwise it defaults to "100".
            if (StringUtils.isBlank(pos)) {
                if (isNeedCheckPos)
                    return MessageHelper.getMessage("206", "属性排序为空");
                pos = "100";
            }

            String userVisible = jAttrInfo.optString("userVisible");
            if (StringUtils.isBlank(userVisible))
                return MessageHelper.getMessage("207", "是否前台显示为空");

            String nullable = jAttrInfo.optString("nullable");
            if (StringUtils.isBlank(nullable))
                return MessageHelper.getMessage("208", "是否可为空为空");

            String multiLine = jAttrInfo.optString("multiLine");
            if (StringUtils.isBlank(multiLine))
                return MessageHelper.getMessage("209", "是否多行显示为空");

            String isSameStyleProperty = jAttrInfo.optString("isSameStyleProperty");
            if (StringUtils.isBlank(isSameStyleProperty))
                return MessageHelper.getMessage("210", "是否同款属性为空");

            String isInventoryPropertyValue = jAttrInfo.optString("isInventoryProperty");
            if (StringUtils.isBlank(isInventoryPropertyValue))
                return MessageHelper.getMessage("211", "是否库存属性为空");
            boolean isInventoryProperty = AttrInfoHelper.isInventoryProperty(isInventoryPropertyValue);

            String important = jAttrInfo.optString("important");
            if (StringUtils.isBlank(important))
                return MessageHelper.getMessage("212", "是否用于搜索为空");

            // Selection mode matters only when standard values exist. Inventory properties are
            // always multi-select, other attributes take the singleSelection field, and rows
            // without standard values keep the default true.
            boolean isSingleSelection = true;
            String standardValues = jAttrInfo.optString("standardValues");
            if (StringUtils.isNotBlank(standardValues)) {
                if (isInventoryProperty)
                    isSingleSelection = false;
                else {
                    String singleSelection = jAttrInfo.optString("singleSelection");
                    isSingleSelection = AttrInfoHelper.isSingleSelection(singleSelection);
                }
            }

            String defaultValue = jAttrInfo.optString("defaultValue");

            // The path must already be bound to an id, as addChildColumn does for main categories.
            // An unbound path gives error 214.
            String columnId = IsoneModulesEngine.productCategoryService.getIdByPath(columnPathName);
            if (StringUtils.isBlank(columnId))
                return MessageHelper.getMessage("214", "商品分类不存在");
            JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(columnId);
            if (jColumn == null)
                return MessageHelper.getMessage("215", "商品分类不存在");

            // The template and group are created here, before the duplicate check, so a row
            // rejected with 216 can still leave a new template or group behind.
            String attrTemplateId = getAttrTemplateId(columnPathName, jColumn);
            String attrGroupId = getAttrGroupId(attrGroupName, attrTemplateId);

            // Matches on exact name within the group only; the same name in another group is not a
            // duplicate.
            String attrId = getAttrId(attrGroupId, attrName);
            if (StringUtils.isNotBlank(attrId))
                return MessageHelper.getMessage("216", "属性已经存在，对应的属性ID为【" + attrId + "】");

            JSONObject jAttr = new JSONObject();
            jAttr.put("userVisible", AttrInfoHelper.isUserVisible(userVisible));
            jAttr.put("canBeEdit", true);
            jAttr.put("userOperation", "chooseorinput");
            jAttr.put("visible", true);
            jAttr.put("isSameStyleProperty", AttrInfoHelper.isSameStyleProperty(isSameStyleProperty));
            jAttr.put("isInventoryProperty", isInventoryProperty);
            jAttr.put("important", AttrInfoHelper.isImportant(important));
            jAttr.put("multiLine", AttrInfoHelper.isMultiLine(multiLine));
            jAttr.put("name", attrName);
            jAttr.put("nullable", AttrInfoHelper.isNullable(nullable));
            jAttr.put("type", attrType);
            jAttr.put("pos", String.valueOf(pos));
            jAttr.put("defaultValue", defaultValue.trim());
            // Decimal settings are stored only for the decimal type; other types get no limits.
            if (attrType.equals("attrtype_decimal")) {
                jAttr.put("decimalNum", AttrInfoHelper.getDecimalNum(jAttrInfo));
                jAttr.put("lowLimit", AttrInfoHelper.getLowLimit(jAttrInfo));
                jAttr.put("hiLimit", AttrInfoHelper.getHiLimit(jAttrInfo));
            }

            // The attribute must exist first, because its id keys the standard-value config.
            attrId = addAttr(attrGroupId, jAttr);
            addStandardValues(attrGroupId, attrId, attrName, jAttrInfo, isSingleSelection);

            jResult.put("code", "0");
            jResult.put("msg", "商家分类属性导入成功");
            jResult.put("attrTemplateId", attrTemplateId);
            jResult.put("attrGroupId", attrGroupId);
            jResult.put("attrId", attrId);
            return jResult;
        } catch (Exception e) {
            try {
                if (StringUtils.isBlank(infoTitle))
                    infoTitle = "未知";
                jResult.put("code", "100");
                jResult.put("msg", "商品【" + infoTitle + "】导入失败，原因是" + e.getMessage());
            } catch (JSONException e1) {
            }
        }
        return jResult;
    }


    // -----------------------------------------------------
    // 私有接口
    // -----------------------------------------------------

    private String addColumn(String columnPathName, String rootColumnId, boolean isMainCategory,
                             boolean isPerMerchant, String merchantId) throws Exception {
        // Example: "服装 | 男装" splits into "服装 " and " 男装", and each part is trimmed when used as a
        // level name.
        String[] cns = columnPathName.split(CATEGORY_SPLIT_FLAG);

        // Each level's id becomes the parent of the next, so for "A|B" the method creates or finds
        // A under the root, then B under A, and returns B's id.
        String parentId = rootColumnId;
        for (int i = 0; i < cns.length; i++) {
            String rootName = cns[i];
            parentId = addChildColumn(parentId, rootName.trim(), isMainCategory, isPerMerchant, merchantId);
        }

        return parentId;
    }

    /**
     * Finds a child by name under parentId or creates it. Existing columns are returned unchanged,
     * so importing the same path again adds nothing.
     */
    private String addChildColumn(String parentId, String columnName, boolean isMainCategory,
                                  boolean isPerMerchant, String merchantId) throws Exception {
        JSONObject jColumn;
        if (isPerMerchant)
            jColumn = getCustomColumn(merchantId, parentId, columnName);
        else
            jColumn = getColumn(parentId, columnName);
        if (jColumn == null) {
            jColumn = initColumn(columnName, parentId, isPerMerchant, merchantId);
            String id = IsoneBaseEngine.columnService.addToColumn(parentId, jColumn);
            // The new id is written back so the shared return statement yields it for both new and
            // existing columns.
            jColumn.put("id", id);

            if (isMainCategory) {
                // The path is built from the names below "c_10000" and joined with "|", the same
                // form as an imported columnPathName, so getIdByPath can find it later.
                String path = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(id,
                        "c_10000", "|");
                IsoneModulesEngine.productCategoryService.bindPath2Id(path, id);
            }
        }
        return jColumn.optString("id");
    }

    /**
     * Returns the first child whose name equals columnName exactly, or null when none matches.
     */
    private JSONObject getColumn(String parentId, String columnName) throws Exception {
        List<JSONObject> children = IsoneBaseEngine.columnService.getAllColumnChildren(parentId);
        for (JSONObject jColumn : children) {
            String name = jColumn.optString("name");
            if (name.equals(columnName))
                return jColumn;
        }
        return null;
    }

    /**
     * Same search as getColumn, but over the children listed for the given merchant.
     */
    private JSONObject getCustomColumn(String merchantId, String parentId, String columnName) throws Exception {
        List<JSONObject> children = IsoneBaseEngine.columnService.getAllColumnChildren(merchantId, parentId);
        for (JSONObject jColumn : children) {
            String name = jColumn.optString("name");
            if (name.equals(columnName))
                return jColumn;
        }
        return null;
    }

    /**
     * Builds the record for a new column. merchantId is set for both kinds, and only the column
     * type and the isPerMerchant flag differ.
     */
    private JSONObject initColumn(String name, String parentId,
                                  boolean isPerMerchant, String merchantId) throws Exception {
        JSONObject column = new JSONObject();
        column.put("name", name);
        column.put("title", name);
        column.put("parentId", parentId);
        column.put("pos", "100");
        column.put("isBlankLink", "1");
        column.put("isShow", "1");
        column.put("merchantId", merchantId);
        if (isPerMerchant) {
            column.put("columntype", "coltype_m_productList");
            column.put("isPerMerchant", true);
        } else {
            column.put("columntype", "coltype_standardProduct");
        }
        return column;
    }

    /**
     * Reuses the template only when the column names one and it still exists. Otherwise a template
     * named after the path is created, and its id is read back from the object passed to
     * addTemplate and saved on the column.
     */
    private String getAttrTemplateId(String columnPathName, JSONObject jColumn) throws Exception {
        String attrTemplateId = jColumn.optString("attrTemplateId");
        if (StringUtils.isNotBlank(attrTemplateId)) {
            JSONObject jAttrTemplate =
                    IsoneBaseEngine.attrTemplateService.getAttrTemplate(attrTemplateId);
            if (jAttrTemplate == null) {
                jAttrTemplate = new JSONObject();
                jAttrTemplate.put("name", columnPathName);
                IsoneBaseEngine.attrTemplateService.addTemplate(null, "col_DynaAttrMgt", jAttrTemplate);
                attrTemplateId = jAttrTemplate.optString("id");

                jColumn.put("attrTemplateId", attrTemplateId);
                IsoneBaseEngine.columnService.saveColumn(jColumn);
            }
        } else {
            JSONObject jAttrTemplate = new JSONObject();
            jAttrTemplate.put("name", columnPathName);
            IsoneBaseEngine.attrTemplateService.addTemplate(null, "col_DynaAttrMgt", jAttrTemplate);
            attrTemplateId = jAttrTemplate.optString("id");

            jColumn.put("attrTemplateId", attrTemplateId);
            IsoneBaseEngine.columnService.saveColumn(jColumn);
        }
        return attrTemplateId;
    }

    /**
     * Returns the id of the first group in the template with this exact name. A null list counts
     * as empty, and if nothing matches, a new group at position 100 is created and linked into the
     * template.
     */
    private String getAttrGroupId(String attrGroupName, String attrTemplateId) throws Exception {
        List<JSONObject> groups = IsoneBaseEngine.attrTemplateService.getAttrGroups(attrTemplateId);
        if (null != groups)
            for (JSONObject jGroup : groups) {
                if (jGroup.optString("name").equals(attrGroupName))
                    return jGroup.optString("id");
            }

        int pos = 100;
        JSONObject jAttrGroup = new JSONObject();
        jAttrGroup.put("name", attrGroupName);
        jAttrGroup.put("pos", String.valueOf(pos));
        IsoneBaseEngine.dynaAttrGroupService.newAttrGroup(jAttrGroup);
        String groupId = jAttrGroup.optString("id");
        IsoneBaseEngine.attrTemplateService.addAttrGroupToTemplate(attrTemplateId, groupId, pos);
        return groupId;
    }

    /**
     * Returns null when no attribute in the group has this name; the caller treats a blank result
     * as absent.
     */
    private String getAttrId(String attrGroupId, String attrName) throws Exception {
        List<JSONObject> attrs = IsoneBaseEngine.dynaAttrService.getGroupAttrs(attrGroupId);
        if (null != attrs)
            for (JSONObject jAttr : attrs) {
                if (jAttr.optString("name").equals(attrName))
                    return jAttr.optString("id");
            }
        return null;
    }

    /**
     * Creates the attribute, then links the same JSON object to the group; the id comes from the
     * create call.
     */
    private String addAttr(String attrGroupId, JSONObject jAttr) throws Exception {
        String attrId = IsoneBaseEngine.dynaAttrService.addAttr(jAttr);
        IsoneBaseEngine.dynaAttrService.addOrUpdateAttrToGroup(attrGroupId, jAttr);
        return attrId;
    }

    /**
     * Does nothing for blank input. Otherwise it saves one config named after the attribute and
     * adds each distinct value under it.
     */
    private void addStandardValues(String attrGroupId, String attrId, String attrName,
                                   JSONObject jAttrInfo, boolean isSingleSelection) throws Exception {
        String standardValues = jAttrInfo.optString("standardValues").trim();
        if (StringUtils.isBlank(standardValues))
            return;

        String otherSelection = jAttrInfo.optString("otherSelection");

        JSONObject jSvConfig = new JSONObject();
        jSvConfig.put("name", attrName + "_标准值");
        jSvConfig.put("singleSelection", isSingleSelection);
        jSvConfig.put("otherSelection", AttrInfoHelper.isOtherSelection(otherSelection));
        IsoneBaseEngine.standardValueService.saveStandardValueConfig(attrGroupId, attrId, jSvConfig);
        // The config id is read from the object that was passed to saveStandardValueConfig.
        String configId = jSvConfig.optString("id");

        // values may be separated by ";" or "|"; use whichever yields more parts
        Set<String> allValues = new LinkedHashSet<String>();
        // Example: "红;绿|蓝" gives two parts with either separator, and a tie keeps the ";" split,
        // so the values are "红" and "绿|蓝".
        String[] values1 = standardValues.split("[;]");
        String[] values2 = standardValues.split("\\|");
        if (values2.length > values1.length)
            values1 = values2;
        for (int i = 0; i < values1.length; i++) {
            String value = values1[i].trim();
            // Blank parts are skipped. The LinkedHashSet drops repeats after trimming and keeps
            // first-seen order, so "S; M ;S" gives S, M.
            if (StringUtils.isBlank(value))
                continue;
            allValues.add(value);
        }
        // Positions start at 100 and go up by one per distinct value, so S gets 100 and M gets
        // 101.
        int pos = 100;
        for (String value : allValues) {
            JSONObject jValue = new JSONObject();
            jValue.put("name", value);
            jValue.put("value", value);
            jValue.put("pos", String.valueOf(pos++));
            IsoneBaseEngine.standardValueService.addStandardValue(configId, jValue);
        }
    }
}
