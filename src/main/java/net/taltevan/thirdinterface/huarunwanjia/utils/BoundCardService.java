/*
 * Binds stored-value cards to members and answers which member owns a card, keeping two records
 * per binding in the pigeon store: the card number in a per-member sort list, and a flex object
 * mapping the card number to the member id. bindCard and unBindCard first check that the member
 * exists and that the card number and password pass CashCardHandlerWSHR. They then write or clear
 * both records, and bindCard also hands out the coupon batches named in a stored setting.
 * getCardNoRelation is the only reader of the card-to-member record, so every ownership check
 * passes through its cleanup of stale entries.
 */
package net.taltevan.thirdinterface.huarunwanjia.utils;

import java.util.Arrays;
import java.util.List;

import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoundCardService {
    /**
     * 0:绑定并赠送成功--1:预付卡绑定(绑定成功赠送失败)--2:预付卡绑定(成功)
     */
    public static JSONObject bindCard(String userId, String sCardNo, String sPwd) throws Exception {

        // Checks run in the order member, card credentials, existing binding, and each returns its
        // own negative status. Any exception, including one thrown after bindCardToUser has
        // written, is printed and reported as -4, and nothing already written is undone.
        try {
            //判断被绑定的会员是否存在
            JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
            if (jUser == null) {
                return CULWSHelper.setResultInfo("-1", "绑定的会员不存在");
            }

            //验证卡号及密码是否正确
            JSONObject jCardInfo = CashCardHandlerWSHR.getCashCardInfo(sCardNo, sPwd);
            String status = jCardInfo.optString("status");
            if (!StringUtils.equals("0", status)) {
                return CULWSHelper.setResultInfo("-2", "卡号或密码不正确");
            }

            //验证卡是否已经被绑定
            String bindUserId = getCardNoRelation(sCardNo);
            if (StringUtils.isNotBlank(bindUserId)) {
                return CULWSHelper.setResultInfo("-3", "此卡已绑定,一张卡只能绑定一次");
            }

            //绑定卡号到会员
            bindCardToUser(userId, sCardNo);

            //赠送券的逻辑
            String giveState = giveCardToUser(userId);

            // giveState "0" maps to 0, "-2" to 1, and "-1" (coupon setting missing, disabled or
            // without batches) to 2.
            if (StringUtils.equals("0", giveState)) {
                return CULWSHelper.setResultInfo("0", "绑定并送券成功");
            } else if (StringUtils.equals("-2", giveState)) {
                return CULWSHelper.setResultInfo("1", "绑定成功但送券失败");
            }
            return CULWSHelper.setResultInfo("2", "绑定成功");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CULWSHelper.setResultInfo("-4", "绑定出现异常,请与管理员联系");
    }

    /**
     * 解绑预付卡
     */
    public static JSONObject unBindCard(String userId, String sCardNo, String sPwd) throws Exception {
        //判断被绑定的会员是否存在
        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
        // Unlike bindCard, this method has no catch, so exceptions reach the caller.
        if (jUser == null) {
            return CULWSHelper.setResultInfo("-1", "绑定的会员不存在");
        }

        //验证卡号及密码是否正确
        JSONObject jCardInfo = CashCardHandlerWSHR.getCashCardInfo(sCardNo, sPwd);
        String status = jCardInfo.optString("status");
        if (!StringUtils.equals("0", status)) {
            return CULWSHelper.setResultInfo("-2", "卡号或密码不正确");
        }

        //解除卡号与会员的绑定
        removeCardToUser(userId, sCardNo);

        // Success is reported even when the card was not in this member's list, because
        // removeCardToUser skips absent entries.
        return CULWSHelper.setResultInfo("0", "解除绑定成功");
    }

    /**
     * 分页获取会员绑定的预付卡号列表
     */
    public static JSONObject getUserCULCardList(String userId, int curPage, int limit) throws Exception {
        JSONArray list = new JSONArray();
        // Pages are 1-based: curPage 2 with limit 10 starts at offset 10.
        int start = (curPage - 1) * limit;
        ISortList iSortList = BoundCardService.userCULCardLists(userId);
        int rowCount = (int) iSortList.getSize();
        // Only the card numbers (the object ids) of the page are returned, not card details.
        List<SortListObject> listObjects = iSortList.getRange(start, limit);
        for (SortListObject sObj : listObjects) {
            list.put(sObj.getObjid());
        }

        // Ceiling division: 25 cards with limit 10 give (25+9)/10 = 3 pages; with limit 0 this
        // division throws ArithmeticException.
        int pageCount = (rowCount + limit - 1) / limit;
        JSONObject jResult = new JSONObject();
        jResult.put("curPage", curPage);
        jResult.put("total", rowCount);
        jResult.put("pageCount", pageCount);
        jResult.put("limit", limit);
        jResult.put("records", list);
        return jResult;
    }

    /**
     * 根据卡号获取绑定的userid
     */
    public static String getUserIdByCardNo(String sCardNo) throws Exception {
        // Because this goes through getCardNoRelation, a card whose member was deleted yields ""
        // and its stale record is cleared as a side effect.
        return getCardNoRelation(sCardNo);
    }

    /**
     * 从会员的预付卡列表中移除卡号,并清除卡号与会员的关系
     */
    private static void removeCardToUser(String userId, String sCardNo) throws Exception {
        ISortList iSortList = BoundCardService.userCULCardLists(userId);
        SortListObject cardObj = iSortList.getSortListObject(sCardNo);
        if (cardObj != null) {
            iSortList.delete(cardObj);
        }
        // The relation is cleared only when it names this member, so unbinding through another
        // member never drops a different member's binding.
        if (StringUtils.equals(userId, getCardNoRelation(sCardNo))) {
            addCardNoRelation(sCardNo, null);
        }
    }

    /**
     * 将卡号加入会员的预付卡列表,并记录卡号与会员的关系
     */
    private static JSONObject bindCardToUser(String userId, String sCardNo) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(sCardNo);
        sobj.setKey(sCardNo);
        // The list entry is written before the relation, so if the relation write throws, the card
        // stays in the member's list with no relation.
        BoundCardService.userCULCardLists(userId).add(sobj);
        addCardNoRelation(sCardNo, userId);

        JSONObject result = new JSONObject();
        result.put("status", "0");
        result.put("msg", "添加成功");
        return result;
    }

    /**
     * 根据用户id,获取绑定的预付卡列表
     */
    public static ISortList userCULCardLists(String userId) throws Exception {
        String listName = "hrwj_userCULCardLists_" + userId;
        return StaticPigeonEngine.pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 记录卡号与绑定用户id之间的关系
     */
    private static void addCardNoRelation(String cardNo, String userId) throws Exception {
        String id = "hrwj_sCardNo_" + cardNo;
        if (StringUtils.isNotBlank(userId)) {
            JSONObject jRecord = new JSONObject();
            jRecord.put("id", userId);
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jRecord.toString());
        } else {
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, null);
        }
    }

    /**
     * 获取卡号对应的会员id
     */
    private static String getCardNoRelation(String cardNo) throws Exception {
        String result = "";
        String id = "hrwj_sCardNo_" + cardNo;
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            try {
                JSONObject obj = new JSONObject(s);
                String userId = obj.optString("id");
                // The stored member must still exist; otherwise the record is cleared and the card
                // counts as unbound.
                JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
                if (jUser != null) {
                    result = userId;
                } else {
                    StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, null);
                }
            } catch (Exception e) {
                // Only malformed JSON content is treated as a stale record and cleared; any other
                // failure, from the store or the user service, is rethrown.
                if (!(e instanceof JSONException)) {
                    throw e;
                }
                StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, null);
            }
        }
        return result;
    }

    /**
     * 绑定卡号送券逻辑
     */
    private static String giveCardToUser(String userId) {
        // The states are "-1" when the setting gives no coupons, "0" when coupons were given and
        // "-2" when giving failed. This method never throws, so the binding is already complete
        // whatever it returns.
        String state = "-1";
        try {
            //绑定卡号后面赠送券的设置
            String id = "bindCULcardAfterGiveCardSetting_hr";
            String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
            if (StringUtils.isNotBlank(s)) {
                JSONObject jSettingBean = new JSONObject(s);
                String useState = jSettingBean.optString("useState");
                String batchId = jSettingBean.optString("batchId");
                // A useState of "0" or an empty batchId turns coupon giving off.
                if (StringUtils.equals("0", useState) || StringUtils.isBlank(batchId)) {
                    return state;
                }
                // commons-lang split treats its separator argument as a set of characters, here
                // backslash and comma, so "B1,B2" gives B1 and B2.
                String[] batchIds = StringUtils.split(batchId, "\\,");
                List<String> ids = Arrays.asList(batchIds);

                // Every listed batch is bound to the member without a password, with the fixed
                // argument 1 and a fixed reason text.
                boolean isOk = CardFunction.batchBindCards2UserNoPwd(userId, ids, 1, "绑定预付卡赠送购物券");
                if (isOk) {
                    state = "0";//绑定并送券成功
                } else {
                    state = "-2";//绑定成功但送券失败
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = "-2";//绑定成功但送券失败
        }
        return state;
    }
}
