/*
 * Declares the interaction module's service contract, covering products, orders, packages,
 * inventory ledgers, member cards and scores, data-exchange logs and transfer info. Most methods
 * take and return JSONObject or JSONArray values, and several are overloaded by argument type or
 * count, so an implementer must supply each form. Every method declares a checked Exception except
 * the ranged getOrders, getSellableCount, getPigeon and getTransferQueueService. Card ids appear
 * as int in some signatures and as String in others, so callers may need to convert between the
 * two.
 */
package net.taltevan.isone.modules.interaction;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.interaction.bean.ExtCardInfo;
import net.taltevan.isone.modules.interaction.bean.ExtCardLevel;
import net.taltevan.isone.modules.interaction.bean.ExtCardScore;
import net.taltevan.isone.modules.interaction.bean.ExtCardType;
import net.taltevan.isone.modules.interaction.bean.ExtMemberInfo;
import net.taltevan.isone.modules.interaction.bean.LockLedgerResult;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IInteractionService {

    public float getEffectiveScore(int cardId) throws Exception;

    public JSONArray getProducts(List<SortListObject> sortList, String columnId) throws Exception;

    public JSONArray getOrders(List<SortListObject> sortList, String columnId) throws Exception;

    /**
     * Unlike the sort-list overload above, this form selects by status and two int bounds, returns
     * ConcurrentHashMapExt and declares no checked exception.
     */
    public ConcurrentHashMapExt getOrders(String columnId, String status, int fromInt, int toInt);

    public JSONObject getOrderChannelInfo(JSONObject jTaxo) throws Exception;

    public void saveExchangeProductDataErrorLog(String log) throws Exception;

    public void setOrderKey(String orderCode, String orderId, String status) throws Exception;

    public String getOrderKey(String orderCode) throws Exception;

    public void saveExchangeOrderDataErrorLog(String log) throws Exception;

    public void saveExchangeProductToDSSDataErrorLog(String log) throws Exception;

    public ISortList getList(String listKey) throws Exception;

    public boolean savePackage(JSONObject jPackage, boolean add) throws Exception;

    public boolean cancelPackage(String orderKey, String procInstId, String operatorId, JSONObject jPackage) throws Exception;

    /**
     * This overload takes plain id strings plus a keepnull flag, while the next one takes JSON
     * objects and has no flag.
     */
    public JSONObject getSkuInventoryList(String warehouseId, List<String> skuIds, boolean keepnull) throws Exception;

    public JSONObject getSkuInventoryList(String warehouseId, List<JSONObject> jSkuIds) throws Exception;

    public JSONObject getSkuInventory(JSONObject jSkuInventory) throws Exception;

    public List<LockLedgerResult> checkOrderLedger(JSONObject jOrder) throws Exception;

    /**
     * Besides its returned list, this method receives a caller-supplied JSONObject; releaseLedger
     * and releaseDocLedger take one as well.
     */
    public List<LockLedgerResult> lockLedger(JSONArray jItems, String cardId, String orderId, String warehouseId, String status, JSONObject success) throws Exception;

    public boolean releaseLedger(JSONArray jItems, String cardId, String orderId, JSONObject success) throws Exception;

    /**
     * These four lookups filter by an int processing state, the same kind of value that the
     * updateExt...ProcState methods below take.
     */
    public List<ExtCardInfo> getExtCardInfoByProcState(int status) throws Exception;

    public List<ExtCardType> getExtCardTypeByProcState(int status) throws Exception;

    public List<ExtMemberInfo> getExtMemberInfoByProcState(int status) throws Exception;

    public List<ExtCardScore> getExtCardScoreByProcState(int status) throws Exception;

    public void saveCardInfo(int cardId) throws Exception;

    public JSONObject getCard(String cardId) throws Exception;

    /**
     * Here cardId comes first and the state second, the reverse of
     * updateExtCardInfoProcStateByCardId and its siblings; because both are int, a swapped call
     * still compiles.
     */
    public void updateProcStateByCardId(int cardId, int status) throws Exception;

    public ConcurrentHashMapExt getProductList(String listKey, String status, int fromInt, int toInt) throws Exception;

    public void recordExchangeProductDataLog(String log) throws Exception;

    public JSONArray getInteractionLogList(String LogId) throws Exception;

    public ISortList getInitInteractionLogs(String listName) throws Exception;

    public JSONObject getInteractionLog(String LogId) throws Exception;

    /**
     * This takes nine String parameters plus a long logTime, so misplaced positional arguments
     * compile without error.
     */
    public JSONObject getInteractionLogContent(String logType, String title, String opName, String opId, long logTime, String status, String content, String orId, String cardId, String list) throws Exception;

    public void addInteractionLog(String title, String action, String opName) throws Exception;

    public void addInteractionLog(String LogId, String log) throws Exception;

    public String getSubListName(String subList, String name) throws Exception;

    public JSONObject addFieldIntoOrder(JSONObject jOrder) throws Exception;

    public void addRecordOrder(String OrdId) throws Exception;

    public JSONObject getCardInfo(String cardId) throws Exception;

    public JSONObject getLocalCardInfo(String cardId) throws Exception;

    public JSONObject getCardLevelById(int levelID) throws Exception;

    /**
     * Returns a double, while the effective-score methods use float.
     */
    public double getAccount(String cardId, String AccountId) throws Exception;

    /**
     * The score comes before the card id, the reverse order from getEffectiveScore's single cardId
     * argument.
     */
    public void updateEffectiveScoreByCardId(float effectiveScore, int cardId) throws Exception;

    public JSONArray getListDataByIds(List<String> ids) throws Exception;

    public void addExchangeScoreLog(JSONObject logContent, JSONObject jCard) throws Exception;

    /**
     * This overload takes raw fields (int card id, Timestamp, order id, float score) instead of
     * the two JSON objects in the form above.
     */
    public void addExchangeScoreLog(int cardId, Timestamp createTime, String orId, float perScoreForTheLog) throws Exception;

    public JSONArray getReturnProductOrder(List<SortListObject> sortList, String listKey) throws Exception;

    public JSONArray getReturnProductOrderForERPInit(List<SortListObject> sortList, String listKey) throws Exception;

    public void recordExchangeReturnProductOrderDataLog(String log) throws Exception;

    public void saveExchangeReturnProductOrderDataErrorLog(String log) throws Exception;

    public void saveUserId2CardId(String userId, int cardId) throws Exception;

    /**
     * The String overload lets callers skip converting card ids; getCardInfoByUserIdForString
     * below is the lookup counterpart.
     */
    public void saveUserId2CardId(String userId, String cardId) throws Exception;

    public JSONObject getCardInfoByUserId(String userId) throws Exception;

    public JSONObject getCardInfoByUserIdForString(String userId) throws Exception;

    public ConcurrentHashMapExt getDeliveryPointList(String listKey, String state, int fromInt, int toInt) throws Exception;

    public void recordExchangeDeliveryPointDataLog(String DeliveryPointData) throws Exception;

    public void saveExchangeDeliveryPointDataErrorLog(String DeliveryPointData) throws Exception;

    public JSONArray getChangeProductOrder(List<SortListObject> sortList, String listKey) throws Exception;

    public void saveExchangeChangeProductOrderDataErrorLog(String DeliveryPointData) throws Exception;

    public void recordExchangeChangeProductOrderDataLog(String DeliveryPointData) throws Exception;

    /**
     * Both checks take the same order-id and process-instance-id pair and return boolean.
     */
    public boolean checkPackageCancel(String OrId, String procInstId) throws Exception;
    
    public boolean checkOrderPackageIsExist(String OrId, String procInstId) throws Exception;

    public void saveCardType(ExtCardType cardType) throws Exception;
    
    public void saveCardLevel(ExtCardLevel cardLevel) throws Exception;
    
    public void saveCardInfo(ExtCardInfo cardInfo) throws Exception;
    
    public void saveCardInfo(JSONObject jCardInfo) throws Exception;

    public void saveMemberInfo(ExtMemberInfo memberInfo) throws Exception;

    public void saveCardScore(ExtCardScore cardScore) throws Exception;
    
    public void updateExtCardTypeByCardId(int cardId,int extCardId) throws Exception;
    
    public void updateExtCardLevelByCardId(int cardId,ExtCardLevel extCardLevel) throws Exception;
    
    public List<ExtCardLevel> getExtCardLevelByProcState(int procState) throws Exception;
    
    /**
     * procState comes before cardId here and in the next two methods, the reverse of
     * updateProcStateByCardId.
     */
    public void updateExtCardScoreProcStateByCardId(int procState,int cardId) throws Exception;
    
    public void updateExtMemberInfoProcStateByCardId(int procState,int cardId) throws Exception;

    public void updateExtCardInfoProcStateByCardId(int procState,int cardId) throws Exception;
    
    /**
     * The batch forms take any Collection of the matching bean with one shared procState.
     */
    public void updateExtCardInfoProcStateBatch(int procState,Collection<ExtCardInfo> cardList) throws Exception;
    
    public void updateExtMemberInfoProcStateBatch(int procState,Collection<ExtMemberInfo> memberList) throws Exception;

    public void updateExtCardScoreProcStateBatch(int procState,Collection<ExtCardScore> scoreList) throws Exception;
    
    public JSONObject getCardTypeById(int cardTypeId)throws Exception;
    
    public int getExchangeScoreNoDeal(int cardId)throws Exception;
    
    public int getExchangeScoreRecord(int cardId,long scoreCreateTime)throws Exception;
    
    public int getCardScoreNoDeal(int cardId)throws Exception;
    
    /**
     * Three overloads accept a card as a JSONObject, an int id or a String id; the static type of
     * the argument decides which one runs.
     */
    public String getCardTypeLevelName(JSONObject jCardInfo) throws Exception;

    public String getCardTypeLevelName(int cardId) throws Exception;
    
    public String getCardTypeLevelName(String cardId) throws Exception;
    
    /**
     * Takes two JSON objects, returns a long and declares no checked exception.
     */
    public long getSellableCount(JSONObject jSIs, JSONObject jWarehouseInfo);

    public JSONObject modifyOrderLedger(JSONArray jItems, String orId, String cardId, String sku, JSONObject jOrderInfo) throws Exception;

    public JSONArray getRefundDocs(List<SortListObject> sortList, String clientId) throws Exception;
    
    public JSONArray getRefundDocsForERPInit(List<SortListObject> sortList, String clientId) throws Exception;

    public JSONObject handOnOrder(JSONArray jItems, String orId) throws Exception;

    public JSONObject handOffOrder(JSONArray jItems, String orId) throws Exception;

    public JSONObject transferOrderLedger(String sourceCardId, JSONArray jItems, String destCardId) throws Exception;

    public boolean releaseDocLedger(JSONArray jItems, String client, String RecordDocId, JSONObject jResult) throws Exception;

    /**
     * A second cancelPackage with three Strings; the earlier form takes an operator id and a
     * JSONObject instead.
     */
    public boolean cancelPackage(String orderId, String packageId, String reason) throws Exception;

    public boolean modifyPackageInfo(String orderId, String packageId, String reason, JSONObject jPackage) throws Exception;

    /**
     * returnCoupon, returnIntegral and returnEWallet share one shape: order id, item array and an
     * isReturn flag, returning a JSONObject.
     */
    public JSONObject returnCoupon(String orId, JSONArray jItems, boolean isReturn) throws Exception;

    public JSONObject returnIntegral(String orId, JSONArray jItems, boolean isReturn) throws Exception;

    public JSONObject returnEWallet(String orId, JSONArray jItems, boolean isReturn) throws Exception;

    /**
     * Exposes the underlying engine, so callers can reach the store directly instead of going
     * through this contract.
     */
    public IPigeonEngine getPigeon();

    public void saveTransferInfo(JSONObject jInfo) throws Exception;

    public void addTransferInfoQueue(String sn) throws Exception;

    public JSONObject getTransferInfo(String data) throws Exception;

    public IQueueService getTransferQueueService();

    public JSONObject getOrdersWithAngJieERP(List<SortListObject> sortList, String clientId) throws Exception;

    /**
     * This overload adds a record status to the single-argument addRecordOrder above.
     */
    public void addRecordOrder(String OrId, String RecordStatus) throws Exception;
    
    public JSONObject getReturnOrdersWithAngJieERP(List<SortListObject> sortList, String clientId) throws Exception;

}
