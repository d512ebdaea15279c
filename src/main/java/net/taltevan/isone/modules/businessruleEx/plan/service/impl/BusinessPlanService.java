/*
 * Base service for one plan type, which a subclass gives through getType(). Plan bodies go through
 * IPlanStoreService and are read back from the pigeon flex-object store by plan id. Two
 * per-merchant sorted id lists, active and deleted, index them. Deleting or restoring moves a plan
 * id between the lists and leaves the stored body in place. The effective plan for a merchant and
 * object id is a small JSON record under its own key. Each add or update stamps a fresh version id
 * and writes a version log.
 */
package net.taltevan.isone.modules.businessruleEx.plan.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.businessruleEx.log.LogUtil;
import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BusinessRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.plan.service.IPlanStoreService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;

/**
 * Both pigeon and storeService must be injected before use. Subclasses supply only getType and the
 * typed list and count methods.
 */
public abstract class BusinessPlanService implements IBusinessPlanService {


    IPigeonEngine pigeon;

    IPlanStoreService storeService;

    public IPlanStoreService getStoreService() {
        return storeService;
    }

    public void setStoreService(IPlanStoreService storeService) {
        this.storeService = storeService;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    String getAllPlanListName(String mid) {
        // For mid "m1", the active list is named "m1_" followed by the type string, and the
        // deleted list appends "_deleted" to that.
        return mid + "_" + getType();
    }

    /**
     * The returned type string is part of the list names and is the objId used by
     * getEffectiveBusinessPlan(mid). It is also written onto every plan this service adds or
     * updates.
     */
    abstract String getType();


    /**
     * 获取 营销计划 列表
     *
     * @param mid
     * @return
     * @throws Exception
     */
    ISortList getAllPlanList(String mid) throws Exception {
        return pigeon.getListFactory().getList(getAllPlanListName(mid), true);
    }

    /**
     * 获取 营销计划回收站 列表
     *
     * @param mid
     * @return
     * @throws Exception
     */

    ISortList getDeletedPlanList(String mid) throws Exception {
        return pigeon.getListFactory().getList(getAllPlanListName(mid) + "_deleted", true);

    }

    void addToAllPlanList(String mid, BusinessRulePlan plan) throws Exception {
        ISortList sortList = getAllPlanList(mid);
        // The sort key is built from the plan's last-modified time in whole seconds, with 12 as
        // the width argument, so a null lastModifiedDate fails here.
        SortListObject sortListObject = new SortListObject(CommonTools.getRevertComparableString(plan.getLastModifiedDate().getTime() / 1000, 12), plan.getId());
        sortList.add(sortListObject);
    }

    void deleteFromAllPlanList(String mid, BusinessRulePlan plan) throws Exception {
        ISortList sortList = getAllPlanList(mid);
        // The key is rebuilt from the plan passed in, so removal only finds the entry when this
        // plan carries the same lastModifiedDate as when it was added. That is why updatePlan
        // deletes using the stored old plan.
        SortListObject sortListObject = new SortListObject(CommonTools.getRevertComparableString(plan.getLastModifiedDate().getTime() / 1000, 12), plan.getId());
        sortList.delete(sortListObject);
    }

    void addToDeletedPlanList(String mid, BusinessRulePlan plan) throws Exception {
        ISortList sortList = getDeletedPlanList(mid);
        SortListObject sortListObject = new SortListObject(CommonTools.getRevertComparableString(plan.getLastModifiedDate().getTime() / 1000, 12), plan.getId());
        sortList.add(sortListObject);
    }

    void deleteFromDeletedPlanList(String mid, BusinessRulePlan plan) throws Exception {
        ISortList sortList = getDeletedPlanList(mid);
        SortListObject sortListObject = new SortListObject(CommonTools.getRevertComparableString(plan.getLastModifiedDate().getTime() / 1000, 12), plan.getId());
        sortList.delete(sortListObject);
    }

    /**
     * 获取 营销计划 列表
     *
     * @param sortList
     * @param from
     * @param number
     * @param theClass
     * @return
     * @throws Exception
     */
    List<BusinessRulePlan> getPlans(ISortList sortList, int from, int number, Class theClass) throws Exception {
        // Takes the slice starting at from, holding up to number entries, then fetches all bodies
        // in one bulk call.
        List<SortListObject> sobjs = sortList.getRange(from, number);
        List<String> ids = Util.getIds(sobjs);
        List<FlexObjectEntry> entries = pigeon.getFlexObjectFactory().getFlexObjects(ids);
        Vector result = new Vector();
        for (int i = 0; i < entries.size(); ++i) {
            FlexObjectEntry entry = entries.get(i);
            // Ids whose stored object is empty are skipped, so the result can be shorter than
            // number. For example, a range of 5 ids with 1 missing body yields 4 plans.
            if (!FlexObjectEntry.isEmpty(entry)) {
                result.add(Util.bytesToBean(entry.getBytes(), theClass));
            }
        }
        return result;
    }

    /**
     * 获取 营销计划 列表
     *
     * @param mid
     * @param from
     * @param number
     * @return
     * @throws Exception
     */
    public List<BusinessRulePlan> getPlans(String mid, int from, int number) throws Exception {
        //由子类重写该方法获取
        return null;
    }

    /**
     * 获取当前的营销计划
     *
     * @param mid
     * @return
     * @throws Exception
     */
    public EffectivePlan getEffectiveBusinessPlan(String mid, String objId) throws Exception {
        // Key format is "effective_plan_<mid>_<objId>". The set and cancel methods below rebuild
        // the same string and must stay in step with it.
        String objFlexId = "effective_plan_" + mid+"_"+objId;
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(objFlexId);
        // No record, or an empty one, means no plan is in effect, and the method returns null.
        if (bytes == null || bytes.length == 0) {
            return null;
        } else {
            return (EffectivePlan) Util.bytesToBean(bytes, EffectivePlan.class);
        }
    }

    /**
     * 获取当前的营销计划
     *
     * @param mid
     * @return
     * @throws Exception
     */
    public EffectivePlan getEffectiveBusinessPlan(String mid) throws Exception {
        // The type string serves as objId here, so this reads the record that
        // setEffectiveBusinessPlanNow wrote with objId equal to getType().
        return getEffectiveBusinessPlan(mid, getType());
    }

    /**
     * 设定一个 营销计划生效时间，由该营销计划 替换 当前的营销计划
     *
     * @param mid
     * @param planId
     * @throws Exception
     */
    public void setEffectiveBusinessPlanNow(String mid, String planId, String objId) throws Exception {
        String objFlexId = "effective_plan_" + mid+"_"+objId;
        EffectivePlan effectivePlan = new EffectivePlan();
        // The effective date is always the moment of the call, because the new plan replaces the
        // current one right away.
        effectivePlan.setEffectiveDate(new Date());
        effectivePlan.setPlanId(planId);
        pigeon.getFlexObjectFactory().saveBytes(objFlexId, Util.beanToJson(effectivePlan));
    }

    /**
     * 取消当前的营销计划
     *
     * @param mid
     * @throws Exception
     */
    public void cancelEffectiveBusinessPlanNow(String mid, String objId) throws Exception {
        String objFlexId = "effective_plan_" + mid+"_"+objId;
        // Writes null content under the key. The reader above returns null whenever it finds no
        // bytes or empty bytes.
        pigeon.getFlexObjectFactory().saveContent(objFlexId, null);
    }

    /**
     * 新增一个营销计划
     *
     * @param mid
     * @param plan
     * @return
     * @throws Exception
     */
    public String addPlan(String mid, BusinessRulePlan plan) throws Exception {
        // Work done without a named user is logged under the fixed user id "u_sys".
        return addPlan(mid, plan, "u_sys");
    }

    /**
     * 新增一个营销计划，记录执行指定版本
     *
     * @param mid
     * @param plan
     * @param userId
     * @return
     * @throws Exception
     */
    public String addPlan(String mid, BusinessRulePlan plan, String userId) throws Exception {
        // Type, mid and a fresh version id are forced onto the plan before it is stored, which
        // overrides whatever values the caller set.
        plan.setType(getType());
        plan.setMid(mid);
        plan.setVid(getVersionId());
        // The store call runs before the list insert because the list key needs the plan's id and
        // lastModifiedDate, and the method returns getId() afterwards.
        storeService.addPlan(plan);
        addToAllPlanList(mid, plan);
        //新增执行规则记录
        LogUtil.addPlanVersionLog(plan, userId);
        return plan.getId();
    }

    /**
     * 更新一个营销计划
     *
     * @param mid
     * @param plan
     * @throws Exception
     */
    public void updatePlan(String mid, BusinessRulePlan plan) throws Exception {
        updatePlan(mid, plan, "u_sys");
    }

    /**
     * 更新一个营销计划，记录执行指定版本
     *
     * @param mid
     * @param plan
     * @param userId
     * @throws Exception
     */
    public void updatePlan(String mid, BusinessRulePlan plan, String userId) throws Exception {
        // The current body is read straight from the flex store under the plan id. A missing plan
        // aborts before any list or store change.
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(plan.getId());
        if (bytes == null || bytes.length <= 0) {
            throw new Exception("error , plan not exists. plan id=" + plan.getId());
        }
        BusinessRulePlan oldPlan = (BusinessRulePlan) Util.bytesToBean(bytes, BusinessRulePlan.class);
        // The old index entry must be removed with the old lastModifiedDate before storing,
        // because the update may change that date and the re-add below uses the new one.
        deleteFromAllPlanList(mid, oldPlan);
        plan.setType(getType());
        plan.setMid(mid);
        plan.setVid(getVersionId());
        storeService.updatePlan(plan);
        addToAllPlanList(mid, plan);
        //新增执行规则记录
        LogUtil.addPlanVersionLog(plan, userId);
    }

    /**
     * 获取 营销计划
     *
     * @param mid
     * @param planid
     * @return
     * @throws Exception
     */
    public BusinessRulePlan getPlan(String mid, String planid) throws Exception {
        // mid is not used. The lookup goes by plan id alone through the store service.
        return storeService.getPlanById(planid);
    }

    /**
     * 删除一个营销计划
     *
     * @param mid
     * @param planid
     * @throws Exception
     */
    public void deletePlan(String mid, String planid) throws Exception {
        // Reads the stored body directly so the list key matches the one used at insertion. The
        // body itself stays stored, so restorePlan can bring it back.
        BusinessRulePlan plan = getPlan(mid, planid, BusinessRulePlan.class);
        deleteFromAllPlanList(mid, plan);
        addToDeletedPlanList(mid, plan);
    }

    /**
     * 恢复一个营销计划
     *
     * @param mid
     * @param planid
     * @throws Exception
     */
    public void restorePlan(String mid, String planid) throws Exception {
        BusinessRulePlan plan = getPlan(mid, planid, BusinessRulePlan.class);
        // Reverse of deletePlan. It removes the id from the recycle list and re-adds it to the
        // active list using the same stored lastModifiedDate.
        deleteFromDeletedPlanList(mid, plan);
        addToAllPlanList(mid, plan);
    }

    /**
     * 获取 营销计划列表
     *
     * @param mid
     * @param from
     * @param number
     * @param planClass
     * @return
     * @throws Exception
     */
    List<BusinessRulePlan> getPlans(String mid, int from, int number, Class planClass) throws Exception {
        return getPlans(getAllPlanList(mid), from, number, planClass);
    }

    /**
     * 获取 已经删除的营销计划 列表
     *
     * @param mid
     * @param from
     * @param number
     * @param planClass
     * @return
     * @throws Exception
     */
    List<BusinessRulePlan> getDeletedPlans(String mid, int from, int number, Class planClass) throws Exception {
        return getPlans(getDeletedPlanList(mid), from, number, planClass);
    }

    /**
     * 获取单个营销计划
     *
     * @param mid
     * @param planId
     * @param theClass
     * @return
     * @throws Exception
     */
    BusinessRulePlan getPlan(String mid, String planId, Class theClass) throws Exception {
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(planId);
        // A null or empty value gives null. Otherwise the bytes are deserialized as theClass, so
        // subclasses can read their own plan subtype.
        if (bytes != null && bytes.length > 0) {
            return (BusinessRulePlan) Util.bytesToBean(bytes, theClass);
        } else {
            return null;
        }
    }

    /**
     * 复制单个营销计划
     *
     * @param mid
     * @param oriPlanId
     * @param userId
     * @throws Exception
     */
    public void copyPlan(String mid, String oriPlanId, String userId) throws Exception {
        BusinessRulePlan oriPlan = getPlan(mid, oriPlanId);
        // The store service receives the original plan before it is re-added. addPlan then stamps
        // type, mid and a new version id onto that same object.
        storeService.copyPlan(oriPlan);
        // Only plans of the buy-flow type keep the target merchant id. Any other type is added
        // under the fixed merchant id "head_merchant" instead.
        if (!oriPlan.getType().equals(EnumExecutionPoint.BUY_FLOW)) {
            mid = "head_merchant";
        }
        addPlan(mid, oriPlan, userId);
    }

    /**
     * 复制一个规则计划到多个商家
     *
     * @param toObjIds 以逗号分隔的商家id
     * @param oriPlanId
     * @param userId
     * @throws Exception
     */
    public void copyPlanToMerchant(String toObjIds, String oriPlanId, String userId) throws Exception {
        if (StringUtils.isBlank(toObjIds) || StringUtils.isBlank(oriPlanId)) {
            return;
        }
        // Ids are split on commas, and blank pieces are skipped. For example, "m1,,m2" copies the
        // plan to m1 and then to m2.
        String[] toMerchantIds = toObjIds.split("[,]");
        for (int i = 0; i < toMerchantIds.length; i++) {
            String mid = toMerchantIds[i];
            if (StringUtils.isBlank(mid)) {
                continue;
            }
            this.copyPlan(mid, oriPlanId, userId);
        }
    }

    /**
     * 获取 执行版本号id
     *
     * @return
     * @throws Exception
     */
    public String getVersionId() throws Exception {
        // Takes the next number from the "planVersions" id generator and turns it into a string.
        return "" + pigeon.getIdGenerator().getId("planVersions");
    }
}
