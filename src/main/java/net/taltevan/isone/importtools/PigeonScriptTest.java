/*
 * Walks the column tree held by the column service. columnParse recurses through children,
 * building a comma-joined id path and an underscore-joined name path, and at each leaf queries the
 * info service for the leaf's id. relatingTemplate recurses the same way and, at each leaf, looks
 * up a brand top-column id in hashMap by three names in turn: the accumulated path plus the leaf
 * name, the path alone, then the grandparent's name. On a hit it saves the column; otherwise it
 * appends the name to oswww. oswww comes only from the no-argument constructor and is closed by
 * closeOSW, and hashMap must be assigned before relatingTemplate runs.
 */
package net.taltevan.isone.importtools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.json.JSONObject;

public class PigeonScriptTest {
    PigeonJScript pigeonObject = new PigeonJScript();
    PigeonMaps pigeonMaps = new PigeonMaps();
    final String attrTemplateName = "属性模板";
    final String attrgrpName = "属性组";
    List<String> singleSelectionList = new ArrayList<String>();
    List<String> extendsAttrgrp = new ArrayList<String>();
    Map<String, String> colorMap = new HashMap<String, String>();
    String filePath;
    /**
     * Appending UTF-8 writer; it stays null if opening fails or the path constructor is used, and
     * every write to it sits inside a catch.
     */
    OutputStreamWriter oswww;

    /**
     * Keys are column names with "/" already replaced by "&", and values are the ids stored as
     * brandTopColumnId.
     */
    public HashMap<String,String> hashMap = null;

    public PigeonScriptTest() {
        try{
            oswww = new OutputStreamWriter(new FileOutputStream(new File("D:/Backup/我的文档/job/分类初始化/result.txt"), true), "UTF-8");
        }catch(Exception ex){
            System.out.println("error..");
        }
    }

    public PigeonScriptTest(String filePath) {
        this.filePath = filePath;
        singleSelectionList.add("图片格式");
        singleSelectionList.add("音乐支持格式");
        singleSelectionList.add("PDA功能");
        singleSelectionList.add("颜色");
        singleSelectionList.add("外观颜色");
        singleSelectionList.add("文胸颜色");
        singleSelectionList.add("镜片颜色");
        singleSelectionList.add("镜框颜色");
        colorMap.put("白色", "http://127.0.0.1/upload/color/white.gif");
        colorMap.put("粉色", "http://127.0.0.1/upload/color/pink.gif");
        colorMap.put("黄色", "http://127.0.0.1/upload/color/yellow.gif");
        colorMap.put("橘色", "http://127.0.0.1/upload/color/orange.gif");
        colorMap.put("红色", "http://127.0.0.1/upload/color/red.gif");
        colorMap.put("酒红", "http://127.0.0.1/upload/color/burgundy.gif");
        colorMap.put("酒红色", "http://127.0.0.1/upload/color/burgundy.gif");
        colorMap.put("红色酒", "http://127.0.0.1/upload/color/burgundy.gif");
        colorMap.put("紫色", "http://127.0.0.1/upload/color/purple.gif");
        colorMap.put("灰色", "http://127.0.0.1/upload/color/gray.gif");
        colorMap.put("绿色", "http://127.0.0.1/upload/color/green.gif");
        colorMap.put("棕色", "http://127.0.0.1/upload/color/coffee.gif");
        colorMap.put("深蓝", "http://127.0.0.1/upload/color/navy.gif");
        colorMap.put("深蓝色", "http://127.0.0.1/upload/color/navy.gif");
        colorMap.put("蓝色", "http://127.0.0.1/upload/color/blue.gif");
        colorMap.put("天蓝", "http://127.0.0.1/upload/color/celeste.gif");
        colorMap.put("褐色", "http://127.0.0.1/upload/color/brown.gif");
        colorMap.put("黑色", "http://127.0.0.1/upload/color/black.gif");
        colorMap.put("卡其色", "http://127.0.0.1/upload/color/khaki.gif");
        colorMap.put("墨绿色", "http://127.0.0.1/upload/color/kaper.gif");

        extendsAttrgrp.add("c_10711");
        extendsAttrgrp.add("c_10712");
        extendsAttrgrp.add("c_10713");
        extendsAttrgrp.add("c_10714");
        extendsAttrgrp.add("c_10715");
        // the assignment only runs (and then fails) when assertions are enabled
        boolean isAssert = true;
        assert isAssert = false;
        System.out.println((isAssert ? "断言: 未开启.." : "断言: 已开启.."));
    }

