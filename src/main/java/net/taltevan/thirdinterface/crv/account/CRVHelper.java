/*
 * Supplies settings for the member-card ESB calls. The shop id and channel come from a JSON
 * setting stored under a fixed id in the Pigeon flex-object store, and the points-to-money rate
 * comes from a head-merchant system argument. The enable check combines a merchant switch with the
 * user's card binding. No value is cached, so each getter reads its source again on every call.
 */
package net.taltevan.thirdinterface.crv.account;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CRVHelper {

    private static String getId() {
        // 首先获取记录的id
        return "esbMemberCard_ArgsSetting";
    }

    /**
     * 获取会员卡接口的相关配置信息
     *
     * @return
     */
    private static JSONObject getSettingBean() {
        // Returns null when nothing is stored, the stored text is blank, or it fails to parse; the
        // getters then use their own defaults.
        JSONObject jSetting = null;
        try {
            String id = getId();
            String setting = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
            if (StringUtils.isBlank(setting)) {
                //什么都不干直接返回
                return jSetting;
            }
            jSetting = new JSONObject(setting);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jSetting;
    }

    /**
     * 店铺编号
     *
     * @return
     */
    public static String getShopId() {
        String shopId = "";
        JSONObject jSetting = getSettingBean();
        if (jSetting != null) {
            // With no stored setting the shop id stays empty, and the remote calls send it as an
            // empty saleshopid.
            shopId = jSetting.optString("shopId");
        }
        return shopId;
    }

    /**
     * 金额以及积分交易汇率，比如：0.1
     *
     * @return
     */
    public static String getExchangeRate() {
        // The rate is a decimal string that CRVAccountUtil multiplies with the points value to get
        // a money amount; it falls back to 0.01 when unset.
        String rateExchange = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "RateOfRmb2IntegralExchange");
        if (StringUtils.isBlank(rateExchange)) {
            rateExchange = "0.01";
        }
        return rateExchange;
    }

    /**
     * 渠道，默认暂传：3
     *
     * @return
     */
    public static String getChannel() {
        String channel = "3";
        JSONObject jSetting = getSettingBean();
        if (jSetting != null) {
            // When a setting exists but has no channel key, optString returns an empty string
            // instead of "3", and the remote calls then apply "3" themselves.
            channel = jSetting.optString("channel");
        }
        return channel;
    }

    /**
     * 检查会员是否调用了第三方系统
     *
     * @param userId 会员id
     * @return boolean
     */
    public static boolean isEnableCRVMemberSys(String userId) {
        boolean isEnable = false;
        try {
            JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
            if (jUser == null) {
                return isEnable;
            }
            boolean isOk = MerchantSysArgumentUtil.isEnableCRVMemberSys();
            //merchant参数未打开
            if (!isOk) {
                return isEnable;
            }
            JSONObject jCardInfo = jUser.optJSONObject("wjCardInfo");
            //会员卡信息不存在
            if (jCardInfo == null) {
                return isEnable;
            }
            String shopId = jCardInfo.optString("wjShopId");
            String cardNo = jCardInfo.optString("wjCardNo");
            String memberId = jCardInfo.optString("wjMemberId");
            // All three card fields must be present, which is stricter than
            // CRVAccountUtil.pointsTrading, since that method accepts a blank member id.
            if (!StringUtils.isBlank(shopId) && !StringUtils.isBlank(cardNo) && !StringUtils.isBlank(memberId)) {
                isEnable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEnable;
    }
}
