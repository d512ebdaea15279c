/*
 * Keeps a merchant's user role dispatches in step with the roles its merchant grade grants. Grade
 * roles come from getRoleDispatchList("mg", ...), scoped by mainColumnId when that is non-blank,
 * and are turned into a roleId map. removeUserRoleDispatch deletes a user's dispatches whose role
 * is outside that map, while addUserRoleDispatch creates dispatches for grade roles the user
 * lacks. doMerchantGradeChange captures the old grade, lets the open logs service apply the
 * change, re-reads the merchant, moves it between grade lists, and then adds or strips roles
 * depending on whether compareMerchantGrade finds the new grade under the old one in the column
 * tree.
 */
package net.taltevan.isone.modules.merchant;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MerchantGradeRoleUtil {

    /**
     * 商户等级权限分配发生修改
     *
     * @param merchantId
     */
    public static void doMerchantGradeDispatchRolesChange(String merchantId) throws Exception {
        // Every exception inside is printed and swallowed, so callers never see a failure from
        // this resync despite the throws clause.
        try {
            JSONObject merchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if (merchant == null) {
                return;
            }
            String rootAdmin = MerchantUtil.getRootAdmin(merchant);
            if (rootAdmin.equals("")) {
                return;
            }
            JSONObject merchantGrade = MerchantUtil.getMerchantGrade(merchant);
            if (merchantGrade == null) {
                return;
            }

            String mainColumnId = merchant.optString("mainColumnId");
            String merchantGradeId = merchantGrade.optString("merchantGradeId");
            //查询过滤通过后， 取出商户等级的角色下的所有一级分类组
            List<JSONObject> merchantGradeRoles;
            if( StringUtils.isNotBlank(mainColumnId)){
               merchantGradeRoles = IsoneModulesEngine.roleDispatchService.getRoleDispatchList("mg", mainColumnId, merchantGradeId,"head_merchant" );
            }else{
               merchantGradeRoles = IsoneModulesEngine.roleDispatchService.getRoleDispatchList("mg", merchantGradeId, "head_merchant");
            }
            // Keying and valuing by roleId turns the grade roles into a lookup set for
            // removeUserRoleDispatch. Duplicate role ids collapse to one entry.
            ConcurrentHashMapExt merchantGradeRolesMap = new ConcurrentHashMapExt();
            for(JSONObject rd:merchantGradeRoles){
                String roleId = rd.optString("roleId");
                merchantGradeRolesMap.put(roleId, roleId);
            }
            // Removing and then adding leaves the root admin holding every grade role and no
            // dispatch whose role is outside the grade.
            removeUserRoleDispatch(merchantGradeRolesMap, rootAdmin, merchantId);
            addUserRoleDispatch(merchantGradeRoles, rootAdmin, merchantId);

            // The other admins are only trimmed to the grade roles. They are never granted missing
            // ones.
            ISortList adminIsList = IsoneModulesEngine.merchantAccountService.getAdmin2MerchantList(merchantId);
            List<SortListObject> adminList = adminIsList.getRange(0, -1);
            for (SortListObject slObject : adminList) {
                String id = slObject.getObjid();
                removeUserRoleDispatch(merchantGradeRolesMap, id, merchantId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void doMerchantGradeChange(String merchantId) throws Exception {
        // Order matters: the old grade id must be read before doByOpenLogs changes the merchant,
        // and the merchant is loaded again afterwards so that the new grade can be compared with
        // it. Failures are printed and swallowed.
        try {
            JSONObject oldMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            //判断是否有商户等级
            JSONObject merchantGrade = MerchantUtil.getMerchantGrade(oldMerchant);
            String oldMerchantGradeId = merchantGrade.optString("merchantGradeId");
            //1、商户等级升级或者降级 根据商户开通日志
            IsoneModulesEngine.merchantOpenLogsService.doByOpenLogs(merchantId);
            JSONObject newMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            // changeMerchantGradeList reads merchantGradeId from the merchant JSON's top level,
            // while doDispatchRoleByMerchantGradeChange goes through
            // MerchantUtil.getMerchantGrade.
            changeMerchantGradeList(merchantId, oldMerchantGradeId, newMerchant);
            doDispatchRoleByMerchantGradeChange(merchantId, oldMerchantGradeId, newMerchant);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 商户等级发生变化后， 需把商户下的等级角色的变化同步到 商户和商户管理员
     *
     * @param merchantId
     * @param oldMerchantGradeId
     * @param newMerchant
     */
    private static void doDispatchRoleByMerchantGradeChange(String merchantId, String oldMerchantGradeId, JSONObject newMerchant) throws Exception {

        // Leaves roles untouched when the new grade is blank, equal to the old one, or the
        // merchant has no root admin.
        String newMerchantGradeId = "";
        //判断是否有商户等级
        JSONObject jMerchantGrade = MerchantUtil.getMerchantGrade(newMerchant);

        String mainColumnId = newMerchant.optString("mainColumnId");

        if (jMerchantGrade != null) {
            newMerchantGradeId = jMerchantGrade.optString("merchantGradeId");
        }
        if (StringUtils.isBlank(newMerchantGradeId)) {
            return;
        }
        if(oldMerchantGradeId.equals(newMerchantGradeId)){
            return;
        }
        String rootAdmin = MerchantUtil.getRootAdmin(newMerchant);
        if (StringUtils.isBlank(rootAdmin)) {
            return;
        }

        //查询过滤通过后， 取出商户等级的角色下的所有一级分类组
        List<JSONObject> merchantGradeRoles;
        if( StringUtils.isNotBlank(mainColumnId)){
            merchantGradeRoles = IsoneModulesEngine.roleDispatchService.getRoleDispatchList("mg", mainColumnId, newMerchantGradeId,"head_merchant" );
        }else{
            merchantGradeRoles = IsoneModulesEngine.roleDispatchService.getRoleDispatchList("mg", newMerchantGradeId, "head_merchant");
        }

        ConcurrentHashMapExt merchantGradeRolesMap = new ConcurrentHashMapExt();
        for(JSONObject rd:merchantGradeRoles){
            String roleId = rd.optString("roleId");
            merchantGradeRolesMap.put(roleId, roleId);
        }

        // The false passed in is the starting value of the flag that compareMerchantGrade carries
        // through its recursion.
        boolean isUpMerchantGrade = false;
        //判断新等级是否是老商户等级的下级
        isUpMerchantGrade = compareMerchantGrade(isUpMerchantGrade, oldMerchantGradeId, newMerchantGradeId);
        // An upgrade only adds the new grade's roles to the root admin and keeps any it already
        // holds. A downgrade strips roles outside the new grade from the root admin and every
        // admin but adds none.
        if (isUpMerchantGrade) {
            addUserRoleDispatch(merchantGradeRoles, rootAdmin, merchantId);
        } else {
            removeUserRoleDispatch(merchantGradeRolesMap, rootAdmin, merchantId);

            ISortList adminIsList = IsoneModulesEngine.merchantAccountService.getAdmin2MerchantList(merchantId);
            List<SortListObject> adminList = adminIsList.getRange(0, -1);
            for (SortListObject slObject : adminList) {
                String id = slObject.getObjid();
                removeUserRoleDispatch(merchantGradeRolesMap, id, merchantId);
            }
        }
    }


    /**
     * 1、主要针对商户初始化：在批量增加商户中， 新加商户 通过商户等级自动分配权限
     *
     * @param merchantId
     */
    public static void doDispatchRoleForMerchantInit(String merchantId) throws Exception {

        // Grants the grade roles to the root admin only, and never removes existing dispatches.
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);

        //判断是否有商户等级
        String newMerchantGradeId = "";
        JSONObject jMerchantGrade = MerchantUtil.getMerchantGrade(jMerchant);

        String mainColumnId = jMerchant.optString("mainColumnId");

        if (jMerchantGrade != null) {
            newMerchantGradeId = jMerchantGrade.optString("merchantGradeId");
        }
        if (StringUtils.isBlank(newMerchantGradeId)) {
            return;
        }
        String rootAdmin = MerchantUtil.getRootAdmin(jMerchant);
        if (StringUtils.isBlank(rootAdmin)) {
            return;
        }
        //查询过滤通过后， 取出商户等级的角色下的所有一级分类组
        List<JSONObject> merchantGradeRoles;
        if( StringUtils.isNotBlank(mainColumnId)){
            merchantGradeRoles = IsoneModulesEngine.roleDispatchService.getRoleDispatchList("mg", mainColumnId, newMerchantGradeId,"head_merchant" );
        }else{
            merchantGradeRoles = IsoneModulesEngine.roleDispatchService.getRoleDispatchList("mg", newMerchantGradeId, "head_merchant");
        }
        addUserRoleDispatch(merchantGradeRoles, rootAdmin, merchantId);
    }

    /**
     * 判断新等级是否在老等级的下级中（老等级为空时视为升级）
     */
    public static boolean compareMerchantGrade(boolean isUpMerchantGrade, String oldMerchantGradeId, String newMerchantGradeId) throws Exception {
        // An empty old id counts as an upgrade. Otherwise the method searches the old grade's
        // column subtree depth first. The flag is passed into each recursive call and is only ever
        // set to true, so once a match is found it survives later siblings. Example: old A has
        // children B and C, C has child D, and the new grade is D. B's recursion returns false,
        // C's recursion finds D, and the result is true. A new grade outside the subtree gives
        // false.
        if (oldMerchantGradeId.equals("")) {
            return true;
        }

        ISortList childrenIsList = IsoneBaseEngine.columnService.getChildren(oldMerchantGradeId);
        List<SortListObject> childrenList = childrenIsList.getRange(0, -1);
        for (SortListObject slObj : childrenList) {
            String colId = slObj.getObjid();
            if (newMerchantGradeId.equals(colId)) {
                isUpMerchantGrade = true;
                break;
            } else {
                isUpMerchantGrade = compareMerchantGrade(isUpMerchantGrade, colId, newMerchantGradeId);
            }
        }

        return isUpMerchantGrade;
    }


    /**
     * 删除不需要的权限
     *
     * @param userId
     */
    private static void removeUserRoleDispatch(ConcurrentHashMapExt merchantGradeRoles, String userId, String merchantId) throws Exception {
        // Entries whose dispatch record no longer exists are dropped from the list. Dispatches
        // whose role is not in the grade map are deleted and unlinked, and matching ones are kept.
        ISortList isList = IsoneModulesEngine.roleDispatchService.getList("u", userId, merchantId);
        List<SortListObject> lst = isList.getRange(0, -1);
        for (SortListObject slObject : lst) {
            String id = slObject.getObjid();
            JSONObject jRdObj = IsoneModulesEngine.roleDispatchService.getRoleDispatch(id);
            if (jRdObj == null) {
                isList.delete(slObject);
                continue;
            }
            String roleId = jRdObj.optString("roleId");
            String objRoleId = (String) merchantGradeRoles.get(roleId);
            if (objRoleId == null) {
                IsoneModulesEngine.roleDispatchService.deleteRoleDispatch(jRdObj.optString("id"));
                isList.delete(slObject);
            }
        }
    }

    /**
     * 给用户增加尚未分配的角色
     *
     * @param userId
     * @throws Exception
     */
    private static void addUserRoleDispatch(List<JSONObject> merchantGradeRoles, String userId, String merchantId) throws Exception {
        // The user's current role ids are collected first, so a grade role the user already holds
        // is not dispatched again.
        List<JSONObject> userRds = IsoneModulesEngine.roleDispatchService.getRoleDispatchList("u",userId,merchantId );
        ConcurrentHashMapExt userRoleDispatch = new ConcurrentHashMapExt();
        for(JSONObject rd:userRds){
            String roleId = rd.optString("roleId");
            userRoleDispatch.put(roleId, roleId);
        }
        for(JSONObject rd:merchantGradeRoles){
            String roleId = rd.optString("roleId");
            String objRoleId =  (String)userRoleDispatch.get(roleId);
            if(objRoleId == null ){
                JSONObject jRoleDispatch = new JSONObject();
                jRoleDispatch.put("mid", merchantId);
                jRoleDispatch.put("objId", userId);
                jRoleDispatch.put("objType", "u");
                jRoleDispatch.put("canGive", "");
                jRoleDispatch.put("canBeInherited", "");
                jRoleDispatch.put("roleId", roleId);
                IsoneModulesEngine.roleDispatchService.addRoleDispatch(jRoleDispatch, "u", userId, merchantId);
            }
        }
    }


    /**
     * Moves the merchant from the old grade's list to the new one's and does nothing when the ids
     * match. The old-list removal is skipped when the old id is blank. A failure while adding to
     * the new list is ignored.
     */
    private static void changeMerchantGradeList(String merchantId, String oldMerchantGradeId, JSONObject newMerchant) throws Exception {
        String newMerchantGradeId = newMerchant.optString("merchantGradeId");
        if (newMerchantGradeId.equals(oldMerchantGradeId)) {
            return;
        }
        SortListObject slObj = new SortListObject();
        slObj.setObjid(merchantId);
        slObj.setKey(CommonTools.getRevertComparableString(100L, 10));
        if (StringUtils.isNotBlank(oldMerchantGradeId)) {
            IsoneModulesEngine.merchantService.getList(oldMerchantGradeId).delete(slObj);
        }

        try {
            IsoneModulesEngine.merchantService.getList(newMerchantGradeId).add(slObj);
        } catch (Exception e) {
        }
    }

    /**
     * 把user1  拥有的权限赋予 user2
     * @param merchantId
     * @param userId
     * @param objUserId
     * @throws Exception
     */
    public static void copyUserRolesToUser(String merchantId,String userId,String objUserId) throws Exception {
              // Clears objUserId's dispatch list by deleting its entries, without calling
              // deleteRoleDispatch as removeUserRoleDispatch does. It then adds one dispatch for
              // each role held by userId in this merchant.
              ISortList isList = IsoneModulesEngine.roleDispatchService.getList("u", objUserId, merchantId);
              List<SortListObject> lst = isList.getRange(0, -1);
              for (SortListObject slObject : lst) {
                 isList.delete(slObject);
              }
              List<JSONObject> userRds = IsoneModulesEngine.roleDispatchService.getRoleDispatchList("u",userId,merchantId );
              for(JSONObject rd:userRds){
                    String roleId = rd.optString("roleId");
                    JSONObject jRoleDispatch = new JSONObject();
                    jRoleDispatch.put("mid", merchantId);
                    jRoleDispatch.put("objId", objUserId);
                    jRoleDispatch.put("objType", "u");
                    jRoleDispatch.put("canGive", "");
                    jRoleDispatch.put("canBeInherited", "");
                    jRoleDispatch.put("roleId", roleId);
                    IsoneModulesEngine.roleDispatchService.addRoleDispatch(jRoleDispatch, "u", objUserId, merchantId);
             }
    }

}
