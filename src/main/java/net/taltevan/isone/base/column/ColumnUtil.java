/*
 * Walks and caches a tree of columns, which are JSON objects carrying id, name, parentId,
 * columntype and isShow and are fetched through IsoneBaseEngine.columnService. The path methods
 * climb from a column through parentId links up to a given fromId, at most 20 steps, and return
 * the columns as an ordered list that other methods join into strings. getCompleteColumnChildren
 * builds a trimmed, recursive children tree and stores its JSON text under
 * "<id>_ColumnChildrenCache1". reFlushCompleteColumnChildren clears those entries along a column's
 * ancestry. resetColumnPath and resetAllChildrenColumnPath write a "name|id||name|id" columnPath
 * string, which getProductColumnPath parses back into name/id objects.
 */
package net.taltevan.isone.base.column;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ColumnUtil
{
    /**
     * Joins the name of each column on the path with px, root end first. For example, columns
     * named Root and Phones with px "/" give "Root/Phones".
     */
    public static String getColumnNamePath(Map columnCache, String columnId, String fromId, String px) throws Exception
    {
        Collection coll = getColumnPath(columnCache, columnId, fromId);
        StringBuffer s = new StringBuffer();
        for (Iterator it = coll.iterator(); it.hasNext(); )
        {
            JSONObject c = (JSONObject) it.next();
            s.append(String.valueOf(c.optString("name")));
            if (it.hasNext())
            {
                s.append(px);
            }
        }
        return s.toString();
    }

    /**
     * Passes first=true, so the list runs from fromId down to columnId.
     */
    public static List getColumnPath(Map columnCache, String columnId, String fromId) throws Exception
    {
        return getColumnPath(columnCache, columnId, fromId, true);
    }

    /**
     * With first=true, each column is added at the head, so the list runs top-down; with false it
     * runs bottom-up from columnId. If the caller passes no map, a local map is used, so cached
     * lookups are not returned to the caller.
     */
    public static List getColumnPath(Map columnCache, String columnId, String fromId, boolean first) throws Exception
    {
        LinkedList result = new LinkedList();
        if (columnCache == null)
        {
            columnCache = new HashMap();
        }
        JSONObject curCol = null;
        if (curCol == null)
        {
            // The starting column always comes from the service, not from the cache, and it is
            // then stored in the cache. If the service finds nothing, the loop is skipped and an
            // empty list is returned.
            curCol = IsoneBaseEngine.columnService.getColumn(columnId);
            if (curCol != null)
            {
                if (columnCache != null)
                {
                    columnCache.put(columnId, curCol);
                }
            }

        }
        // Caps the climb. Each step that does not reach fromId decrements level, so the method
        // returns null when a 20th column is added without matching. A path of up to 20 columns
        // that ends at fromId succeeds, because the match breaks before the decrement.
        int level = 20;
        while (curCol != null)
        {
            if (first)
            {
                result.addFirst(curCol);
            }
            else
            {
                result.add(curCol);
            }
            if (fromId.equals(curCol.optString("id")))
            {
                break;
            }
            String parentId = curCol.optString("parentId");
            level--;
            if (level == 0)
            {
                return null;
            }
            // When a parent cannot be found, curCol becomes null and the loop ends. The partial
            // list is then returned without fromId in it.
            curCol = (JSONObject) columnCache.get(parentId);
            if (curCol == null)
            {
                curCol = IsoneBaseEngine.columnService.getColumn(parentId);
                if (curCol != null)
                {
                    columnCache.put(parentId, curCol);
                }
            }
            // Stops when a parent object is already in the list, which ends a parentId cycle
            // instead of looping until the level cap.
            if (result.contains(curCol))
            {
                break;
            }
        }
        return result;
    }


    /**
     * Makes tree building and cache saving run one thread at a time. The cache read before the
     * lock is not guarded, so two threads can both miss and each rebuild the tree, but their saves
     * happen in turn.
     */
    private static Object lock =new Object();
    /**
     * 获取栏目的子栏目（完整栏目）
     * @param columnId
     * @return
     * @throws Exception
     */
    public static JSONObject getCompleteColumnChildren(String columnId) throws Exception
    {
        if(StringUtils.isBlank(columnId))
            return null;
        // The same key format is rebuilt in reFlushCompleteColumnChildren, so the two must stay
        // identical.
        String cacheId = columnId + "_ColumnChildrenCache1";

        JSONObject jColumnChildren = CommonTools.getObject(cacheId, StaticPigeonEngine.pigeon.getFlexObjectFactory());
        if (jColumnChildren != null)
        {
            return jColumnChildren;
        }
        JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(columnId);
        if(jColumn == null)
            return null;
        synchronized(lock)
        {
            // The root is a trimmed copy. getColumnChildren then adds a "children" array to it,
            // recursing through the service so that each child copy carries its own subtree.
            jColumnChildren = createNewCacheColumn(jColumn);
            // A fresh visited map for each build, so cycle detection applies within this one tree
            // only.
            HashMap cacheMap = new HashMap();
            getColumnChildren(cacheMap, jColumnChildren);
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(cacheId, jColumnChildren.toString());
        }
        return jColumnChildren;
    }

    /**
     * Keeps a child only if its isShow is not "0" and allColumnValues maps its id to a number
     * other than zero. For example, isShow "1" with value "3" is kept, while value "0" or a
     * missing id is dropped. A value that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    public static List<JSONObject> getCanShowColumnChildren(List<JSONObject> children,HashMap allColumnValues) throws Exception
    {
        List<JSONObject> result = new Vector<JSONObject>();
        for(JSONObject jColumn:children)
        {
            String isShow = jColumn.optString("isShow");
            if(isShow.equals("0"))
            {
                continue;
            }
            String value = (String) allColumnValues.get(jColumn.optString("id"));
            if(value == null || Integer.parseInt(value) == 0)
            {
                continue;
            }

            result.add(jColumn);
        }

        return result;
    }

    /**
     * Only columns of type coltype_standardProduct trigger a flush. The cached tree of every
     * column on the path to "rootcolumn" contains this column, so each non-blank entry is
     * overwritten with null.
     */
    public static void reFlushCompleteColumnChildren(String columnId) throws Exception
    {
        if(StringUtils.isBlank(columnId))
            return;
        JSONObject jCurColumn = IsoneBaseEngine.columnService.getColumn(columnId);
        if(jCurColumn == null)
            return;
        String columnType = jCurColumn.optString("columntype");
        if(!columnType.equals("coltype_standardProduct"))
            return ;
        List<JSONObject> result = IsoneBaseEngine.columnService.getColumnPath(columnId,"rootcolumn",false);
        for(JSONObject jColumn:result)
        {
            String id = jColumn.optString("id");
            String cacheId = id + "_ColumnChildrenCache1";
            String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(cacheId);
            if(StringUtils.isBlank(s))
                continue;
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(cacheId, null);
        }
    }

    /**
     * 递归构建栏目的子栏目树，用已执行过的栏目记录防止出现死循环
     * @param executedCacheMap 已执行过的栏目
     * @param jColumn
     * @throws Exception
     */
    private static void getColumnChildren(HashMap<String,String> executedCacheMap, JSONObject jColumn) throws Exception
    {
        // A null column ends the recursion quietly.
        if(jColumn == null)
            return ;
        String columnId = jColumn.optString("id");
        String executedColumnId = executedCacheMap.get(columnId);
        // An id seen before means a parentId loop. That node is logged and left without children,
        // which stops the recursion.
        if(executedColumnId != null)
        {
            System.out.println("出现死循环了，这个[columnId="+ columnId+"]被多个子作为parentId了");
            return ;
        }
        executedCacheMap.put(columnId,columnId);
        List<JSONObject> children = IsoneBaseEngine.columnService.getAllColumnChildren(columnId);
        for(JSONObject subColumn:children)
        {
            // Recursing before copying matters: createNewCacheColumn copies the "children" array,
            // so each child's subtree must already be built when its copy is made.
            getColumnChildren(executedCacheMap, subColumn);
        }
        // Leaves get no "children" key at all, not an empty array.
        if(children.size() > 0)
        {
            JSONArray jChildren = new JSONArray();
            for(JSONObject subColumn:children)
            {
                jChildren.put(createNewCacheColumn(subColumn));
            }
            jColumn.put("children", jChildren);
        }
    }


    /**
     * Keeps only id, name, parentId, isBlankLink and isShow (optString gives "" for any missing
     * key). "children" is copied only when it is present and not JSON null, and it is stored as
     * the same array object.
     */
    private static JSONObject createNewCacheColumn(JSONObject jColumn) throws Exception
    {
        JSONObject newColumn = new JSONObject();
        newColumn.put("id",jColumn.optString("id"));
        newColumn.put("name", jColumn.optString("name"));
        newColumn.put("parentId", jColumn.optString("parentId"));
        newColumn.put("isBlankLink",jColumn.optString("isBlankLink"));
        newColumn.put("isShow",jColumn.optString("isShow"));
        if(!jColumn.isNull("children"))
        {
           newColumn.put("children", jColumn.optJSONArray("children"));
        }
        return  newColumn;
    }

    /**
     * For each child of type coltype_standardProduct, builds its path to c_10000, stores it as
     * columnPath, saves the column JSON under its own id, and then recurses into that child.
     * Children of other types, and every column below them, are skipped.
     */
    public static void resetAllChildrenColumnPath(String columnId) throws Exception
    {
        List<JSONObject> children = IsoneBaseEngine.columnService.getAllColumnChildren(columnId);
        for(JSONObject jColumn:children)
        {
            String tempColumnId = (jColumn.optString("id"));
            String columnType = jColumn.optString("columntype");
            List result = null;
            if(columnType.equals("coltype_standardProduct"))
            {
                result = IsoneBaseEngine.columnService.getColumnPath(tempColumnId,"c_10000");
            }
            if(result != null && result.size()>0)
            {
                // Entries are written as name|id and separated by "||". For example, Root (id
                // c_10000) followed by Phones (id c_2) gives "Root|c_10000||Phones|c_2".
                StringBuffer columnPath = new StringBuffer();
                for(Iterator it = result.iterator();it.hasNext();)
                {
                    JSONObject c = (JSONObject)it.next();
                    columnPath.append(String.valueOf(c.optString("name")));
                    columnPath.append("|");
                    columnPath.append(String.valueOf(c.optString("id")));
                    if(it.hasNext())
                    {
                        columnPath.append("||");
                    }
                }
                jColumn.put("columnPath", columnPath.toString());
                String id = jColumn.optString("id");
                if(StringUtils.isNotBlank(id)){
                    StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jColumn.toString());
                }
                resetAllChildrenColumnPath(tempColumnId);
            }
        }
    }

    /**
     * 重置栏目路径
     * @param jColumn
     * @throws Exception
     */
    public static void resetColumnPath(JSONObject jColumn) throws Exception
    {
        if(jColumn == null)
            return;
        String columnType = jColumn.optString("columntype");
        List result = null;
        if(columnType.equals("coltype_standardProduct"))
        {
            result = getColumnPath(jColumn,"c_10000",true);
        }
        if(result != null && result.size()>0)
        {
            StringBuffer columnPath = new StringBuffer();
            for(Iterator it = result.iterator();it.hasNext();)
            {
                JSONObject c = (JSONObject)it.next();
                columnPath.append(String.valueOf(c.optString("name")));
                columnPath.append("|");
                columnPath.append(String.valueOf(c.optString("id")));
                if(it.hasNext())
                {
                    columnPath.append("||");
                }
            }
            jColumn.put("columnPath", columnPath.toString());
        }
    }

    /**
     * Same climb, 20-step cap and cycle stop as the map-based version, but with no cache: every
     * parent is fetched from the service.
     */
    public static List getColumnPath(JSONObject curCol, String fromId, boolean first) throws Exception
    {
        LinkedList result = new LinkedList();
        int level = 20;
        while (curCol != null)
        {
            if (first)
            {
                result.addFirst(curCol);
            }
            else
            {
                result.add(curCol);
            }
            if (fromId.equals(curCol.optString("id")))
            {
                break;
            }
            String parentId = curCol.optString("parentId");
            level--;
            if (level == 0)
            {
                return null;
            }
            curCol = IsoneBaseEngine.columnService.getColumn(parentId);
            if (result.contains(curCol))
            {
                break;
            }
        }
        return result;
    }

    /**
     * Parses a columnPath back into name/id objects. This assumes names and ids contain no "|",
     * since that character is the separator. With includeFirst false, the first entry is dropped,
     * so "Root|c_10000||Phones|c_2" yields only {name:Phones,id:c_2}. A missing columnPath splits
     * to one empty part, which has no "|" and is skipped, so the list comes back empty.
     */
    public static List getProductColumnPath(JSONObject jColumn, boolean includeFirst )
    {
        List result = new Vector();

        try
        {

            if(jColumn == null)
            {
                return result;
            }

            String columnPath = (jColumn.optString("columnPath"));
            String[] s = columnPath.split("\\|\\|");

            for( int i = 0;i< s.length;i++)
            {
                if(!includeFirst && i == 0)
                    continue;
                String[] name = s[i].split("\\|");
                if(name.length > 1){
                    JSONObject jC = new JSONObject();
                    jC.put("name",name[0]);
                    jC.put("id",name[1]);
                    result.add(jC);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("....................column对象不存在columnPath值，columnId="+jColumn.optString("id"));
        }
        return result;
    }

    /**
     * Joins the parsed names with px, for example "Phones/Cases" for px "/".
     */
    public static String getProductColumnPath(JSONObject jColumn, boolean includeFirst, String px )
    {
        List<JSONObject> result = getProductColumnPath(jColumn, includeFirst);
        StringBuffer s = new StringBuffer();
        for(Iterator it = result.iterator();it.hasNext();)
        {
            JSONObject c = (JSONObject)it.next();
            s.append(c.optString("name"));
            if(it.hasNext())
            {
                s.append(px);
            }
        }
        return s.toString();
    }

    /**
     * 判断是不是它的子栏目
     * @param columnCache
     * @param parentId
     * @param childrenId
     * @return
     * @throws Exception
     */
    public static boolean isTheChildren(Map columnCache, String parentId, String childrenId) throws Exception
    {
        List<String> childrenPathList = getColumnPath(columnCache, childrenId,"c_10000");
        for(Iterator it = childrenPathList.iterator();it.hasNext();)
        {
            JSONObject c = (JSONObject)it.next();
            if (c.optString("id").equals(parentId))
            {
                return true;
            }
        }
        return false;
    }

}