    /**
     * An empty list means the column at the end of ids is a leaf, so its id is the last element,
     * e.g. ids "a,b,c" gives "c"; the getList result is discarded.
     */
    public void columnParse(List<JSONObject> list,String ids, String name) {
        if (list.isEmpty()) {
            String[] idArray = ids.split(",");
            String columnId = idArray[idArray.length-1];
            try {
                IsoneModulesEngine.infoService.getList(columnId, "head_merchant");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            for (JSONObject object : list) {
                try {
                    String columnId = object.optString("id");
                    // Each child starts from the unchanged parent name, e.g. "A" plus child "B"
                    // gives "A_B", while an empty top-level name gives just "B".
                    String columnName = new String(name.toString());
                    if(columnName.length() > 0){
                        columnName += "_" + object.optString("name");
                    }else{
                        columnName = object.optString("name");
                    }
                    // Failures are caught per child, so siblings are still visited.
                    columnParse(IsoneBaseEngine.columnService.getAllColumnChildren(columnId), ids + "," + columnId, columnName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    } // columnParse

    /**
     * Returns null only when id has no children, and a non-null marker otherwise, including when
     * the lookup fails; callers use null to detect a leaf.
     */
    public String relatingTemplate(String id, String filename){
        List<JSONObject> list = null;
        try{
            list = IsoneBaseEngine.columnService.getAllColumnChildren(id);
        }catch(Exception ex){
            ex.printStackTrace();
            return "hehe";
        }
        if(list.isEmpty()){
            return null;
        }
        for(JSONObject obj :list){
            // A child is linked here only if the recursive call reports it as a leaf; non-leaf
            // children were handled inside their own call.
            if(relatingTemplate(obj.optString("id"), filename + obj.optString("name")) == null){
                // The replacement makes names match hashMap keys and also persists into filename
                // for later siblings, e.g. "A/B" plus child "C" becomes "A&BC".
                if(filename.indexOf("/") > -1){
                    filename = filename.replaceAll("/", "&");
                }
                String columnName = filename + obj.optString("name");
                if(columnName.indexOf("/") > -1){
                    columnName = columnName.replaceAll("/", "&");
                }
                if(hashMap.containsKey(columnName)){
                    String relatingId = hashMap.get(columnName);
                    try {
                        obj.put("brandTopColumnId", relatingId);
                        IsoneBaseEngine.columnService.saveColumn(obj);
                    } catch (Exception ex) {
                        System.out.println("relatingId: " + relatingId);
                    }
                }else if(hashMap.containsKey(filename)){
                    String relatingId = hashMap.get((filename));
                    try {
                        obj.put("brandTopColumnId", relatingId);
                        IsoneBaseEngine.columnService.saveColumn(obj);
                    } catch (Exception ex) {
                        System.out.println("relatingId: " + relatingId);
                    }
                }else{
                    // If the parent lookup fails the child is skipped; if only the grandparent
                    // lookup fails, json still holds the parent, so the parent's name is tried
                    // instead.
                    String parentId = obj.optString("parentId");
                    JSONObject json = null;
                    try {
                        json = IsoneBaseEngine.columnService.getColumn(parentId);
                    } catch (Exception ex) {
                        System.out.println("error: " + parentId);
                        continue;
                    }
                    String parentParentId = json.optString("parentId");
                    try {
                        json = IsoneBaseEngine.columnService.getColumn(parentParentId);
                    } catch (Exception ex) {
                        System.out.println("error: " + parentParentId);
                    }
                    String parentParentName = json.optString("name");
                    if(hashMap.containsKey(parentParentName)){
                        String relatingId = hashMap.get(parentParentName);
                        try {
                            obj.put("brandTopColumnId", relatingId);
                            IsoneBaseEngine.columnService.saveColumn(obj);
                        } catch (Exception ex) {
                            System.out.println("relatingId: " + relatingId);
                        }
                    }else{
                        // Unmatched names go to the file one per line, and write errors are
                        // ignored.
                        try{
                            oswww.write(columnName + "\n");
                        }catch (Exception ex) {
                        }
                    }
                }
            }
        }
        return "hehe";
    }
    
    /**
     * Call after the last relatingTemplate so the buffered names reach the file; close errors are
     * ignored.
     */
    public void closeOSW(){
        try{
            oswww.close();
        }catch(Exception ex){
            
        }
    }

  

    /**
     * Tries the ASCII comma and then three CJK separators in turn, keeping the split with the most
     * pieces, with ties keeping the earlier one. "/" is used only when every earlier split gave a
     * single piece, so "a,b/c" splits on the comma but "a/b" splits on the slash.
     */
    private String[] parseSvs(String rowValue) {
        int i = 0;
        String[] val = null;
        if (rowValue.split(",").length > i) {
            val = rowValue.split(",");
            i = val.length;
        }
        if (rowValue.split("，").length > i) {
            val = rowValue.split("，");
            i = val.length;
        }
        if (rowValue.split("、").length > i) {
            val = rowValue.split("、");
            i = val.length;
        }
        if (rowValue.split("；").length > i) {
            val = rowValue.split("；");
            i = val.length;
        }
        if (rowValue.split("/").length > i && i == 1) {
            val = rowValue.split("/");
            i = val.length;
        }
        return val;
    }



}
