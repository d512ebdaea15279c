/*
 * Reads every sheet of an Excel workbook and turns each non-blank cell after a sheet's first row
 * into a column record. The cell's column index is its depth, and its parent is the latest cell
 * seen one column to the left, or rootColumn for column 0. For each cell it emits an object script
 * and an entry in the parent's "_children" list via PigeonJScript, then writes all scripts as one
 * UTF-8 file. Callers set both paths, the root, the column type and the starting id, then call
 * execute, which returns the next unused id.
 */
package net.taltevan.isone.importtools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.importtools.ExcelUtil.MSExcelReader;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;

public class PigeonSortJSBuild {

    private String filePathReader;
    private String filePathWriter;
    private String rootColumn;
    private String columntype;
    private int id;

    private List<String> listJSObject;
    private List<String> listParent;
    private List<Integer> listPos;
    private PigeonJScript pigeon;
    private MSExcelReader mser;

    /**
     * checkup must run before init, so blank settings are rejected before the workbook is opened.
     */
    public Map execute() throws Exception {
        checkup();
        init();
        execute0();
        return execute1();
    }

    private void checkup() throws Exception {
        // columntype and id are not checked; a missing columntype ends up as a null value in every
        // record.
        if (StringUtils.isBlank(filePathReader) || StringUtils.isBlank(filePathWriter) || StringUtils.isBlank(rootColumn)) {
            throw new NullPointerException("Argument failed to load..");
        }
    }

    private void init() throws Exception {
        this.listJSObject = new ArrayList<String>();
        this.listParent = new ArrayList<String>();
        this.listPos = new ArrayList<Integer>();
        this.pigeon = new PigeonJScript();
        this.mser = new MSExcelReader(filePathReader);
    }

    private void execute0() throws Exception {
        int eclSize = mser.getNumberOfSheets();
        for (int j = 0; j < eclSize; j++) {
            Map map = mser.getSheetData(j);
            boolean isExecute = true;
            // the first row of each sheet is skipped
            for (Iterator iterator = map.values().iterator(); iterator.hasNext();) {
                List values = (List) iterator.next();
                if (isExecute) {
                    isExecute = false;
                    continue;
                }
                try {
                    // A failing cell abandons only the rest of its row, and the next row still
                    // runs.
                    for (int i = 0, valSize = values.size(); i < valSize; i++) {
                        String valName = ((String) values.get(i)).trim();
                        if (!StringUtils.isBlank(valName)) {
                            createColumn(i, valName);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The file is overwritten, not appended, and written once after all sheets.
        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(new File(filePathWriter)), "UTF-8");
        osw.write(pigeon.builderJScriptObject(listJSObject));
        osw.close();
    }

    private Map execute1() {
        Map result = new LinkedHashMap();
        // id has advanced past every issued id, e.g. setId(1000) with three cells returns 1003.
        result.put("id", id);
        return result;
    }

    private String getId() {
        String strId = "c_" + this.id;
        this.id += 1;
        return strId;
    }

    /**
     * Each depth has one counter shared by every parent, starting at 100. A new depth is added
     * only when index equals the list size, so depths must first appear in order; otherwise add
     * throws and createColumn catches it.
     */
    private String getPos(int index) {
        if (this.listPos.size() == index)
            this.listPos.add(index, Integer.valueOf(100));
        int pos = this.listPos.get(index).intValue();
        String strPos = String.valueOf(pos);
        this.listPos.set(index, Integer.valueOf(++pos));
        return strPos;
    }

    /**
     * Replaces the remembered parent at this depth, so later cells one column to the right attach
     * to this one.
     */
    private void setParentId(int index, String id) {
        if (this.listParent.size() > index)
            this.listParent.set(index, id);
        else
            this.listParent.add(index, id);
    }

    private String getParentId(int index) {
        if (index == -1)
            return this.rootColumn;
        return this.listParent.get(index);
    }

    private void createColumn(int i, String valName) {
        // The id is drawn before anything can fail, so a failure later in this method still
        // consumes an id.
        try {
            String valId = getId();
            String valPos = getPos(i);
            String parentId = getParentId(i - 1);
            setParentId(i, valId);
            this.listJSObject.add(getColumnObject(valId, valName, valPos, parentId));
            this.listJSObject.add(getColumnList(valId, valPos, parentId));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getColumnObject(String id, String name, String pos, String parentId) {
        Map<String, String> map = getMap(id, name, pos, parentId);
        return this.pigeon.getObject(id, map);
    }

    private String getColumnList(String id, String pos, String parentId) {
        Map<String, String> map = getList(id, pos);
        // The list is named after the parent, so siblings share one "_children" list.
        return this.pigeon.getList(parentId + "_children", map);
    }

    private Map<String, String> getMap(String id, String name, String pos, String parentId) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("id", id);
        map.put("title", name);
        map.put("name", name);
        map.put("pos", pos);
        map.put("parentId", parentId);
        map.put("columntype", this.columntype);
        return map;
    }

    private Map<String, String> getList(String id, String pos) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // pos always comes from getPos as a decimal string, so the parse succeeds.
        map.put("key", CommonTools.getComparableString(Integer.parseInt(pos), 4));
        map.put("objid", id);
        return map;
    }

    public void setFilePathReader(String filePathReader) {
        this.filePathReader = filePathReader;
    }

    public void setFilePathWriter(String filePathWriter) {
        this.filePathWriter = filePathWriter;
    }

    public void setRootColumn(String rootColumn) {
        this.rootColumn = rootColumn;
    }

    public void setColumntype(String columntype) {
        this.columntype = columntype;
    }

    public void setId(int id) {
        this.id = id;
    }
}
