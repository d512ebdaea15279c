/*
 * Helpers around the script server: collecting every enabled script for a merId and type by paging
 * through the server's sort list, mapping server-type and event-trigger codes to Chinese display
 * names, and checking whether the script-server module is switched on for the workspace.
 * getEnableScriptList is the path ShowScriptResultUtil uses to find scripts to run; the name
 * mappers and the open check are independent of it and of each other.
 */
package net.taltevan.isone.modules.script;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.script.bean.Script;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ScriptUtils {

    /**
     * Reads the list in pages of 30 from 0, advancing start by the number of objects actually
     * returned, and stops at the list size or at the first empty page, so a list that shrinks
     * while being read still ends the loop. For a size of 65 the pages begin at 0, 30 and 60. Each
     * page is resolved to Script objects and only those in ENABLE_STATE are kept, in list order.
     */
    public static List<Script> getEnableScriptList(String merId, String objType) throws Exception {
        ISortList sortList = IsoneModulesEngine.scriptServer.getScriptList(merId, objType);
        long size = sortList.getSize();
        int start = 0;
        int limit = 30;
        List<Script> allEnableScriptList = new Vector<Script>((int)size);
        while(start < size) {
            List<SortListObject> sortListObjects = sortList.getRange(start, limit);
            if (null == sortListObjects || sortListObjects.size() == 0) {
                break;
            }
            start += sortListObjects.size();
            List<Script> scriptList = IsoneModulesEngine.scriptServer.getScriptObjList(sortListObjects);
            if (null != scriptList && scriptList.size() != 0) {
                allEnableScriptList.addAll(filterScriptState(scriptList, IScriptServer.ENABLE_STATE));
            }
        }
        return allEnableScriptList;
    }


    /**
     * Compares with StringUtils.equals, so a null state matches only scripts whose state is also
     * null.
     */
    public static List<Script> filterScriptState(List<Script> scriptList, String state) throws Exception {
        List<Script> result = new Vector<Script>(scriptList.size());
        for(Script script: scriptList) {
            if (StringUtils.equals(script.getState(), state)) {
                result.add(script);
            }
        }
        return result;
    }

    /**
     * 获取脚本服务类型名称
     * @param serverType
     * @return
     */
    public static String getServerTypeName(String serverType) {
        // Only the two server types declared in IScriptServer have names; any other value maps to
        // 未知.
        if (serverType.equals(IScriptServer.ORDER_SERVER_TYPE)) {
            return "订单";
        } else if (serverType.equals(IScriptServer.ORDER_SERVER_TYPE_SHOW)) {

            return "订单显示";
        } else {
            return "未知";
        }
    }

    /**
     * 获取脚本事件触发器的名称
     * @param eventTriggers
     * @return
     */
    public static String getEventTriggerName(String eventTriggers) {
        // Splits on the literal pipe, names each segment and rejoins with pipes, dropping the
        // trailing one; for example orderAddAfter|orderCloseAfter becomes 下单后|订单关闭后. An
        // unrecognised segment becomes 未知事件 in place, so the segment count is preserved.
        StringBuilder sb = new StringBuilder();
        String[] eventTriggerAr = eventTriggers.split("\\|");
        for(String trigger:eventTriggerAr) {
            sb.append(getSimpleEventTriggerName(trigger));
            sb.append("|");
        }
        int length = sb.length();
        if (length > 0) {
            sb.delete(length - 1, length);
        }
        return sb.toString();
    }


    /**
     * 获取智能触发器的名称
     * @param eventTrigger
     * @return
     */
    public static String getSimpleEventTriggerName(String eventTrigger) {
        // Several triggers are matched as whole comma-joined pairs such as
        // orderPaidAfter,orderPaidAutoAfter, so a segment must equal the pair exactly;
        // orderPaidAfter alone falls through to 未知事件.
        if (eventTrigger.equals("orderAddAfter")) {
            return "下单后";
        } else if (eventTrigger.equals("orderAddFailureAfter")) {
            return "下单失败后";
        } else if (eventTrigger.equals("orderUpdateAfter")) {
            return "订单修改后";
        } else if (eventTrigger.equals("orderPaidAfter,orderPaidAutoAfter")) {
            return "整单支付成功后";
        } else if (eventTrigger.equals("orderApprovalAfter,orderApprovalAutoAfter")) {
            return "审批通过后";
        } else if (eventTrigger.equals("orderConfirmAfter,orderConfirmAutoAfter")) {
            return "订单确认后";
        } else if (eventTrigger.equals("orderSignedAfter,orderSignedAutoAfter")) {
            return "订单签收后";
        } else if (eventTrigger.equals("orderShippingAfter,orderShippingAutoAfter")) {
            return "订单出库后";
        } else if (eventTrigger.equals("orderFinishAfter,orderFinishAutoAfter")) {
            return "订单完成后";
        } else if (eventTrigger.equals("orderCancelAfter,orderCancelAutoAfter")) {
            return "订单取消后";
        } else if (eventTrigger.equals("orderCloseAfter")) {
            return "订单关闭后";
        } else if (eventTrigger.equals("orderAddBefore")) {
            return "下单前";
        } else if (eventTrigger.equals("orderUpdateBefore")) {
            return "订单修改前";
        } else if (eventTrigger.equals("orderPaidBefore,orderPaidAutoBefore")) {
            return "整单支付成功前";
        } else if (eventTrigger.equals("orderApprovalBefore,orderApprovalAutoBefore")) {
            return "审批通过前";
        } else if (eventTrigger.equals("orderConfirmBefore,orderConfirmAutoBefore")) {
            return "订单确认前";
        } else if (eventTrigger.equals("orderShippingBefore,orderShippingAutoBefore")) {
            return "订单出库前";
        } else if (eventTrigger.equals("orderSignedBefore,orderSignedAutoBefore")) {
            return "订单签收前";
        } else if (eventTrigger.equals("orderFinishBefore,orderFinishAutoBefore")) {
            return "订单完成前";
        } else if (eventTrigger.equals("orderCancelBefore,orderCancelAutoBefore")) {
            return "订单取消前";
        } else {
            return "未知事件";
        }
    }

    /**
     * Returns true only when three checks all pass: the workspace setting lists
     * module_scriptServer, the c_m_scriptServer column exists, and that column appears among its
     * parent's children. A missing object, blank value or empty child list returns false at the
     * first step that fails.
     */
    public static boolean checkScriptServerOpen() throws Exception{

        String columnId = "c_m_scriptServer";

        //step 1 判断workspace是否开启了本模块权限
        JSONObject jWorkSpace = IsoneBaseEngine.moduleService.getModule("workspace_m_Setting");
        if (null == jWorkSpace) {
            return Boolean.FALSE;
        }
        String models = jWorkSpace.optString("modules");
        if (StringUtils.isBlank(models)) {
            return Boolean.FALSE;
        }
        // This is a substring test on the modules string, so any module name containing
        // module_scriptServer also passes.
        if (models.indexOf("module_scriptServer") < 0) {
            return Boolean.FALSE;
        }

        //Setp 2 判断workspace是否包含着栏目
        JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(columnId);
        if (null == jColumn) {
            return Boolean.FALSE;
        }
        String parentId = jColumn.optString("parentId");

        //step 3 判断workspace所对应的栏目是否开了状态
        ISortList sortList = IsoneBaseEngine.columnService.getChildren(parentId);
        if (null == sortList || 0 == sortList.getSize()) {
            return Boolean.FALSE;
        }
        List<SortListObject> sortListObjectList = sortList.getRange(0,-1);
        for(SortListObject sortListObject : sortListObjectList) {
            if (null == sortListObject) {
                continue;
            }
            // Null entries in the child range are skipped; the first child whose id equals the
            // column id ends the scan with true.
            if (sortListObject.getObjid().equals(columnId)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

}
