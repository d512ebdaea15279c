/*
 * Helpers for importing orders from external sales platforms: mapping a platform flag to a channel
 * value, finding or creating a local member for a buyer nickname, resolving region ids from
 * province, city and district names, and marking an order as shipped on its platform.
 * checkBuyerNick turns the nickname into pinyin with converterToPinYin and uses that as the member
 * lookup key under the source "<platformFlag>Order". Region lookup first maps each short name to a
 * full name from the stored "region_name_mapping_100" content, then searches the full-text index
 * level by level, each level restricted to the ids found at the level above.
 */
package net.taltevan.isone.modules.openapi;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.column.ColumnSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonOrderUtil {

    /**
     * Value written into the per-platform shipped flags of the order's platform info; any other
     * stored value counts as not yet shipped.
     */
    public static final String SEND_GOODS_STATE_Y = "Y";

    /**
     * Only the listed platform flags get an object, holding a single "valueId" entry; any other
     * flag returns null, and a null flag throws a NullPointerException from equals.
     */
    public static JSONObject getOrderChannel(String platformFlag) throws Exception {
        JSONObject jAttrs = new JSONObject();
        if (platformFlag.equals(OpenAPIUtils.PLATFORM_JINGDONG)) {
            jAttrs.put("valueId", "sv_360buy");
        } else if (platformFlag.equals(OpenAPIUtils.PLATFORM_TAOBAO)) {
            jAttrs.put("valueId", "sv_taobao");
        } else if (platformFlag.equals(OpenAPIUtils.PLATFORM_PAIPAI)) {
            jAttrs.put("valueId", "sv_paipai");
        } else if (platformFlag.equals(OpenAPIUtils.PLATFORM_DANGDANG)) {
            jAttrs.put("valueId", "sv_dangdang");
        } else if (platformFlag.equals(OpenAPIUtils.PLATFORM_SUNING)) {
            jAttrs.put("valueId", "sv_suning");
        } else if (platformFlag.equals(OpenAPIUtils.PLATFORM_AMAZON)) {
            jAttrs.put("valueId", "sv_paipai");
        } else if (platformFlag.equals(OpenAPIUtils.PLATFORM_SHOPQQ)) {
            jAttrs.put("valueId", "sv_shopqq");
        } else if (platformFlag.equals(OpenAPIUtils.PLATFORM_BUYQQ)) {
            jAttrs.put("valueId", "sv_buyqq");
        } else {
            return null;
        }
        return jAttrs;
    }

    //带入用户名生成用户id
    public static JSONObject checkBuyerNick(String platformFlag, String buyer_nick, String mobile) {
        JSONObject result = new JSONObject();
        try {
            if (StringUtils.isBlank(buyer_nick)) {
                result.put("state", "error");
                result.put("msg", "买家昵称不存在");
                return result;
            }
            String nick_pingyin = converterToPinYin(buyer_nick);
            if (StringUtils.isBlank(nick_pingyin)) {
                result.put("state", "error");
                result.put("msg", "买家昵称获取失败");
                return result;
            }
            String source = platformFlag + "Order";
            String userId = IsoneModulesEngine.memberService.judgeMemberField(nick_pingyin, source);
            // The service's result counts as a match only when it is non-blank and not the literal
            // text "null".
            if (StringUtils.isNotBlank(userId) && !userId.equals("null")) {
                result.put("state", "ok");
                result.put("userId", userId);
                return result;
            }
            JSONObject jNewUser = new JSONObject();
            jNewUser.put("nickName", buyer_nick);
            jNewUser.put("gender", "2");
            jNewUser.put("isEnable", "1");
            jNewUser.put("isAdmin", "0");
            jNewUser.put("source_isOnline", "1");
            jNewUser.put("source", source);
            jNewUser.put("source_entrance", "default");
            if (StringUtils.isNotBlank(mobile)) {
                jNewUser.put("mobilPhone", mobile);
            }
            // The user is added first because its id is needed to record the pinyin-to-user
            // mapping; once that mapping is stored, a later call with the same nickname and
            // platform finds this user instead of creating another.
            String uId = IsoneModulesEngine.memberService.addUser(jNewUser, null);
            IsoneModulesEngine.memberService.updateMemberGroup(jNewUser, "c_101", "c_101");
            IsoneModulesEngine.memberService.addMemberField(nick_pingyin, uId, source);
            result.put("state", "ok");
            result.put("userId", uId);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                result.put("state", "error");
                result.put("msg", "根据买家昵称生成用户信息出现异常：" + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Characters above 128 with a pinyin reading are replaced by its first reading without tone, and others are
     * kept, all joined with no separator. A format exception yields "", which checkBuyerNick
     * reports as a failure.
     */
    public static String converterToPinYin(String chinese) {
        String pinyinString = "";
        // A null argument would throw here; checkBuyerNick rejects blank nicknames before calling.
        char[] charArray = chinese.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        try {
            for (int i = 0; i < charArray.length; i++) {
                if (charArray[i] > 128) {
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(charArray[i], defaultFormat);
                    pinyinString += (pinyins != null && pinyins.length > 0) ? pinyins[0] : String.valueOf(charArray[i]);
                } else {
                    pinyinString += charArray[i];
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
            return "";
        }
        return pinyinString;

    }

    /**
     * Levels are searched in order: province with no parent, then city under each province id,
     * then district under each city id; the call succeeds only when exactly one id remains after
     * the last level.
     */
    public static String getRegionId(String sheng, String shi, String qu) throws Exception {
        JSONObject jRegionMapping = null;
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("region_name_mapping_100");
        if (StringUtils.isNotBlank(s)) {
            jRegionMapping = new JSONObject(s);
        }
        // A level with a blank name or no match yields an empty list, which makes the next level
        // search with no parent filter, so e.g. a blank province still lets city and district be
        // matched across the whole index.
        List<String> regionIds = getquId(jRegionMapping, qu, getquId(jRegionMapping, shi, getquId(jRegionMapping, sheng, new ArrayList<String>())));
        if (regionIds.size() > 1) {
            throw new Exception("该地区有多个同名匹配");
        }
        if (regionIds.size() == 0) {
            throw new Exception("该地区没有匹配，请尝试重建所有地区索引");
        }
        return regionIds.get(0);
    }

    public static String getRegionIdForJingdong(String sheng, String shi) throws Exception {
        JSONObject jRegionMapping = null;
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("region_name_mapping_100");
        if (StringUtils.isNotBlank(s)) {
            jRegionMapping = new JSONObject(s);
        }
        // Same chain as getRegionId without the district level; the error messages name the
        // province and city.
        List<String> regionIds = getquId(jRegionMapping, shi, getquId(jRegionMapping, sheng, new ArrayList<String>()));
        if (regionIds.size() > 1) {
            throw new Exception("地区【" + sheng + " " + shi + "】有多个同名匹配");
        }
        if (regionIds.size() == 0) {
            throw new Exception("地区【" + sheng + " " + shi + "】没有匹配，请尝试重建所有地区索引");
        }
        return regionIds.get(0);
    }


    /**
     * Returns every matching region id, running one search per parent id and concatenating the
     * results; a blank name returns an empty list without searching.
     */
    public static List<String> getquId(JSONObject jRegionNameMapping, String name, List<String> parentIds) throws Exception {
        //匹配全称
        name = getFullName(jRegionNameMapping, name);
        List<String> ids = new ArrayList<String>();
        SearchResults searchResult = null;
        ColumnSearchArgs searchArgs = new ColumnSearchArgs();
        searchArgs.setColumnType("coltype_RegionMgt");
        if (StringUtils.isNotBlank(name)) {
            searchArgs.setName(name);
            // The fetch count is the integer maximum so no match is cut off, since the number of
            // results decides success in the callers.
            searchArgs.setFetchCount(Integer.MAX_VALUE);
            searchArgs.setFromPath(0);

            if (parentIds.size() > 0) {
                for (String parentId : parentIds) {
                    // The same argument object is reused, each iteration only replacing the parent
                    // id before searching.
                    searchArgs.setParentId(parentId);
                    searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
                    ids.addAll(searchResult.getLists());
                }
            } else {
                searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
                ids.addAll(searchResult.getLists());
            }
        }
        return ids;
    }

    private static String getFullName(JSONObject jRegionNameMapping, String shortName) throws Exception {
        if (jRegionNameMapping != null) {
            // The mapping's "value" holds ";"-separated "short:full" pairs, e.g. "a:b;c:d" maps
            // "c" to "d"; each pair must contain ":" for names[1] to exist, the first matching
            // short name wins, and an unmatched name or a null mapping returns the input as is.
            String value = jRegionNameMapping.optString("value");
            String[] values = value.split("[;]");
            for (int i = 0; i < values.length; i++) {
                String[] names = values[i].split("[:]");
                String sName = names[0];
                String fName = names[1];
                if (sName.equals(shortName)) {
                    return fName;
                }
            }
        }
        return shortName;
    }

    /**
     * Sets the platform's shipped flag to "Y" in the order's platform info, only for the two
     * handled platforms; any other flag leaves the order untouched.
     */
    public static void updateSendGoodsState(String platformFlag, String orderId, String userId) {
        try {
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            JSONObject jFromPlatformInfo = OrderUtil.getFromPlatformInfo(jOrder);
            if (jFromPlatformInfo == null) {
                // An order without platform info gets a fresh object, so the flag can still be set
                // and saved.
                jFromPlatformInfo = new JSONObject();
            }
            boolean isUpdated = false;
            if (platformFlag.equals(OpenAPIUtils.PLATFORM_JINGDONG)) {
                String  sendGoodsState = jFromPlatformInfo.optString("jingdongSendGoodsState");
                if (!sendGoodsState.equals(SEND_GOODS_STATE_Y)) {
                    jFromPlatformInfo.put("jingdongSendGoodsState", SEND_GOODS_STATE_Y);
                    isUpdated = true;
                }
            } else if (platformFlag.equals(OpenAPIUtils.PLATFORM_TAOBAO)) {
                String  sendGoodsState = jFromPlatformInfo.optString("taobaoSendGoodsState");
                if (!sendGoodsState.equals(SEND_GOODS_STATE_Y)) {
                    jFromPlatformInfo.put("taobaoSendGoodsState", SEND_GOODS_STATE_Y);
                    isUpdated = true;
                }
            }

            // The order is saved only when a flag actually changed, so repeated calls for an
            // already shipped order do not rewrite it.
            if (isUpdated) {
                OrderUtil.setFromPlatformInfo(jOrder, jFromPlatformInfo);
                IsoneOrderEngine.orderService.updateOrder(orderId,jOrder,userId);
            }
        } catch (Exception e) {
            // Any failure from reading or saving the order is printed and swallowed, so callers
            // get no signal that the update did not happen.
            e.printStackTrace();
        }
    }

}
