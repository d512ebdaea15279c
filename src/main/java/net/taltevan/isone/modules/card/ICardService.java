/*
 * Contract for individual cards and their records: adding, updating and looking up cards by id or
 * number, generating card numbers for a batch, and freezing, unfreezing or invalidating groups of
 * card numbers. It also covers binding cards to users, per-card random numbers, operate and
 * consume logs, and export jobs with paged listings. Shared string constants give transaction type
 * codes and built-in card type ids. Methods that read lists return ISortList handles or JSON
 * objects rather than typed beans.
 */
package net.taltevan.isone.modules.card;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.modules.card.export.bean.ExportFileType;
import net.taltevan.isone.modules.card.export.bean.ExportType;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.json.JSONObject;

public interface ICardService {
	/**
	 * Transaction type codes are strings "1" to "4", compared as text rather than as numbers.
	 */
	public static final String TRANSACTION_TYPE_CONSUME = "1";

    public static final String TRANSACTION_TYPE_BOUND = "2";//绑定
    public static final String TRANSACTION_TYPE_ADDORDER = "3";//创建订单添加卡号
    public static final String TRANSACTION_TYPE_CANCLEORDER = "4";//取消订单减除卡号
    
	public static final String INTEGRALRECHARGE_CARDTYPE_ID = "cardType_integralRecharge";
	public static final String PREDEPOSTITRECHARGE_CARDTYPE_ID = "cardType_preDepositRecharge";
	public static final String STORAGE_CARDTYPE_ID = "cardType_storage";
	/**
	 * COUPONS_CARDTYPE_ID is the inner type CardBatchUtils gives new coupon card types, and the
	 * type CrossUseCardUtil passes to CardHandler.getCard when looking up spent coupons.
	 */
	public static final String COUPONS_CARDTYPE_ID = "cardType_coupons";
	public static final String MEMBERCARD_CARDTYPE_ID = "cardType_memberCard";
	
	public static final String CARD_RANDOMNUMBER_98TO99 = "CARDNUM98TO99";

	public IResourceLock getLock();

    /**
     * Resolves a card number to an id within one merchant, so the same number may map differently
     * under other merchants.
     */
    public String getCardId(String cardNumber, String merchantId) throws Exception;

	public void addCard(JSONObject jCard, String cardBatchId, String merchantId)
			throws Exception;

	public void updateCard(JSONObject jCard) throws Exception;

	public JSONObject getCard(String id) throws Exception;

	public void addIndexingQue(String id) throws Exception;

	//动态生成卡号
	public JSONObject dynGenerateCard(String cardBatchId, int count,
			boolean requireCount) throws Exception;

	//卡密失效并充值
	public JSONObject invalidCardAddBind(String status, List<String> cardNumbers, 
			JSONObject jInvalidMsg, String userId,String couponHintId)
			throws Exception;

	//卡密冻结
	public String freezeCards(List<String> cardNumbers, String status,String cardCancleReason)
			throws Exception;

	//卡密取消冻结
	public String unFreezeCards(List<String> cardNumbers, String status,String test)
			throws Exception;
   
	public net.taltevan.pigeon.list.ISortList getCardNumberUniqueList(String cardNumber) throws Exception ;
	
    /**
     * Takes a batch id along with the number, so existence is checked in that scope.
     */
    public boolean isExistCardNumber(String cardNumber,String cardBatchId) throws Exception ;

    //用户绑卡
	public void userBindList(String userId,String cardNumbers,String isCreate) throws Exception;
	
	//根据用户id查询卡密
	public ISortList getUserCardList(String userId, String isCreate) throws Exception;
	
	//查询导出的卡密
	public ISortList getCardStatusList(String status,String isCreate) throws Exception;
	
	public ISortList getList(String merchantId,String cardBatchId) throws Exception;

	public ISortList getCardListByBatchId(String cardBatchId) throws Exception;

	/**
	 * Random numbers are stored and read under the pair of a card id and a random id;
	 * saveCardRandomNumber writes what this reads.
	 */
	public String getCardRandomNumber(String id, String randomId)
			throws Exception;

	public void saveCardRandomNumber(String id, String randomId,
			String randomNumber) throws Exception;

	public List<JSONObject> getListDataByIds(List<String> ids,
			boolean unique) throws Exception ;

	public JSONObject getOperateLog(String id) throws Exception;

	public void addOperateLogs(JSONObject jLog, String merchantId) throws Exception;

	public ISortList getOperateLogsList(String merchantId) throws Exception;

	public JSONObject getConsumeLog(String id) throws Exception;

	public void addConsumeLogs(JSONObject jLog, String merchantId) throws Exception;
	
	/**
	 * Convenience overload that takes the log fields directly instead of a prepared JSON log.
	 */
	public void addConsumeLogs(String cardNumber, String transactionType, 
			long consumeAmount, String resourceId, String merchantId) throws Exception;

	public ISortList getConsumeLogsList(String cardId) throws Exception;

	public ISortList getAllConsumeLogsList(String merchantId) throws Exception;

    /**
     * The two addExport overloads differ only in the source of records: search arguments here, an
     * already built sorted list in the next.
     */
    public String addExport(HttpServletRequest request, String merchantId , SearchArgs searchArgs, ExportType type, ExportFileType fileType, String sessionId, String exportUrl) throws Exception;

    public String addExport(HttpServletRequest request, String merchantId,ISortList sortList, ExportType type, ExportFileType fileType, String sessionId, String exportUrl) throws Exception;

    public boolean saveExport(JSONObject jExport, String merchantId) throws Exception;

    public JSONObject getExport(String id) throws Exception;

    /**
     * Paged listing across all merchants; getAllExportSize gives the matching total for computing
     * page counts.
     */
    public List<JSONObject> getAllExports(ExportType exportType, int fromPath, int size) throws Exception;

    public long getAllExportSize(ExportType exportType) throws Exception;

    public List<JSONObject> getExports(String merchantId, ExportType exportType, int fromPath, int size) throws Exception;

    public long getExportSize(String merchantId, ExportType exportType) throws Exception;

    /**
     * Time-filtered variant; getExportSizeByTime returns the matching total for the same filter.
     */
    public List<JSONObject> getExportsByTime(String merchantId, Date baseDate, ExportType exportType, int from, int size) throws Exception;

    public long getExportSizeByTime(String merchantId, Date baseDate, ExportType exportType) throws Exception;

    public void addLogIndexQue(String id) throws Exception;
}
