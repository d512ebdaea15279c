/*
 * Stores business rules as JSON content in the pigeon engine's flex object store, keyed by ids of
 * the form rule_{type}_{counter}, and keeps each rule's id in a per-type sorted list whose key
 * comes from its last modified time. Writes go content-then-list on add and
 * old-list-entry-removed-then-content-then-new-list-entry on update, so the list and the store
 * stay paired. Reads resolve the concrete bean class from the type segment of the id through a
 * type-to-class map built in the constructor. The pigeon engine must be injected through setPigeon
 * before any method that stores or reads rules.
 */
package net.taltevan.isone.modules.businessruleEx.rule.services.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.businessruleEx.log.LogUtil;
import net.taltevan.isone.modules.businessruleEx.plan.task.taskBean.RuleEffectiveNoticeTask;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.FirstBuyRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.HighPointRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.LoginGiveCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.LoginGivePointRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.NormalBuyRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OneStepUserUpOrDownGradeRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderDeliveryFeeRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderFullNDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderGiveCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderLowPriceBuyRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderPresentRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderUseCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderUseRandomCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.PointUserPromoteRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDeliveryFeeRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductFullNDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductGiveCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductLowPriceBuyRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductNDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductPresentRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductUseCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RecommendMemberGiveCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RecommendMemberGivePointRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RegisterGiveCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RegisterGivePointRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.StepByStepUserUpOrDownGradeRule;
import net.taltevan.isone.modules.businessruleEx.rule.services.IRuleService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

/**
 * 规则id格式为 rule_{type}_{序号}，按类型保存在各自的排序列表中
 */
public class RuleService implements IRuleService {

    /**
     * Supplies the id generator, list factory and flex object factory; it is null until setPigeon
     * is called.
     */
    IPigeonEngine pigeon;

    /**
     * Maps each rule type string, as returned by a bean's getType(), to the class used to
     * deserialize stored JSON of that type.
     */
    HashMap<String, Class> type2ClassMap;

    /**
     * Builds the map by creating one throwaway instance of each rule class to read its type; a
     * class whose getType() repeats another's would overwrite that entry.
     */
    public void init() {
        type2ClassMap = new HashMap<String, Class>();
        type2ClassMap.put(new ProductGiveCardRule().getType(), ProductGiveCardRule.class);
        type2ClassMap.put(new ProductUseCardRule().getType(), ProductUseCardRule.class);
        type2ClassMap.put(new HighPointRule().getType(), HighPointRule.class);
        type2ClassMap.put(new ProductPresentRule().getType(), ProductPresentRule.class);
        type2ClassMap.put(new ProductLowPriceBuyRule().getType(), ProductLowPriceBuyRule.class);
        type2ClassMap.put(new ProductDeliveryFeeRule().getType(), ProductDeliveryFeeRule.class);
        type2ClassMap.put(new ProductDiscountRule().getType(), ProductDiscountRule.class);
        type2ClassMap.put(new ProductNDiscountRule().getType(), ProductNDiscountRule.class);
        type2ClassMap.put(new ProductFullNDiscountRule().getType(), ProductFullNDiscountRule.class);

        type2ClassMap.put(new OrderGiveCardRule().getType(), OrderGiveCardRule.class);
        type2ClassMap.put(new OrderUseCardRule().getType(), OrderUseCardRule.class);
        type2ClassMap.put(new OrderUseRandomCardRule().getType(), OrderUseRandomCardRule.class);
        type2ClassMap.put(new OrderPresentRule().getType(), OrderPresentRule.class);
        type2ClassMap.put(new OrderLowPriceBuyRule().getType(), OrderLowPriceBuyRule.class);
        type2ClassMap.put(new OrderDeliveryFeeRule().getType(), OrderDeliveryFeeRule.class);
        type2ClassMap.put(new OrderDiscountRule().getType(), OrderDiscountRule.class);
        type2ClassMap.put(new OrderFullNDiscountRule().getType(), OrderFullNDiscountRule.class);

        type2ClassMap.put(new LoginGivePointRule().getType(), LoginGivePointRule.class);
        type2ClassMap.put(new LoginGiveCardRule().getType(), LoginGiveCardRule.class);
        type2ClassMap.put(new RecommendMemberGivePointRule().getType(), RecommendMemberGivePointRule.class);
        type2ClassMap.put(new RecommendMemberGiveCardRule().getType(), RecommendMemberGiveCardRule.class);
        type2ClassMap.put(new RegisterGiveCardRule().getType(), RegisterGiveCardRule.class);
        type2ClassMap.put(new RegisterGivePointRule().getType(), RegisterGivePointRule.class);
        type2ClassMap.put(new FirstBuyRule().getType(), FirstBuyRule.class);
        type2ClassMap.put(new NormalBuyRule().getType(), NormalBuyRule.class);
        type2ClassMap.put(new PointUserPromoteRule().getType(), PointUserPromoteRule.class);
        type2ClassMap.put(new OneStepUserUpOrDownGradeRule().getType(), OneStepUserUpOrDownGradeRule.class);
        type2ClassMap.put(new StepByStepUserUpOrDownGradeRule().getType(), StepByStepUserUpOrDownGradeRule.class);
    }

