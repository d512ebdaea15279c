/*
 * Declares the main product contract: add, update, delete and read product JSON, a
 * checkout/checkin cycle, and many sorted lists keyed by merchant and column id. It also covers
 * no-version fields updated outside that cycle, indexing queues and per-user purchase counters.
 * The constants fix the column ids and the certify, publish and show state codes as strings.
 * Writes take a userId, and many also take a merchantId and an operation string. Lists return
 * ISortList, and getListData or getListDataByIds turn entries or ids into JSON objects.
 */
package net.taltevan.isone.modules.product;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.bean.Pic;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.modules.versionobject.INoVersionObjectService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IProductService {
    /**
     * Every COLUMNID_ value below is a string that begins with "c_", except
     * COLUMNID_COMBINATIONPRODUCT_MERCHANT.
     */
    public static final String COLUMNID_CATEGORY_ROOT = "c_10000";
    public static final String COLUMNID_CATEGORY_PRODUCT_RECYCLE = "c_20000";

    //同一层的自定义分类 用id标识 方便自定义
    public static final String COLUMNID_PRODUCT_CUSTOMCATEGORY = "c_30000";

    //商品审核模块相关信息
    public static final String COLUMNID_NEEDCERTIFYPRODUCT_SYSTEM = "c_9900";
    /**
     * c_9902 is declared before c_9901, so the numeric order does not follow the declaration
     * order.
     */
    public static final String COLUMNID_NEEDCERTIFYPRODUCT_SYSTEM_ADD = "c_9902";
    public static final String COLUMNID_NEEDCERTIFYPRICE_SYSTEM = "c_9901";
    /**
     * Its value begins with "coltype_", setting it apart from the "c_" column ids around it.
     */
    public static final String ColumnType_Product_Category = "coltype_standardProduct";

    //1、用户自定义分类
    public static final String COLUMNID_MERCHNATCUSTOMCOLUMN = "c_9999";
    //2、在售商品
    public static final String COLUMNID_ADDPRODUCT_MERCHANT = "c_9950";
    //3、商家全部商品
    public static final String COLUMNID_ALLPRODUCT_MERCHANT = "c_9951";
    public static final String COLUMNID_CERTIFYPRODUCT_NOTPASS_MERCHANT = "c_9955";
    public static final String COLUMNID_NEEDCERTIFYPRODUCT_MERCHANT = "c_9956";
    /**
     * A lookup or filter by the "c_" prefix would not match this id, whose value is
     * "col_m_Promotional_004".
     */
    public static final String COLUMNID_COMBINATIONPRODUCT_MERCHANT = "col_m_Promotional_004";
    //用优惠券
    public static final String COLUMNID_DELVOUCHERS_MERCHANT = "c_9000";

    //审核状态 -1代表不需要app后台审核 0代表审核中 1代表审核通过
    public static final String CERTIFY_STATE_NOT_ADD = "-1";
    public static final String CERTIFY_STATE_NOT = "0";
    public static final String CERTIFY_STATE_PASS = "1";
    /**
     * This adds "2" to the three states described above; all four are strings, so compare them
     * with equals.
     */
    public static final String CERTIFY_STATE_NOTPASS = "2";

    /**
     * "1" and "0" are also the values of CERTIFY_STATE_PASS and CERTIFY_STATE_NOT, so a bare value
     * does not say which state field it came from.
     */
    public static final String PUBLISH_STATE_Y = "1";
    public static final String PUBLISH_STATE_N = "0";

    //审核流程标识
    public static final String SHOW_STATE_SYSTEM = "s";
    /**
     * Show states are the single letters "s" and "m".
     */
    public static final String SHOW_STATE_MERCHANT = "m";

    public static final String COLUMN_BRAND_OTHER = "c_brand_other";

    public IPigeonEngine getPigeon();

    public INoVersionObjectService getNoVersionObjectService();

    /**
     * 添加/发布/回退 商品
     * <p/>
     *
     * @param jproduct
     * @param merchantId
     * @param userId
     * @param operation
     * @return productId
     * @throws Exception
     */
    public String addProduct(JSONObject jproduct, String merchantId, String userId, String operation) throws Exception;

    /**
     * Unlike addProduct, this takes no merchantId and no operation.
     */
    public String addProductNoCheckin(JSONObject jproduct, String userId) throws Exception;

    public void updateProductNoCheckin(String productId, JSONObject content, String userId) throws Exception;

    /**
     * This adds merchantId and operation to the arguments of updateProductNoCheckin.
     */
    public void updateProductAndCheckin(String productId, JSONObject content, String userId, String merchantId, String operation) throws Exception;

    /**
     * The only write here that returns a JSONObject instead of void or an id.
     */
    public JSONObject deleteProduct(String productId, String merchantId, String userId, String remark) throws Exception;

    /**
     * Takes a remark in addition to the arguments of updateProductAndCheckin.
     */
    public void updateProduct(String productId, String merchantId, JSONObject content, String userId, String operation, String remark) throws Exception;

    /**
     * Takes the product-number and same-style key parts used by ICode2ProductService's same-style
     * group.
     */
    public void resetProductNumberAndSameStyle(String productId, String merchantId, String productNumber, String sameStyleKey, String sameStyleValue, String userId) throws Exception;

    /**
     * 获取 商品 版本信息
     * <p/>
     *
     * @param productId
     * @return 商品json
     * @throws Exception
     */
    public JSONObject getProduct(String productId) throws Exception;

    /**
     * The overloads differ only in a boolean ignoreOfferStatus flag or a userId.
     */
    public JSONObject getProduct(String productId, boolean ignoreOfferStatus) throws Exception;

    public JSONObject getProduct(String productId, String userId) throws Exception;

    /**
     * checkout takes remarks and checkin does not; both report their outcome as a boolean, and
     * isCheckedOut and getCheckoutCopy read that state.
     */
    public boolean checkout(String productId, String userId, String remarks) throws Exception;

    public boolean checkin(String productId, String userId) throws Exception;

    public boolean isCheckedOut(String productId) throws Exception;

    public JSONObject getCheckoutCopy(String productId) throws Exception;

    public ISortList getList(String merchantId, String columnId) throws Exception;

    /**
     * This overload omits merchantId, unlike getList(merchantId, columnId).
     */
    public ISortList getList(String columnId) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> slos, boolean withDetail) throws Exception;

    //商品品牌面包屑按照title查询
    public List<JSONObject> getProducts(String title, String merchantId, int fromPath, int fetchCount) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> objectIds, boolean withDetail) throws Exception;

    /**
     * Takes a batch of ids and returns a list of product JSON objects, checkout copy or head copy.
     */
    public List<JSONObject> getCheckoutOrHeadCopies(List<String> productIds) throws Exception;

    /**
     * Pairs a list of product ids with a list of product JSON objects.
     */
    public void setNoVersions(List<String> productIds, List<JSONObject> joProducts) throws Exception;

    /**
     * add2List declares no checked exception, while deleteFromList throws Exception.
     */
    public void add2List(String merchantId, String columnId, String productId);

    public void deleteFromList(String merchantId, String columnId, String productId) throws Exception;

    public String getListName(String merchantId, String columnId) throws Exception;

    /**
     * The virtual column calls key on a virtualColumnId, and add/delete also take the inner
     * columnId.
     */
    public ISortList getVirtualColumnList(String virtualColumnId) throws Exception;

    public void add2VirtualColumnList(String virtualColumnId, String columnId, String productId);

    public void deleteFromVirtualColumnList(String virtualColumnId, String columnId, String productId);

    /**
     * 全渠道的商品列表，不区分商家
     *
     * @param merchantId
     * @param productId
     */
    public void add2AllCustomColumnList(String merchantId, String productId);

    public void deleteAllCustomColumnList(String merchantId, String productId);

    /**
     * The multi-column calls take only merchantId and productId, with no column id.
     */
    public void add2MultiColumnList(String merchantId, String productId);

    public void deleteFromMultiColumnList(String merchantId, String productId);

    public ISortList getMultiColumnList(String merchantId) throws Exception;

    /**
     * Returns an ArrayList of ids rather than an ISortList.
     */
    public ArrayList<String> getMultiColumnIds(String merchantId) throws Exception;

    // 自定义列表
    public void add2CustomColumns(String merchantId, String type, String productId, boolean hasOperatePicture);

    // 移动商品列表
    public void move2CustomColumns(String merchantId, String type, String toCustomId, String productId, String curTargetId, boolean isDragDown);

    /**
     * Takes the same type and hasOperatePicture arguments as add2CustomColumns.
     */
    public void deleteFromCustomColumns(String merchantId, String type, String productId, boolean hasOperatePicture);


    /**
     * The sales shop list is keyed by merchantId alone.
     */
    public void add2SalesShopList(String merchantId, String productId);

    public void deleteFromSalesShopList(String merchantId, String productId);

    public ISortList getSalesShopList(String merchantId) throws Exception;

    /**
     * A position is addressed by the triple (productId, merchantId, columnId), and getPos reads it
     * back as an int.
     */
    public void updatePos(String productId, int position, String merchantId, String columnId) throws Exception;

    public int getPos(String productId, String merchantId, String columnId) throws Exception;

    /**
     * Returns a fresh id string that is not tied to any argument.
     */
    public String getNewId() throws Exception;

    public void addIndexingQue(String productId) throws Exception;

    /**
     * getDssQueueService exposes the queue that addDssIndexQue takes ids for.
     */
    public void addDssIndexQue(String productId) throws Exception;

    public IQueueService getDssQueueService();

    /**
     * Takes a product id without a version part and returns its versions as a sorted list.
     */
    public ISortList getAllVersions(String productIdWithoutVersion) throws Exception;

    /**
     * The noversion update calls take a productId without a version, plus one field value each; a
     * userId is taken only by some of them.
     */
    public void noversionUpdateCertifyState(String productIdWithoutVersion, JSONObject joCertifyState, String userId) throws Exception;

    public void noversionUpdatePublishState(String productIdWithoutVersion, String publish, String userId) throws Exception;


    public void noversionUpdateDynaAttr(String productId, JSONObject joDynaAttr) throws Exception;

    public void noversionUpdateValidPublishDay(String productId, String appProductDetail) throws Exception;

    //设置商品已经参与的团购
    public void noversionUpdateGroupOn(String productId, String groupOnId) throws Exception;


    //设置商品已经参与的竞拍
    public void noversionUpdateAuction(String productId, String auctionId) throws Exception;

    // 抢购
    public void noversionUpdatePanicBuy(String productId, String panicBuyId) throws Exception;

    //设置商品已经参与的试用
    public void noversionUpdateTrialOn(String productId, String trialOnId) throws Exception;

    /**
     * These setters take the ids as a single String, plus a userId, which the noversionUpdate
     * calls above do not take.
     */
    public void noversionSetGroupOnIds(String productId, String groudOnIds, String userId) throws Exception;

    public void noversionSetTrialOnIds(String productId, String trialOnId, String userId) throws Exception;

    public void noversionSetAuctionIds(String productId, String auctionIds, String userId) throws Exception;

    /**
     * Declares no checked exception, unlike most reads here.
     */
    public JSONObject getValidPublishTimes();

    //抢购
    public void noversionSetPanicBuyIds(String productId, String panicBuyIds, String userId) throws Exception;

    //促销得：添加商品促销标志
    public void batchUpdateNoVersionValues(String productId, JSONObject jsonObject) throws Exception;


    /**
     * Takes stockId, id and atomName and returns a String without throwing a checked exception.
     */
    public String getAtomName(String stockId, String id, String atomName);

    // 获取当前用户 已购买商品的数量
    public long getUserBuysCount(String userId);

    // 设置 用户 当前已购买商品数量 forTest
    public boolean setUserBuysCount(String userId, int val) throws Exception;

    // 更新 用户 已购买商品数量
    public boolean updateUserBuysCount(String userId, int delta) throws Exception;

    //更新商品促销图片信息
    public void noversionUpdatePromotionLogo(String productId, JSONArray promotionLogo) throws Exception;

    //用户抢购，购买了当前商品
    public void addAlreadyBuyUsers(String s, String userId) throws Exception;

    //获取购买当前抢购商品的用户
    public ISortList getAlreadyBuyUsers(String s) throws Exception;

    //获得库存单品的列表数据
    public ISortList getStandardProductChildrenList(String standardProductId) throws Exception;

    //添加到库存单品的列表
    public void add2StandardProductChildrenList(String productId, String standardProductId);

    /**
     * The price certify list is keyed by category, and add and delete report their outcome as
     * booleans.
     */
    public boolean add2PriceCertifyList(String productId, String category) throws Exception;

    public boolean deleteFromPriceCertifyList(String productId, String category) throws Exception;

    public ISortList getPriceCertifyList(String category) throws Exception;

    public List<Pic> getPics(JSONObject jproduct) throws Exception;

    /**
     * Both logo calls return void and take the results list and an image size type, so any output
     * goes into that list.
     */
    public void getLogoOfProducts(List<JSONObject> results, String imgSizeType) throws Exception;

    public void getLogosOfProducts(List<JSONObject> results, String imgSizeType) throws Exception;

    /**
     * Takes no arguments.
     */
    public JSONObject getDefaultConfig() throws Exception;
}
