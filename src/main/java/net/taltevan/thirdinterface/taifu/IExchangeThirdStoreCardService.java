/*
 * Declares stored-value card operations on the third-party side: obtaining access keys and
 * exchange GUIDs, checking card passwords and balances, charging a card, changing its password,
 * and binding cards to users. Most calls return a JSONObject response. All of them declare
 * Exception, so callers must handle failures.
 */
package net.taltevan.thirdinterface.taifu;

import java.util.Map;

import org.json.JSONObject;

/**
 * 第三方储值卡接口SERVICE
 */
public interface IExchangeThirdStoreCardService {

    public String getAccessKeyGuId() throws Exception;

    public String getUpdateCardExGuId() throws Exception;

    public void saveCardExSourceGuId(String cardExGuId,String sourceGuId,String createDateTm) throws Exception;

    public String getCardExSourceGuId(String cardExGuId,String createDateTm) throws Exception;

    public JSONObject getAccessKeyInfo() throws Exception;

    public JSONObject getAccessKey(String appId,String secret,String format,String v,String timestamp) throws Exception;

    public JSONObject chkCardPSWordEx(String cardNumber,String cardPwd,String cellphone)  throws Exception;

    public JSONObject chkCardEx(String cardNumber,String cardPwd,String idCard,String cardName,String cellphone,String total,String goodName, String mallCode, String extra) throws Exception;

    /**
     * Takes fourteen String parameters in a fixed order. Because they all share one type, swapped
     * arguments still compile, so callers must match the declared order exactly.
     */
    public JSONObject updateCardEx(String cardNumber,String cardPwd,String idCard,String cardName,String cellphone,String some,String goodsInfo, String mallCode, String extra, String total, String sn, String serialId,String opId, String merchantId) throws Exception;

    public JSONObject changeCardPSWord(String cardNumber,String oldCardPwd,String newCardPwd,String cardName,String idCard) throws Exception;

    public JSONObject addStoreCardToUser(String loginGuid,  String cardNumber) throws Exception;

    public void removeStoreCardToUser(String loginGuid,  String tmpcardid) throws Exception;

    /**
     * Returns a raw Map, so callers must cast its values themselves.
     */
    public Map getUserStoreCardList(String userId,int userType, int chkType) throws Exception;

    public String getUserIdByStoreCardNo(String tmpcardid) throws Exception;
}
