/*
 * Copies merchant-general argument templates into one merchant's own system arguments.
 * doSynMerGeneralSysArg pages through the general list and handles each template that has a
 * columnId and non-empty values. It loads the merchant's argument for that column, adds only the
 * keys it lacks, and saves it when something was added, so keys already holding an object keep
 * their merchant values. add2SynMerGeneralSysArgumentQue only queues a merchant id for such a sync
 * under the current day.
 */
package net.taltevan.isone.modules.sysargument;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MerGeneralSysArgumentUtil {
    static final Log log = LogFactory.getLog(MerGeneralSysArgumentUtil.class);

    /**
     * 从系统商家通用参数对象中获取columnId
     *
     * @param jMerGeneral
     * @return String
     * @throws Exception
     */
    public static String getColumnIdOfMerGeneralSysArgument(JSONObject jMerGeneral) throws Exception {
        // A null object gives null, while a missing columnId gives "" from optString; callers
        // treat both as blank.
        if (jMerGeneral == null)
            return null;
        return jMerGeneral.optString("columnId");
    }

    /**
     * 从系统商家通用参数对象中获取将各属性封装在一个Map中
     *
     * @param jValuesObj
     * @return Map<String ,JSONObject>
     * @throws Exception
     * @Purpose 从系统商家通用参数对象中获取将各属性封装在一个Map中
     */
    public static Map<String, JSONObject> getArgValueMapOfMerGeneralSysArgument(JSONObject jValuesObj) throws Exception {
        Map<String, JSONObject> argMap = new ConcurrentHashMapExt<>();
        if (jValuesObj == null || jValuesObj.length() == 0)
            return argMap;
        JSONArray jArgumentKeyArray = jValuesObj.names();
        int length = jArgumentKeyArray.length();
        String oneArgumentKey = null;
        JSONObject jOneArgument = null;
        for (int i = 0; i < length; i++) {
            oneArgumentKey = jArgumentKeyArray.optString(i);
            // Blank names and entries whose value is not a JSON object are left out, so during
            // sync such a key counts as absent and is replaced by the template entry.
            if (StringUtils.isBlank(oneArgumentKey)) {
                continue;
            }
            jOneArgument = jValuesObj.optJSONObject(oneArgumentKey);
            if (jOneArgument != null) {
                argMap.put(oneArgumentKey, jOneArgument);
            }
        }
        return argMap;
    }

    /**
     * 执行增加商家参数
     *
     * @param merId
     * @return boolean
     * @throws Exception
     * @Purpose 执行将商家通用参数初次安装到各个商家，或者后续修改了参数项则更新到各个商家
     */
    public static boolean doSynMerGeneralSysArg(String merId) throws Exception {
        ISortList sysArgSortList = IsoneModulesEngine.merGeneralSysArgumentService.getMerGeneralSysArgumentList();
        if (sysArgSortList == null) {
            return Boolean.TRUE;
        }
        long allSize = sysArgSortList.getSize();
        if (allSize == 0) {
            return Boolean.TRUE;
        }
        int start = 0;
        int limit = 30;
        // limit is min(30, allSize): 12 entries are read in one page of 12, while 75 entries are
        // read from starts 0, 30 and 60. start advances by the number of objects actually
        // returned.
        if (allSize < limit) {
            limit = (int) allSize;
        }
        while (start < allSize) {
            List<JSONObject> sysArgObjList = IsoneModulesEngine.merGeneralSysArgumentService.getMerGeneralSysArgObjList(start, limit);
            start = start + sysArgObjList.size();
            String columnId = null;
            Map<String, JSONObject> argMap = null;
            JSONObject jNewValue = null;
            JSONArray jNewValueKeyArray = null;
            JSONObject jOldValue = null;
            JSONObject jOldSysArgument = null;
            boolean hasChange = Boolean.FALSE;
            for (JSONObject jSysArgObj : sysArgObjList) {
                try {
                    columnId = getColumnIdOfMerGeneralSysArgument(jSysArgObj);
                    if (StringUtils.isBlank(columnId)) {
                        continue;
                    }
                    jNewValue = SysArgumentUtil.getValues(jSysArgObj);
                    if (jNewValue == null || jNewValue.length() == 0) {
                        continue;
                    }
                    // Passing true asks for a default object when the merchant has none stored for
                    // this column.
                    jOldSysArgument = IsoneModulesEngine.sysArgumentService.getSysArgument(merId, columnId, Boolean.TRUE);
                    jOldValue = SysArgumentUtil.getValues(jOldSysArgument);
                    if (jOldValue != null && jOldValue.length() != 0) {
                        argMap = getArgValueMapOfMerGeneralSysArgument(jOldValue);
                        jNewValueKeyArray = jNewValue.names();
                        int length = jNewValueKeyArray.length();
                        String valueKey = null;
                        for (int i = 0; i < length; i++) {
                            // Only template keys the merchant lacks are added, e.g. template {a,b}
                            // against merchant {a} adds b and leaves a's merchant value alone.
                            valueKey = jNewValueKeyArray.optString(i).trim();
                            if (!argMap.containsKey(valueKey)) {
                                SysArgumentUtil.addValue(jOldSysArgument, valueKey, jNewValue.optJSONObject(valueKey));
                                hasChange = Boolean.TRUE;
                            }
                        }
                    } else {
                        // Reparsing the template's text makes a copy, so the merchant's argument
                        // does not share the template's values object.
                        jOldSysArgument.put("values", new JSONObject(jNewValue.toString()));
                        hasChange = Boolean.TRUE;
                    }
                    if (hasChange) {
                        // hasChange is declared outside the template loop, so it is reset after
                        // each save to keep the next template from being saved without a change of
                        // its own.
                        hasChange = !hasChange;
                        IsoneModulesEngine.sysArgumentService.updateSysArgument(jOldSysArgument, merId, columnId);
                    }
                } catch (Exception ex) {
                    // A failure on one template is logged and the loop goes on to the next. Only
                    // errors outside this try, such as reading the list, reach the caller.
                    ex.printStackTrace();
                    log.info("商家 " + merId + " 同步商家通用参数失败。", ex.getCause());
                }
            }
        }
        // Every return path gives true.
        return Boolean.TRUE;
    }

    public static void add2SynMerGeneralSysArgumentQue(String merId) {
        try {
            // The current day, formatted yyyyMMdd, is the bucket within the synMerGeneralTask
            // queue; any error is printed and not thrown.
            String yyyymmdd = DateUtil.getStringDate(
                    new Timestamp(System.currentTimeMillis()), "yyyyMMdd");
            IsoneModulesEngine.dateQueueService.addQueue("synMerGeneralTask", yyyymmdd, merId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