    /**
     * Calling init here makes the map usable immediately, before the pigeon engine is injected.
     */
    public RuleService() {
        init();
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Combines the rule type with the next value of the "rule" counter, e.g. type X and counter 57
     * give rule_X_57.
     */
    String getRuleId(BusinessRule rule) throws Exception {
        String id = "rule_" + rule.getType()
                + "_" + pigeon.getIdGenerator().getId("rule");
        return id;
    }

    /**
     * Splitting rule_X_57 on underscores gives three parts and returns X; an id with any other
     * number of parts, such as a type that itself contains an underscore, returns null.
     */
    public String getTypeFromId(String id) {
        String parts[] = id.split("_");
        if (parts.length != 3) {
            return null;
        }
        return parts[1];
    }

    /**
     * A malformed id falls back to the base BusinessRule class, while a well-formed id whose type
     * is not in the map yields null.
     */
    Class getClassFromId(String id) {
        String type = getTypeFromId(id);
        if (type != null) {
            return type2ClassMap.get(type);
        }
        return BusinessRule.class;
    }

    /**
     * 用来保存规则id和时间
     *
     * @param type
     * @throws Exception
     */
    ISortList getList(String type) throws Exception {
        // Each type has its own list named rules_{type}; the second argument is passed through to
        // the list factory unchanged.
        return pigeon.getListFactory().getList("rules_" + type, true);
    }

    void addRuleToTypeList(BusinessRule rule) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(rule.getId());
        // The sort key is the last modified time truncated to whole seconds and formatted by
        // CommonTools.getRevertComparableString with width 10; deleteRuleFromTypeList must rebuild
        // the exact same key, so it has to be given the rule as it was when added.
        sobj.setKey(CommonTools.getRevertComparableString(rule.getLastModifiedTime().getTime() / 1000, 10));
        getList(rule.getType()).add(sobj);
    }

    void deleteRuleFromTypeList(BusinessRule rule) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(rule.getId());
        sobj.setKey(CommonTools.getRevertComparableString(rule.getLastModifiedTime().getTime() / 1000, 10));
        getList(rule.getType()).delete(sobj);
    }

    @Override
    public String addRule(BusinessRule rule) throws Exception {
        // The id must be set first because the content store, the type list and the log all key on
        // it.
        rule.setId(getRuleId(rule));
        rule.setVid(this.getVersionId());
        rule.setLastModifiedTime(new Date());
        // Content is stored before the list entry, so a failure at this point leaves no list entry
        // pointing at missing content.
        pigeon.getFlexObjectFactory().addContent(rule.getId(), Util.beanToJson(rule));
        addRuleToTypeList(rule);

        LogUtil.addRuleVersionLog(rule,"u_0");
        //添加提示规则生效的任务
        RuleEffectiveNoticeTask.addTaskQueue(rule.getId());
        return rule.getId();
    }

    @Override
    public BusinessRule getRule(String id) throws Exception {
        // Rules of an unregistered type are reported as absent rather than read.
        if (getClassFromId(id) == null) {
            return null;
        }
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // Deserializes into the concrete class so subtype fields survive the round trip.
        return (BusinessRule) Util.bytesToBean(bytes, getClassFromId(id));
    }

    @Override
    public void updateRule(BusinessRule rule) throws Exception {
        // The stored copy is read before the new time is set because its old last modified time is
        // needed to rebuild the list key; without this the old entry would stay in the list next
        // to the new one.
        BusinessRule oldRule = getRule(rule.getId());
        if (oldRule != null) {
            deleteRuleFromTypeList(oldRule);
        }
        rule.setLastModifiedTime(new Date());
        rule.setVid(this.getVersionId());
        // Unlike addRule this uses saveBytes, overwriting the existing content under the same id;
        // if no old rule was found the rule is still saved and listed.
        pigeon.getFlexObjectFactory().saveBytes(rule.getId(), Util.beanToJson(rule));
        addRuleToTypeList(rule);

        LogUtil.addRuleVersionLog(rule,"u_0");
        //添加提示规则生效的任务
        RuleEffectiveNoticeTask.addTaskQueue(rule.getId());
    }

    @Override
    public void deleteRule(String id) throws Exception {
        // Missing or unreadable rules make this a no-op; the list entry is removed before the
        // content is deleted.
        BusinessRule oldRule = getRule(id);
        if (oldRule != null) {
            deleteRuleFromTypeList(oldRule);
            pigeon.getFlexObjectFactory().deleteContent(id);
        }
    }

    @Override
    public List<BusinessRule> getRules(String type, int from, int number) throws Exception {
        // from and number are passed unchanged to getRange, so paging follows the list's sort-key
        // order.
        List<SortListObject> sobjs = getList(type).getRange(from, number);
        List<String> ids = Util.getIds(sobjs);
        return getRulesByIds(ids);
    }

    public List<BusinessRule> getRulesByIds(List<String> ids) throws Exception {
        List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(ids);
        Vector<BusinessRule> result = new Vector<BusinessRule>();
        // Relies on the returned entries lining up index by index with ids; empty entries are
        // skipped, so the result can be shorter than the id list.
        for (int i = 0; i < flexObjects.size(); i++) {
            FlexObjectEntry flexObject = flexObjects.get(i);
            if (FlexObjectEntry.isEmpty(flexObject)) {
                continue;
            }
            String id = ids.get(i);
            BusinessRule rule = (BusinessRule) Util.bytesToBean(flexObject.getBytes(), this.getClassFromId(id));
            result.add(rule);
        }
        return result;
    }

    @Override
    public long getCount(String type) throws Exception {
        // Counts list entries only, not stored content.
        return getList(type).getSize();
    }

    public String getVersionId() throws Exception {
        // Uses its own "ruleVersions" counter, separate from the counter in rule ids, and returns
        // it as a string.
        return "" + pigeon.getIdGenerator().getId("ruleVersions");
    }
}
