/*
 * Turns a spreadsheet of category attributes into one JavaScript-literal array of
 * putobject/putlist records, plus a text file that pairs leaf columns with attribute templates.
 * execute runs its steps in a fixed order: it validates the paths, opens the reader and the
 * appending relate writer, maps every column's name path to its id, and then walks the sheet rows.
 * A row may open a column block, start an attribute group, and define an attribute with a type,
 * flags and standard values. Rows under a global_ column define shared attributes; a later row
 * references one by putting that same global_ value in its name cell. After the rows, the column
 * tree under rootColumnId is walked to build one template per leaf from the groups of every column
 * on its path, and all collected records are written to filePathWriter. The id counters set before
 * the call advance as ids are issued and are returned as the result.
 */
package net.taltevan.isone.importtools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.importtools.ExcelUtil.MSExcelReader;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PigeonAttributeJSBuild {
    private String filePathReader;
    private String filePathWriter;
    /**
     * Target of the columnId,templateId lines, opened in append mode; checkup does not check it.
     */
    private String filePathRelate;
    /**
     * Column whose subtree columnParse walks to build templates.
     */
    private String rootColumnId;

    /**
     * Next numbers for generated ids: each getter uses the current value and then increments it,
     * so the first attribute id is attr_ followed by the value given to setAttrId, or 0 if it was
     * never set.
     */
    private int attrTemplateId;
    private int attrgrpId;
    private int attrId;
    private int svId;

    /**
     * Passed to the column service when building the name paths used as keys of allColumnMap.
     */
    private String defaultFromId;

    /**
     * One entry per template, emitted as the attrtemplates_col_DynaAttrMgt list.
     */
    private List<Map<String, String>> templateList;

    /**
     * Group id to the ids of its attributes in sheet order; LinkedHashMap keeps that order for the
     * _attrs lists.
     */
    private Map<String, List<String>> attrgrpMap;
    /**
     * Column id to the group ids defined in its block; columnParse reads it for each column on a
     * leaf's path.
     */
    private Map<String, List<String>> columnMap;
    /**
     * Shared attribute fields keyed by the global_ value from the column cell, with the raw
     * standard-value cell kept under standardValue.
     */
    private Map<String, Map<String,String>> commonAttrMap;

    /**
     * Rendered records in emission order; they are joined and written only at the end of
     * executeProcess.
     */
    private List<String> listJSObject;

    /**
     * Writer for filePathRelate, open for the whole run; templateRelating writes to it.
     */
    private OutputStreamWriter osw;
    private MSExcelReader mser;

    /**
     * Trimmed column name path to column id, filled by initAllColumnToMap.
     */
    private Map<String, String> allColumnMap;

    /**
     * initAllColumnToMap must run before the rows are read, because column cells are resolved
     * through it. The finally block closes the relate writer even when a row throws. The returned
     * map holds the next unused counter values.
     */
    public Map execute() throws Exception {
        checkup();
        init();
        initAllColumnToMap();
        try {
            executeProcess();
        } finally {
            if (osw != null) {
                osw.close();
            }
        }
        return executeResult();
    }

    private void checkup()throws Exception{
        // A null filePathRelate is not caught here; it fails later, when init opens the writer.
        if(StringUtils.isBlank(filePathReader) || StringUtils.isBlank(filePathWriter)){
            throw new NullPointerException("Argument failed to load..");
        }
    }

    private void init() throws Exception {
        mser = new MSExcelReader(filePathReader);
        listJSObject = new ArrayList<String>();
        templateList = new ArrayList<Map<String, String>>();
        columnMap = new LinkedHashMap<String, List<String>>();
        attrgrpMap = new LinkedHashMap<String, List<String>>();
        commonAttrMap = new LinkedHashMap<String, Map<String, String>>();
        // Append mode: each run adds its pairs after those already in the file.
        osw = new OutputStreamWriter(new FileOutputStream(new File(filePathRelate), true), encode_utf8);
    }

    private void executeProcess() throws Exception {
        // Rows come in the map's iteration order; the first row is a header and is skipped.
        Map<Integer, List<String>> map = mser.getSheetData();

        List<Map<String, String>> attrgrpList = new ArrayList<Map<String, String>>();
        List<Map<String, String>> attrList = new ArrayList<Map<String, String>>();

        String columnIdGlobal = null;
        String attrgrpIdGlobal = null;
        String attrIdGlobal = null;

        // Trace: a row that opens a column raises this to 101 and then case 0 sets it back to 100;
        // the next row without a column cell gets 101.
        int attrPos = 100;
        boolean isExecute = true;
        for (List<String> values : map.values()) {
            if (isExecute) {
                isExecute = false;
                continue;
            }
            if(values.isEmpty()){
                continue;
            }


            // Reset for every row; cells 2 to 6 fill these values, and case 6 reads them when it
            // builds the attribute.
            String attributeType = null;
            String attributeName = "";

            boolean isImportantProperty = false;
            boolean isInventoryProperty = false;
            boolean isUserVisible = false;


            /**
             * attrPos advances per row and restarts at 100 for each new column;
             * avPos restarts at 100 for each row's standard values
             */
            attrPos++;
            int avPos = 100;
            int valSize = values.size();
            for (int i = 0; i < valSize; i++) {
                String value = values.get(i).trim();
                // A blank or literal null cell skips its case entirely. A row without a column
                // cell stays in the previous column block, a row without a group cell adds to the
                // previous group, and a row without a cell at index 6 creates no attribute.
                if (StringUtils.isBlank(value) || "null".equals(value)) {
                    //ignore the null cell
                    continue;
                }
                value = value.replace("\n", "");
                switch (i) {
                    case 0:
                        attrPos = 100;
                        columnIdGlobal = value;
                        if (!columnIdGlobal.startsWith(CONST_SIGN_GLOBAL)) {
                            // Names are matched against the trimmed name paths from
                            // initAllColumnToMap. An unknown name stops the whole import before
                            // anything is written to either output.
                            String cId = allColumnMap.get(columnIdGlobal.trim());
                            if (StringUtils.isBlank(cId)) {
                                System.out.println("columnName=" + columnIdGlobal + "====================================================================");
                                throw new NullPointerException("can not find columnId ,columnName= " + columnIdGlobal);
                            }
                            // A column named again in a later block gets a fresh list, which drops
                            // the groups recorded for it earlier.
                            columnMap.put(cId, new ArrayList<String>());
                        }
                        continue;
                    case 1:
                        // Every group cell creates a new group, even if the same name appeared
                        // before.
                        String attrgrpId = getAttrgrpId();
                        listJSObject.add(PigeonJScript.getObject(attrgrpId, PigeonMaps.getMapStandard(attrgrpId, value)));
                        // Groups under a global_ block belong to no column, so no template picks
                        // them up.
                        if (!columnIdGlobal.startsWith(CONST_SIGN_GLOBAL)) {
                            String c_Id = allColumnMap.get(columnIdGlobal.trim());
                            List<String> attrgrpIdList = columnMap.get(c_Id);
                            attrgrpIdList.add(attrgrpId);
                        }

                        attrgrpList.add(PigeonMaps.getMapValue(attrgrpId, attrgrpId));
                        // Later rows without a group cell attach their attributes to this group.
                        attrgrpIdGlobal = attrgrpId;

                        attrgrpMap.put(attrgrpId, new ArrayList<String>());
                        continue;
                    case 2:
                        attributeName = value;
                        // A name starting with global_ references a shared attribute stored under
                        // a column cell with exactly that value. Its plain id is added to the
                        // current group, and the break below hands the row to the block after the
                        // switch.
                        if(attributeName.startsWith(CONST_SIGN_GLOBAL)){
                            Map<String,String> commonAttr = commonAttrMap.get(attributeName);
                            List<String> attrIdList = attrgrpMap.get(attrgrpIdGlobal);
                            if(attrIdList !=null){
                                attrIdList.add(commonAttr.get("id"));
                            }
                        }
                        // Ordinary names pass through the post-switch check, which does nothing
                        // for them, and the loop goes on to the next cell.
                        break;
                    case 3:
                        // Unknown type labels fall back to attrtype_text.
                        Map<String, String> attributeTypeMap = PigeonMaps.getMapFileType();
                        if (attributeTypeMap.containsKey(value)) {
                            attributeType = attributeTypeMap.get(value);
                        } else {
                            attributeType = "attrtype_text";
                        }
                        continue;
                    case 4:
                        // An attribute is marked important only when this cell is 是 and the row
                        // also has standard values in cell 7.
                        if ("是".equals(value) && valSize > 7 && StringUtils.isNotBlank(values.get(7))) {
                            isImportantProperty = true;
                        }
                        continue;
                    case 5:
                        if ("是".equals(value)) {
                            isInventoryProperty = true;
                        }
                        continue;
                    case 6:
                        if ("是".equals(value)) {
                            isUserVisible = true;
                        }
                        String defaultValue = "";
                        // The default value is taken from the standard-value cell: for example,
                        // ",S,M" splits into ["", "S", "M"]; the first part is blank, so the
                        // default is S.
                        if (valSize > 7 && StringUtils.isNotBlank(values.get(7))) {
                            String[] standardValues = parseSvs(values.get(7).trim());

                            defaultValue = standardValues[0];
                            if (StringUtils.isBlank(defaultValue) && standardValues.length > 1) {
                                defaultValue = standardValues[1];
                            }
                        }

                        // The attribute id is issued only here, so a row gets one only when its
                        // cell at index 6 is filled.
                        String attrId = getAttrId();

                        Map<String, String> attrMap = PigeonMaps.getMapAttr(attrId, String.valueOf(attrPos), attributeName);
                        if (isImportantProperty) {
                            attrMap.put("important", "true");
                        }
                        if (isInventoryProperty) {
                            attrMap.put("isInventoryProperty", "true");
                        }
                        if (isUserVisible) {
                            attrMap.put("userVisible", "true");
                        }
                        attrMap.put("type", attributeType);
                        attrMap.put("defaultValue", defaultValue);

                        // A global_ block stores a copy of the fields plus the raw cell 7 text,
                        // keyed by the block's column value; a later definition under the same
                        // value replaces it.
                        if(columnIdGlobal.startsWith(CONST_SIGN_GLOBAL)){
                            Map<String,String> tempAttrMap = new LinkedHashMap<String,String>();
                            Set<String> keys = attrMap.keySet();
                            Iterator it = keys.iterator();
                            while (it.hasNext()){
                                String key = (String) it.next();
                                tempAttrMap.put(key,attrMap.get(key));
                            }
                            tempAttrMap.put("standardValue", valSize > 7 ? values.get(7) : null);
                            commonAttrMap.put(columnIdGlobal,tempAttrMap);
                        }

                        // The unprefixed attribute is always emitted and added to allattrs;
                        // standard values link to the group-prefixed copy below.
                        listJSObject.add(PigeonJScript.getObject(attrId, attrMap));

                        List<String> attrIdList = attrgrpMap.get(attrgrpIdGlobal);
                        if (attrIdList != null) {
                            attrIdList.add(attrId);
                        }

                        attrList.add(PigeonMaps.getMapValue(attrId, attrId));

                        // For regular columns, a second record with the id group_attr (for example
                        // attrgrp_3_attr_12) is emitted with the same fields.
                        if (!columnIdGlobal.startsWith(CONST_SIGN_GLOBAL)) {
                            attrId = attrgrpIdGlobal + "_" + attrId;
                            attrMap = PigeonMaps.getMapAttr(attrId, String.valueOf(attrPos), attributeName);
                            if (isImportantProperty) {
                                attrMap.put("important", "true");
                            }
                            if (isInventoryProperty) {
                                attrMap.put("isInventoryProperty", "true");
                            }
                            if (isUserVisible) {
                                attrMap.put("userVisible", "true");
                            }
                            attrMap.put("type", attributeType);
                            attrMap.put("defaultValue", defaultValue);

                            listJSObject.add(PigeonJScript.getObject(attrId, attrMap));

                            // Case 7 links standard values to this prefixed id. A row whose cell 6
                            // is blank leaves it pointing at the previous row's attribute.
                            attrIdGlobal = attrId;
                        }

                        continue;
                    case 7:
                        // Standard values of a shared attribute are emitted once per reference, by
                        // the block after the switch.
                        if (columnIdGlobal.startsWith(CONST_SIGN_GLOBAL)) {
                            continue;
                        }

                        // Each value gets an sv record with position avPos and a list entry keyed
                        // from avPos; positions run 100, 101, ... within the row.
                        List<Map<String, String>> svList = new ArrayList<Map<String, String>>();
                        String[] standardValues = parseSvs(value);

                        for (String svValue : standardValues) {
                            svValue = svValue.replace("\n", "");
                            String svId = getSvId();

                            listJSObject.add(PigeonJScript.getObject(svId, PigeonMaps.getMapSv(svId, svValue.trim(), String.valueOf(avPos))));
                            svList.add(PigeonMaps.getMapValue(CommonTools.getComparableString(avPos, 4), svId));

                            avPos++;
                        }

                        // The svconf record names the value set and is single-select unless the
                        // attribute is an inventory property. An O2SVconf record ties it to the
                        // attribute, and a standardValueConfig list holds the values.
                        String svId = getSVconfId(attrIdGlobal);
                        String singleSelection = "true";

                        if (isInventoryProperty) {
                            singleSelection = "false";
                        }

                        // Uses the raw name cell; since cell 7 exists, index 2 does too.
                        String name = values.get(2).replace("\n", "");

                        listJSObject.add(PigeonJScript.getObject(svId, PigeonMaps.getMapSingle(svId, name.trim(), singleSelection)));
                        String O2SVconfId = getO2SVconfId(attrIdGlobal);

                        listJSObject.add(PigeonJScript.getObject(O2SVconfId, PigeonMaps.getMapConfig(O2SVconfId, svId)));
                        // There is no break here, so control falls into default and then into the
                        // post-switch check.
                        listJSObject.add(PigeonJScript.getList(getStandardValueConfigId(svId), svList));
                    default:
                        break;
                }

                // Emits the referenced common attribute under a group-prefixed id. A copy of the
                // stored map is changed: id becomes the prefixed one and standardValue is removed,
                // so a later reference to the same name starts from the stored values.
                if(attributeName.startsWith(CONST_SIGN_GLOBAL)){
                    Map<String,String> commonAttr = new LinkedHashMap<String,String>(commonAttrMap.get(attributeName));
                    String standardVal = commonAttr.get("standardValue");
                    String realAttrId = attrgrpIdGlobal +"_"+ commonAttr.get("id");
                    commonAttr.put("id",realAttrId);
                    commonAttr.remove("standardValue");
                    listJSObject.add(PigeonJScript.getObject(realAttrId, commonAttr));

                    // Values are rebuilt from the stored raw cell, so each reference gets new sv
                    // ids and its own svconf keyed by the prefixed id.
                    if(StringUtils.isNotBlank(standardVal) && !"null".equals(standardVal)){
                        List<Map<String, String>> svList = new ArrayList<Map<String, String>>();
                        String[] standardValues = parseSvs(standardVal);

                        for (String svValue : standardValues) {
                            svValue = svValue.replace("\n", "");
                            String svId = getSvId();

                            listJSObject.add(PigeonJScript.getObject(svId, PigeonMaps.getMapSv(svId, svValue.trim(), String.valueOf(avPos))));
                            svList.add(PigeonMaps.getMapValue(CommonTools.getComparableString(avPos, 4), svId));

                            avPos++;
                        }

                        String svId = getSVconfId(realAttrId);
                        String singleSelection = "true";

                        // Single selection follows the inventory flag stored with the definition,
                        // not the flags of the referencing row.
                        if ("true".equals(commonAttr.get("isInventoryProperty"))) {
                            singleSelection = "false";
                        }

                        String name = commonAttr.get("name");

                        listJSObject.add(PigeonJScript.getObject(svId, PigeonMaps.getMapSingle(svId, name.trim(), singleSelection)));
                        String O2SVconfId = getO2SVconfId(realAttrId);

                        listJSObject.add(PigeonJScript.getObject(O2SVconfId, PigeonMaps.getMapConfig(O2SVconfId, svId)));
                        listJSObject.add(PigeonJScript.getList(getStandardValueConfigId(svId), svList));
                    }
                    // Ends the row: cells after the name in a reference row are ignored.
                    break;
                }
            }

        }

        // Groups with no attributes produce no _attrs list.
        for (String attrgrpId : attrgrpMap.keySet()) {
            List<String> attrIdList = attrgrpMap.get(attrgrpId);
            if (attrIdList.isEmpty()) {
                continue;
            }
            List<Map<String, String>> attrLists = new ArrayList<Map<String, String>>();

            // Starts at 99 so that the first attribute key is built from 100.
            int key = 99;
            for (String attrId : attrIdList) {
                key++;
                attrLists.add(PigeonMaps.getMapValue(CommonTools.getComparableString(key, 4), attrId));
            }
            listJSObject.add(PigeonJScript.getList(attrgrpId + "_attrs", attrLists));
        }


        // Runs after all rows, because columnMap must hold every column's groups before templates
        // are assembled.
        columnParse(IsoneBaseEngine.columnService.getAllColumnChildren(rootColumnId), rootColumnId, "");


        if (templateList.size() > 0) {
            listJSObject.add(PigeonJScript.getList(PigeonGlobalId.attrtemplates_col_DynaAttrMgt, templateList));
        }

        if (attrgrpList.size() > 0) {
            listJSObject.add(PigeonJScript.getList(PigeonGlobalId.allAttrGroups, attrgrpList));
        }
        listJSObject.add(PigeonJScript.getList(PigeonGlobalId.allattrs, attrList));

        // The result file is overwritten, unlike the relate file.
        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(new File(filePathWriter)), encode_utf8);
        osw.write(PigeonJScript.builderJScriptObject(listJSObject));
        osw.close();
        this.osw.close();
    }

    /**
     * Recursive walk: ids is the comma-joined path of column ids from the root, and name joins the
     * child names with _, leaving out the root's name. At a leaf, the groups of every column on
     * the path are gathered root first, then reversed so the leaf's own groups lead. For example,
     * the path r,a,b with r->[g1] and b->[g2,g3] gives g3, g2, g1 with keys built from 100, 101,
     * 102. A failing child is printed and skipped.
     */
    private void columnParse(List<JSONObject> list, String ids, String name) {

        if (list.isEmpty()) {
            List<String> attrgrpLists = new ArrayList<String>();
            String[] columnIdArray = ids.split(",");
            for (String columnId : columnIdArray) {
                if (columnMap.containsKey(columnId)) {
                    attrgrpLists.addAll(columnMap.get(columnId));
                }
            }

            if (!attrgrpLists.isEmpty()) {
                String attrTemplateId = getAttrTemplateId();

                // The template is named by the path name plus a fixed suffix; a root without
                // children gets just the suffix.
                listJSObject.add(PigeonJScript.getObject(attrTemplateId, PigeonMaps.getMapStandard(attrTemplateId, name + "属性模板")));
                templateList.add(PigeonMaps.getMapValue(attrTemplateId, attrTemplateId));

                // The relate line uses the leaf column, which is the last id on the path.
                templateRelating(columnIdArray[columnIdArray.length - 1], attrTemplateId);

                Collections.reverse(attrgrpLists);
                List<Map<String, String>> attrgrpList = new ArrayList<Map<String, String>>();
                int key = 99;
                for (String attrgrpId : attrgrpLists) {
                    key++;
                    attrgrpList.add(PigeonMaps.getMapValue(CommonTools.getComparableString(key, 4), attrgrpId));
                }
                listJSObject.add(PigeonJScript.getList(attrTemplateId, attrgrpList));
            }
        } else {
            for (JSONObject object : list) {
                try {
                    String columnId = object.optString("id");

                    // The first level below the root starts the name; deeper levels append _ and
                    // their own name.
                    String columnName = new String(name.toString());
                    if (columnName.length() > 0) {
                        columnName += "_" + object.optString("name");
                    } else {
                        columnName = object.optString("name");
                    }
                    columnParse(IsoneBaseEngine.columnService.getAllColumnChildren(columnId), ids + "," + columnId, columnName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Write failures are printed and not rethrown, so a template can be emitted without its relate
     * line.
     */
    private void templateRelating(String columnId, String attrTemplateId) {
        try {
            osw.write(columnId + "," + attrTemplateId + "\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reports the counters after the run, which are the next numbers each getter would use; a
     * caller can pass them back through the setters to continue the numbering.
     */
    private Map executeResult() {
        Map result = new LinkedHashMap();
        result.put("attrTemplateId", attrTemplateId);
        result.put("attrgrpId", attrgrpId);
        result.put("attrId", attrId);
        result.put("svId", svId);

        return result;

    }

    // the first delimiter that splits the value into several parts wins
    private String[] parseSvs(String rowValue) {
        // Example: "S|M|L" has no comma of either kind, so the pipe gives [S, M, L]; "a,b/c"
        // splits on the comma first, into [a, b/c]. String.split drops trailing empty parts, so
        // "a," yields one part and the check falls through to the next delimiter.
        int i = 1;
        String[] val = null;
        if (rowValue.split(",").length > i) {
            val = rowValue.split(",");
            i = val.length;
        } else if (rowValue.split("，").length > i) {
            val = rowValue.split("，");
            i = val.length;
        } else if (rowValue.split("\\|").length > i) {
            val = rowValue.split("\\|");
            i = val.length;
        } else if (rowValue.split("、").length > i) {

            val = rowValue.split("、");
            i = val.length;
        } else if (rowValue.split("；").length > i) {
            val = rowValue.split("；");
            i = val.length;
        } else if (rowValue.split("/").length > i) {
            val = rowValue.split("/");
            i = val.length;
        } else {
            val = new String[]{rowValue};
        }

        return val;
    }

    /**
     * Returns the id for the current counter and then increments it: with attrTemplateId at 7, the
     * call returns attrTemplate_7 and leaves the counter at 8.
     */
    private String getAttrTemplateId() {
        String str = "attrTemplate_" + String.valueOf(attrTemplateId);
        attrTemplateId++;
        return str;
    }

    private String getAttrgrpId() {
        String str = "attrgrp_" + String.valueOf(attrgrpId);
        attrgrpId++;
        return str;
    }

    private String getAttrId() {
        String str = "attr_" + String.valueOf(attrId);
        attrId++;
        return str;
    }

    private String getSvId() {
        String str = "sv_" + String.valueOf(svId);
        svId++;
        return str;
    }

    /**
     * Keys every descendant of c_10000 by its trimmed name path, built by the column service with
     * || as separator; when two columns share a path, the later one in the list wins. The root is
     * added under a fixed name. Errors are printed and leave the map partly filled, which then
     * shows up as an unknown column name in executeProcess.
     */
    private void initAllColumnToMap() {
        allColumnMap = new LinkedHashMap<String, String>();
        List allList = new Vector();
        try {
            getAllColumnList("c_10000", allList);
            for (int i = 0; i < allList.size(); i++) {
                JSONObject jColumn = (JSONObject) allList.get(i);
                String name = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(jColumn.optString("id"), defaultFromId, "||");
                allColumnMap.put(name.trim(), jColumn.optString("id"));
            }
            allColumnMap.put("商品主分类", "c_10000");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first: each child's subtree is collected before the child list itself is added, so
     * deeper columns come before their parents in allList. An exception is printed and loses only
     * the subtree of the column whose children failed to load.
     */
    private void getAllColumnList(String columnId, List allList) {
        try {
            List<JSONObject> allColumnList = IsoneBaseEngine.columnService.getAllColumnChildren(columnId);
            for (JSONObject jColumn : allColumnList) {
                getAllColumnList(jColumn.optString("id"), allList);
            }
            if (allColumnList.size() > 0) {
                allList.addAll(allColumnList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These helpers derive record ids by prefixing: for example, attrgrp_3_attr_12 gives
     * O2SVconf_attrgrp_3_attr_12 and svconf_attrgrp_3_attr_12.
     */
    private String getO2SVconfId(String attrId) {
        return "O2SVconf_" + attrId;
    }

    private String getSVconfId(String attrId) {
        return "svconf_" + attrId;
    }

    private String getStandardValueConfigId(String svconfId) {
        return "standardValueConfig_" + svconfId;
    }

    public void setFilePathReader(String filePathReader) {
        this.filePathReader = filePathReader;
    }

    public void setFilePathWriter(String filePathWriter) {
        this.filePathWriter = filePathWriter;
    }

    public void setFilePathRelate(String filePathRelate) {
        this.filePathRelate = filePathRelate;
    }

    public void setAttrTemplateId(int attrTemplateId) {
        this.attrTemplateId = attrTemplateId;
    }

    public void setAttrgrpId(int attrgrpId) {
        this.attrgrpId = attrgrpId;
    }

    public void setAttrId(int attrId) {
        this.attrId = attrId;
    }

    public void setSvId(int svId) {
        this.svId = svId;
    }


    public void setRootColumnId(String rootColumnId) {
        this.rootColumnId = rootColumnId;
    }


    public void setDefaultFromId(String defaultFromId) {
        this.defaultFromId = defaultFromId;
    }


    private static final String encode_utf8 = "UTF-8";
    /**
     * Prefix that marks a column block of shared attributes and the names that reference them.
     */
    private static final String CONST_SIGN_GLOBAL = "global_";
}
