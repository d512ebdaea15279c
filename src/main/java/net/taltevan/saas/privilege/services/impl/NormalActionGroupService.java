/*
 * Keeps action groups in the pigeon engine's object store and sorted lists. Stock groups are built
 * on demand from an app's meta.json: an "_all" group always comes first, then one group for each
 * valid entry of its actionGroups array, each with one URL pattern. Custom groups are saved as
 * JSON under a generated id and indexed in two lists, one per merchant and app and one per
 * merchant, so add and delete write both. The keys of the JSON object stored under "oldAppIds" act
 * as a set of app ids whose URLs are searched.
 */
package net.taltevan.saas.privilege.services.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.saas.privilege.bean.ActionGroup;
import net.taltevan.saas.privilege.services.IActionGroupService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NormalActionGroupService implements IActionGroupService {
    IPigeonEngine pigeon;
    IQueueService queueService;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public IQueueService getQueueService() {
        return queueService;
    }

    public void setQueueService(IQueueService queueService) {
        this.queueService = queueService;
    }

    /**
     * A rule id must be 1 to 32 ASCII letters or digits, matched against the whole string: "edit2"
     * passes, while "edit-2" and the empty string fail.
     */
    static Pattern p = Pattern.compile("[a-zA-Z0-9]{1,32}");

    boolean isValidRuleId(String id) {
        Matcher m = p.matcher(id);
        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 在meta中获得自己的stockActionGroups
     */
    List<ActionGroup> getStockActionGroups(JSONObject meta, String appId) throws JSONException {
        // A null meta, or a meta with no actionGroups array, gives an empty mutable list.
        if (meta == null) {
            return new ArrayList<ActionGroup>();
        }
        JSONArray rules = meta.optJSONArray("actionGroups");

        if (rules == null) {
            return new ArrayList<ActionGroup>();
        }
        List<ActionGroup> results = new ArrayList<ActionGroup>();
        ActionGroup ag = null;
        if (rules != null) {
            for (int i = 0; i < rules.length(); i++) {
                JSONObject jRule = rules.optJSONObject(i);
                ag = new ActionGroup();
                String name = jRule.optString("name");
                // optString gives an empty string for a missing id, which fails the check below,
                // so entries without an id are dropped.
                String ruleId = jRule.optString("id");
                if (!isValidRuleId(ruleId)) {
                    continue;
                }
                // The id joins the app id and the rule id: app "shop" with rule "edit" gives
                // "shop_edit", the same form hasStockPrivilege builds from a rule name.
                String id = appId + "_" + ruleId;
                ag.setId(id);
                ag.setAppId(appId);
                ag.setName(name);
                ArrayList<String> urlSpec = new ArrayList<String>();
                // getString throws JSONException when pattern is missing, which ends the whole
                // parse, while a bad id only skips its own entry.
                urlSpec.add(jRule.getString("pattern"));
                ag.setUrlSpec(urlSpec);
                results.add(ag);
            }
            return results;
        } else {
            return null;
        }
    }

    /**
     * The "_all" group is added before meta.json is read, so it is returned even when meta.json is
     * blank. On a parse error, including a missing pattern, the app id is printed and only that
     * group comes back, because the helper's list is added only after it finishes.
     */
    @Override
    public List<ActionGroup> getStockActionGroups(String appMd5, String appId) throws Exception {
        List<ActionGroup> results = new ArrayList<ActionGroup>();
        ActionGroup ag = new ActionGroup();
        ag.setName("完全");
        ag.setId(appId + "_all");
        ag.setAppId(appId);
        results.add(ag);
        String metaString = Is1AppMarketEngine.appPages.getProgramContent(appMd5, "meta.json");

        if (StringUtils.isNotBlank(metaString)) {
            try {
                JSONObject meta = new JSONObject(metaString);
                results.addAll(getStockActionGroups(meta, appId));
            } catch (Exception e) {
                System.out.println("error:appId=" + appId);
            }
        }
        return results;
    }

    /**
     * Loads, as ActionGroup objects from the object store, the ids held in the merchant's list for
     * this app.
     */
    @Override
    public List<ActionGroup> getCustomActionGroups(String merchantId, String appId) throws Exception {
        ISortList sortList = getActionGroupsList(merchantId, appId);
        return Util.getObjects(sortList, 0, -1, ActionGroup.class, pigeon.getFlexObjectFactory());
    }

    /**
     * List keys for merchant m1 and app app7: "customActionGroups_m1_app7" for one app and
     * "customActionGroups_m1" for all of m1's groups.
     */
    private ISortList getActionGroupsList(String merchantId, String appId) throws Exception {
        return pigeon.getListFactory().getList("customActionGroups_" + merchantId + "_" + appId, true);
    }

    private ISortList getMerchantActionGroupsList(String merchantId) throws Exception {
        return pigeon.getListFactory().getList("customActionGroups_" + merchantId, true);
    }

    /**
     * Only apps in the oldAppIds set are searched. Each appUrlPatterns entry is a regex that must
     * match the whole url, and each match adds the app's stock groups (without "_all") and the
     * merchant's custom groups for that app. Unlike the md5-based stock lookup, a malformed
     * meta.json throws out of this method.
     */
    @Override
    public List<ActionGroup> searchActionGroupByUrl(String merchantId, String url) throws Exception {
        List<String> oldAppIds = getOldAppIds();
        List<ActionGroup> result = new ArrayList<ActionGroup>();
        // getOldAppIds returns null when nothing is stored; that case gives an empty result.
        if (oldAppIds == null) {
            return result;
        }
        for (String appId : oldAppIds) {
            String metaString = Is1AppMarketEngine.appPages.getAppProgramContent(appId, "meta.json");
            if (StringUtils.isNotBlank(metaString)) {
                JSONObject meta = new JSONObject(metaString);
                JSONArray appUrlPatterns = meta.optJSONArray("appUrlPatterns");
                if (appUrlPatterns == null) {
                    continue;
                }
                for (int i = 0; i < appUrlPatterns.length(); i++) {
                    String pattern = appUrlPatterns.optString(i);
                    if (Pattern.matches(pattern, url)) {
                        List<ActionGroup> stockActions = getStockActionGroups(meta, appId);
                        if (stockActions != null)
                            result.addAll(stockActions);
                        List<ActionGroup> customActions = getCustomActionGroups(merchantId, appId);
                        if (customActions != null)
                            result.addAll(customActions);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<ActionGroup> getAllCustomActionGroups(String merchantId) throws Exception {
        ISortList sortList = getMerchantActionGroupsList(merchantId);
        return Util.getObjects(sortList, 0, -1, ActionGroup.class, pigeon.getFlexObjectFactory());
    }

    /**
     * The caller's object is changed in place: its id becomes "actionGroup_" plus the next
     * "CustomActionGroup" id. Its appId and merchantId must be set, since they choose the two
     * index lists.
     */
    @Override
    public void addActionGroup(ActionGroup actionGroup) throws Exception {
        String appId = actionGroup.getAppId();
        String merchantId = actionGroup.getMerchantId();
        String id = "actionGroup_" + pigeon.getIdGenerator().getId("CustomActionGroup");
        actionGroup.setId(id);
        pigeon.getFlexObjectFactory().saveBytes(id, Util.beanToJson(actionGroup));
        getActionGroupsList(merchantId, appId).add(new SortListObject(id, id));
        getMerchantActionGroupsList(merchantId).add(new SortListObject(id, id));
    }

    /**
     * Only the stored JSON is rewritten; the index lists stay under the appId and merchantId the
     * group had when it was added.
     */
    @Override
    public void updateActionGroup(ActionGroup actionGroup) throws Exception {
        pigeon.getFlexObjectFactory().saveBytes(actionGroup.getId(), Util.beanToJson(actionGroup));
    }

    /**
     * The stored object is read only to learn its app and merchant, which name the two lists its
     * id is removed from.
     */
    @Override
    public void deleteActionGroup(String actionGroupId) throws Exception {
        ActionGroup ag = (ActionGroup) Util.getObject(actionGroupId, ActionGroup.class, pigeon.getFlexObjectFactory());
        String appId = ag.getAppId();
        String merchantId = ag.getMerchantId();
        getActionGroupsList(merchantId, appId).delete(new SortListObject(actionGroupId, actionGroupId));
        getMerchantActionGroupsList(merchantId).delete(new SortListObject(actionGroupId, actionGroupId));
    }

    /**
     * A blank stored value gives null, while a stored object with no keys gives an empty list, so
     * callers must handle both. For example, {"a1":"a1","b2":"b2"} gives a1 and b2, in the order
     * names() returns.
     */
    @Override
    public List<String> getOldAppIds() throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent("oldAppIds");
        if (StringUtils.isBlank(s)) {
            return null;
        }
        JSONObject jOldAppIds = new JSONObject(s);
        List<String> result = new ArrayList<String>();
        JSONArray jIds = jOldAppIds.names();
        if (jIds == null) {
            return result;
        }
        for (int i = 0; i < jIds.length(); i++) {
            String appId = (String) jIds.get(i);
            result.add(appId);
        }
        return result;
    }

    /**
     * When nothing is stored there is nothing to remove. Otherwise the whole object is read,
     * edited and written back; removing an absent id writes the same content again.
     */
    @Override
    public void removeOldAppId(String appId) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent("oldAppIds");
        if (StringUtils.isBlank(s)) {
            return;
        }
        JSONObject jOldAppIds = new JSONObject(s);
        jOldAppIds.remove(appId);
        pigeon.getFlexObjectFactory().saveContent("oldAppIds", jOldAppIds.toString());
    }

    /**
     * The id is stored as both key and value, so adding an id already present changes nothing. A
     * blank store starts a new object.
     */
    @Override
    public void addOldAppId(String appId) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent("oldAppIds");
        JSONObject jOldAppIds;
        if (StringUtils.isBlank(s)) {
            jOldAppIds = new JSONObject();
        } else {
            jOldAppIds = new JSONObject(s);
        }
        jOldAppIds.put(appId, appId);
        pigeon.getFlexObjectFactory().saveContent("oldAppIds", jOldAppIds.toString());
    }
}
