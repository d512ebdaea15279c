/*
 * Pages through the platform-wide list of delivery companies, for the head_merchant app only. The
 * service's sorted list is cut to one page, and the ids in that slice are resolved to full
 * records. Each record is reduced to id and name and returned under delMerchantList with code 0.
 */
package net.taltevan.isone.open.logistics;

import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.RequestParamsUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * [查询flatform配送商]
 * 
 */
public class PlatformDelMerchantSearch implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        // Any app other than head_merchant, including a missing appMerchantId, is refused with
        // code 100.
        if (!appMerchantId.equals("head_merchant"))
            return MessageHelper.getMessage("100", "当前应用无此API接口权限");
        return getPlatformDelMerchants(jParamInfo);
    }

    public static JSONObject getPlatformDelMerchants(JSONObject jSearchArgs)
            throws Exception {
        JSONArray recordList = new JSONArray();
        String page = jSearchArgs.optString("page");
        String page_size = jSearchArgs.optString("page_size");

        // page must pass the 1 to 1000 check and page_size the 1 to 100 check before parsing, so
        // parseInt below sees only values the checker accepted.
        if (!RequestParamsUtil.checkNumber(page, 1, 1000))
            return MessageHelper.getMessage("101", "page参数为空或者不合法");
        if (!RequestParamsUtil.checkNumber(page_size, 1, 100, true))
            return MessageHelper.getMessage("102", "page_size参数为空或者不合法");

        int intPage = Integer.parseInt(page);
        int intLimit = Integer.parseInt(page_size);
        // A zero that passes the checks falls back to page 1 and a page size of 10.
        if (intPage == 0)
            intPage = 1;
        if (intLimit == 0)
            intLimit = 10;
        // Zero-based offset of the page: page 3 with page_size 20 gives (3-1)*20 = 40.
        int start = (intPage - 1) * intLimit;

        ISortList isLists = IsoneModulesEngine.flatformDelMerchantService
                .getDeliveryMerchants();
        // The slice is taken from start with intLimit as its size argument, and only the ids in it
        // are fetched as full records.
        List<SortListObject> lst = isLists.getRange(start, intLimit);
        List<JSONObject> deliveryMerchantList = IsoneModulesEngine.flatformDelMerchantService
                .getDeliveryMerchants(Util.getIds(lst));
        for (JSONObject jDelMerchant : deliveryMerchantList) {
            JSONObject jSmallDelMerchant = new JSONObject();
            jSmallDelMerchant.put("id", jDelMerchant.optString("id"));
            jSmallDelMerchant.put("name", jDelMerchant.optString("deliveryMerchantName"));
            recordList.put(jSmallDelMerchant);
        }
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("delMerchantList", recordList);
        return jResult;
    }

}
