/*
 * Reads interface switch settings from JSON text stored under the name AJ_jointConfig and tells,
 * per interface, whether that interface is switched on. Each check calls initConfig, which fetches
 * and parses the text again, so every call sees the stored content as it is at that moment and
 * nothing is cached.
 */
package net.taltevan.thirdinterface.angjie.common;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class JointConfig {
    
    /**
     * Returns null when the stored text is blank or cannot be parsed as a JSON object. The parse
     * error is printed, not thrown, so callers need only a null check.
     */
    public static JSONObject initConfig(){
        JSONObject jSetting=null;
     try {
         String content=StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("AJ_jointConfig");

         if(StringUtils.isNotBlank(content)) {
             jSetting=new JSONObject(content);
         }
     }catch (Exception e){
         e.printStackTrace();
     }
     return jSetting;
    }
    /**
     * 是否开通会员接口
     */
    public static boolean  memberOpenState(){
    boolean openState=false;
    JSONObject jSetting=initConfig();
    if(jSetting!=null){
        // optBoolean yields false for a missing key, so a missing switch, or no setting at all,
        // means closed. The other checks follow the same rule, each with its own openState_ key.
        openState=jSetting.optBoolean("openState_member");
    }
        return openState;
    }
    /**
     * 是否开通库存接口
     */
    public static boolean inventoryOpenState(){
        boolean openState=false;
        JSONObject jSetting=initConfig();
        if(jSetting!=null){
            openState=jSetting.optBoolean("openState_inventory");
        }
        return openState;
    }
    /**
     * 是否开通订单接口
     */
    public static boolean orderOpenState(){
        boolean openState=false;
        JSONObject jSetting=initConfig();
        if(jSetting!=null){
            openState=jSetting.optBoolean("openState_order");
        }
        return openState;
    }
    /**
     * 是否开通品牌转换接口
     */
    public static boolean exchangeBrandOpenState(){
        boolean openState=false;
        JSONObject jSetting=initConfig();
        if(jSetting!=null){
            openState=jSetting.optBoolean("openState_exchangeBrand");
        }
        return openState;
    }
    /**
     * 是否开通商品货号转换接口
     */
    public static boolean exchangeProductOpenState(){
        boolean openState=false;
        JSONObject jSetting=initConfig();
        if(jSetting!=null){
            openState=jSetting.optBoolean("openState_exchangeProduct");
        }
        return openState;
    }
    /**
     * 是否开通会员卡转换接口
     */
    public static boolean exchangeUserOpenState(){
        boolean openState=false;
        JSONObject jSetting=initConfig();
        if(jSetting!=null){
            openState=jSetting.optBoolean("openState_exchangeUser");
        }
        return openState;
    }
}
