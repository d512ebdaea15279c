/*
 * Connects the mall's product, price and SKU data with merchant ERP services and with the mall's
 * own stock counters. Catalogue methods export products and their priced SKUs as JSON, and query
 * methods post SKU lists to an ERP URL read from system arguments. Order methods lock, modify,
 * check and release stock, choosing by the order's inventory mode between the ERP service, a
 * second ERP mode handled by a helper class, and local counters changed through freezeLedgerNoLog
 * and releaseLedger. Some ERP timeouts and failed local releases are handed to
 * InventoryRollbackHelper for later retry. Error texts are kept in pigeon sorted lists, so
 * setPigeon must run before those methods.
 */
package net.taltevan.isone.modules.interaction.service;

import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.isone.modules.interaction.bean.LockLedgerResult;
import net.taltevan.isone.modules.interaction.rollback.InventoryRollbackHelper;
import net.taltevan.isone.modules.interaction.rollback.exception.ERPSocketTimeoutException;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.SalesOrderUtil;
import net.taltevan.isone.modules.price.IPSkuService;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.inventory.ProductLedgerLogUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.angjie.AngJieProductInventoryHelper;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state except the pigeon engine; the stock lock and check paths take product locks
 * through StaticPigeonEngine.pigeon instead, and the other collaborators are reached through
 * static engine fields.
 */
public class ExtProductService {
	/**
	 * Result codes of freezeLedger, freezeLedgerNoLog and releaseLedger: 0 when both counter
	 * updates succeed, 1 when the sellable count update is refused, 2 when the freeze amount
	 * update is refused. Callers in this class test only for 0.
	 */
	public static final int ALL_SUCCESS = 0;
	public static final int UPDATE_SELL_ABLE_COUNT_FAIL = 1;
	public static final int UPDATE_FREEZE_COUNT_FAIL = 2;
	public static final int UPDATE_REAL_COUNT_FAIL = 3;
	/**
	 * Supplies sorted lists, the id generator, flex object content and atom counters; it is null
	 * until setPigeon is called.
	 */
	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * Returns one page of a column's product list as a model with the rows in "lists" plus
	 * merchantId, count, page and pageCount. Page numbers start at 1. Any exception, such as
	 * division by zero when number is 0, is printed and the model is returned with whatever keys
	 * were already put.
	 */
	public ConcurrentHashMapExt getProductList(String columnId,
			String merchantId, int page, int number) throws Exception {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			if (StringUtils.isEmpty(merchantId))
				// 设置商家
				merchantId = "head_merchant";
			ISortList isortList = IsoneModulesEngine.productService.getList(
					columnId, merchantId);
			
			int count = (int) isortList.getSize();
			// Rounds up: 23 items at 10 per page give (23 + 9) / 10 = 3 pages.
			int pageCount = (count + number - 1) / number;
			// Zero-based offset of the page's first row; page 3 at 10 per page starts at 20.
			int start = (page - 1) * number;
			long last;
			// Clamps the end of the page to the list size; for page 3 with 23 items, 20 + 10
			// exceeds 23, so last becomes 23.
			if (start + number > count)
				last = count;
			else
				last = start + number;
			// Turns the end position into a row count, 23 - 20 = 3 in the example, which getRange
			// receives together with the offset.
			last = last - start;
			List<SortListObject> list = isortList
					.getRange(start, (int) last);
			List<JSONObject> result = IsoneModulesEngine.productService
					.getListData(list, false);
			model.put("lists", result);
			model.put("merchantId", merchantId);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * 将一个从lists里获得的结果集列表，组装为JSONArray对象，元素为JSONObject对象。
	 * 
	 * @param lists
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public JSONArray getProducts(List<SortListObject> lists, String merchantId)
			throws Exception {
		// Builds one flat JSON row per exported SKU for the merchant's products in lists. Products
		// that are missing, belong to another merchant, are combination products (combiType "1")
		// or have no SKU list are skipped, and an exception for one product or one SKU only drops
		// that product or SKU. An empty array comes back for a null list, a blank merchant or no
		// ids.
		JSONArray jSkus = new JSONArray();
		if (lists == null || StringUtils.isBlank(merchantId))
			return jSkus;

		List<String> ids = Util.getIds(lists);
		if (ids == null || ids.size() <= 0)
			return jSkus;

		/* 取出所有的等级和其他维度 */
		JSONObject jOtherEntities = IsoneModulesEngine.priceService
				.getOtherEntities();
		/* 取出所有币种 */
		JSONObject moneyTypes = IsoneModulesEngine.priceService.getMoneyTypes();

		// Dimension entities and money types are loaded once before the loop and reused to label
		// the price values of each SKU row built below.
		for (int i = 0; i < ids.size(); i++) {
			try {
				String productId = ids.get(i);
				/* 根据产品Id获取产品 */
				JSONObject jProduct = IsoneModulesEngine.productService
						.getProduct(productId);
				/* 验证产品是否存在 */
				if (jProduct == null)
					continue;
				/* 验证产品是否是该商家下的 */
				String mid = jProduct.optString("merchantId");
				// optString yields an empty string when merchantId is absent, so such products
				// never match the non-blank merchantId and are skipped.
				if (!mid.equals(merchantId))
					continue;
				/** 读取产品的栏目 */
				String columnId = jProduct.optString("columnId");
				IsoneBaseEngine.columnService.getColumn(columnId);

				/* 过滤套餐产品(products.combiType=='1',便于套餐拆单 ) */
				String combiType = jProduct.optString("combiType");
				// A blank combiType counts as "0", and that normalised value is what each row of
				// the product carries.
				if (StringUtils.isBlank(combiType))
					combiType = "0";
				if (combiType.equals("1"))
					continue;

				/* 获取产品对应的所有sku对象 */
				List<JSONObject> skus = IsoneModulesEngine.pskuService
						.getAllList(productId);
				if (skus == null)
					continue;

				// The product attribute read here is copied unchanged into every row of this
				// product as inventorySource.
				String inventorySource = ProductValueUtil.getAttrValue(jProduct,
						"attr_12205");

				// With no priceId, jPrice stays null and each row gets an empty priceValues array.
				JSONObject jPrice = null;
				String priceId = jProduct.optString("priceId");
				if (StringUtils.isNotBlank(priceId))
					jPrice = IsoneModulesEngine.priceService.getPrice(priceId);

				int skusSize = skus.size();
				for (int n = 0; n < skus.size(); n++) {
					try {
						JSONObject sku = skus.get(n);
						// Two identifiers are used: "id" selects the SKU's entry in the price
						// values, while "skuId" becomes the exported "sku" field; SKUs without a
						// skuId produce no row.
						String id = sku.optString("id");
						String skuId = sku.optString("skuId");
						if (StringUtils.isBlank(skuId))
							continue;
						String isHead = sku.optString("isHead");

						// The product is attached under "jProduct" before the attribute text is
						// built, which changes the SKU object returned by getAllList.
						sku.put("jProduct", jProduct);
						String attr = SkuUtil.getAttrsValueBySku(sku);
						JSONObject jSku = new JSONObject();
						jSku.put("skuName", jProduct.optString("name"));
						jSku.put("sku", skuId);
						jSku.put("ena", sku.optString("barcode"));
						jSku.put("mid", jProduct.optString("merchantId"));
						jSku.put("attr", attr);
						jSku.put("inventorySource", inventorySource);
						jSku.put("combiType", combiType);
						jSku.put("columnId", jProduct.optString("columnId"));

						// Weight and volume are stored as text by appending an empty string to the
						// computed numbers.
						jSku.put("weight", ShoppingCartUtil
								.getOneProductWeight(jProduct)
								+ "");
						jSku.put("volume", ShoppingCartUtil
								.getOneProductVolume(jProduct)
								+ "");

						/* 根据商家erp的value code取对应的价格的values */
						JSONArray jsPrices = getPriceValueListByERPCode(
								jOtherEntities, moneyTypes, jPrice, id);
						jSku.put("priceValues", jsPrices);

						// Inclusion rule: for a product with several SKUs, a row is added only if
						// its isHead is not "true" and its attribute text is not blank, so a
						// three-SKU product whose head SKU has isHead "true" exports at most two
						// rows. A product with a single SKU exports it without these checks.
						if (1 < skusSize) {
							if (!"true".equals(isHead) && StringUtils.isNotBlank(attr))
								jSkus.put(jSku);
						} else {
							jSkus.put(jSku);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jSkus;
	}

	/**
	 * 根据商家erp的value code取对应的价格信息
	 * 
	 * @param jOtherEntities
	 * @param moneyTypes
	 * @param jPrice
	 * @param skuId
	 * @return JSONArray
	 */
	@SuppressWarnings("unchecked")
	private JSONArray getPriceValueListByERPCode(JSONObject jOtherEntities,
			JSONObject moneyTypes, JSONObject jPrice, String skuId)
			throws Exception {
		// Collects the price values stored for one SKU under jPrice.values[skuId]; each entry of
		// that object is cast to a JSONArray and each element is labelled with money type name,
		// formatted unit price, entity name and three text labels. The labelled objects are the
		// ones inside jPrice, so the caller's price object gains the same fields. A missing price,
		// values object or SKU entry gives an empty array.
		JSONArray result = new JSONArray();
		if (jPrice == null)
			return result;
		JSONObject values = jPrice.optJSONObject("values");
		if (values == null)
			return result;

		JSONObject skuPriceValues = values.optJSONObject(skuId);
		if (skuPriceValues == null)
			return result;

		// Each map value is expected to be a JSONArray; another type raises ClassCastException,
		// which getProducts catches for that SKU only.
		Map skuPriceValuesMap = skuPriceValues.getObjectMap();
		Iterator it = skuPriceValuesMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			JSONArray skuPValues = (JSONArray) entry.getValue();
			for (int i = 0; i < skuPValues.length(); i++) {
				JSONObject priceValue = skuPValues.optJSONObject(i);
				// 调整格式

				String moneyTypeName = PriceUtil.getMoneyTypeName(moneyTypes,
						priceValue.optString("moneyTypeId"), "code");
				String entityName = PriceUtil.getEntityName(jOtherEntities,
						priceValue);

				String formatUnitPrice = PriceUtil.getMoneyValue(priceValue
						.optLong("unitPrice"));

				// direction "1" is labelled 送, and any other value, including a missing one, 扣.
				String directionName = "扣";

				if (priceValue.optString("direction").equals("1")) {
					directionName = "送";
				}

				// payable and isSpecialPrice are labelled 是 only for the exact value "Y"; "y" or a
				// missing field gives 否.
				String payableName = "否";

				if (priceValue.optString("payable").equals("Y")) {
					payableName = "是";

				}

				String isSpecialPriceName = "否";

				if (priceValue.optString("isSpecialPrice").equals("Y")) {
					isSpecialPriceName = "是";
				}

				priceValue.put("moneyTypeName", moneyTypeName);
				priceValue.put("formatUnitPrice", formatUnitPrice);
				priceValue.put("entityName", entityName);
				priceValue.put("directionName", directionName);
				priceValue.put("payableName", payableName);
				priceValue.put("isSpecialPriceName", isSpecialPriceName);

				result.put(priceValue);
			}

		}
		return result;
	}

	/*********************** 商家商品数据交换日志记录方法 *********************/

	/**
	 * 保存需要交换的商品Id，便于定时调度记录日志
	 * 
	 * @param id
	 * @throws Exception
	 */
	public void recordExchangeProductDataLog(String id) throws Exception {
		// Queues a product for its merchant's scheduled data exchange log. Nothing is recorded for
		// a blank id, an unknown product or a merchant that does not work with ERP. Two pigeon
		// lists are kept: a shared list with one entry per merchant and day, and a per-merchant
		// list of product ids keyed by the time of recording. Exceptions are printed and
		// swallowed.
		if (!StringUtils.isNotBlank(id))
			return;

		try {
			JSONObject jProduct = IsoneModulesEngine.productService
					.getProduct(id);
			if (jProduct == null)
				return;
			String merchantId = jProduct.optString("merchantId");
			// 商家是否使用ERP
			boolean isErp = InteractionSysArgumentUtils
					.getWorkWithERP(merchantId);
			if (!isErp)
				return;

			// The per-merchant list name is the merchant id directly followed by
			// "exchangeProductDataLog_List", e.g. "m1exchangeProductDataLog_List" for merchant m1.
			ISortList midList = pigeon.getListFactory()
					.getList("exchangeProductDataLog_midList", true);
			ISortList list = pigeon.getListFactory().getList(
					merchantId + "exchangeProductDataLog_List", true);

			// The per-merchant list is read with getRange(0, -1), and the method returns early
			// when the id is among the entries read, so an id already read from the list is not
			// added again.
			@SuppressWarnings("unchecked")
			List<SortListObject> lt = list.getRange(0, -1);
			List<String> ids = Util.getIds(lt);
			for (int i = 0; i < ids.size(); i++) {
				String pid = ids.get(i);
				if (pid.equals(id))
					return;
			}
			long currentTime = System.currentTimeMillis();
			String yyyymmdd = DateUtil.getStringDate(
					new Timestamp(currentTime), "yyyyMMdd");
			// The merchant-day entry uses the yyyyMMdd day as key and the merchant id as object
			// id, is added only when isExists reports none for that pair, and is written before
			// the product entry.
			if (!midList.isExists(merchantId, yyyymmdd)) {
				SortListObject midSortLO = new SortListObject();
				midSortLO.setKey(yyyymmdd);
				midSortLO.setObjid(merchantId);
				midList.add(midSortLO);
			}

			SortListObject sort = new SortListObject();
			// The product entry's key comes from a fresh currentTimeMillis call, not from
			// currentTime used for the day string.
			sort.setKey(String.valueOf(System.currentTimeMillis()));
			sort.setObjid(id);
			list.add(sort);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/********************************** 隔离库存开始 ************************/

	/**
	 * 查询一批的商家的SKU库存列表并返回 ERP需要传递SKU自己的Id，不能是商城自己的skuId
	 * 
	 * @param merchantId
	 *            商家Id
	 * @param skuIdList
	 *            SKU的Id列表
	 * @param needShowEffDate
	 *            是否查询该sku对应的批次（到期日）的库存。true 是， false 否
	 * @return JSONObject merchantId_skuId 到库存的对象
	 * @throws Exception
	 */
	public JSONObject getSkuInventoryList(String merchantId, List<String> skuIdList, boolean needShowEffDate)
			throws Exception {
		// Queries the merchant's ERP for the stock of the given SKU ids and returns a JSONObject
		// keyed "merchantId_skuId". Null comes back for an empty list, a merchant not working with
		// ERP, a blank erpUrlSkuInventory URL, a blank ERP acId, or an ERP answer with success
		// false. An exception returns the entries collected so far, possibly none, as a non-null
		// object.
		if (skuIdList == null || skuIdList.size() <= 0)
			return null;

		// 商家是否使用ERP
		boolean isErp = InteractionSysArgumentUtils
				.getWorkWithERP(merchantId);
		if (!isErp) {
			System.out.print("系统参数isErp的值为false");
			return null;
		}

		// 检查是否设置此对应的erp的url
		String sysArgumentKey = "erpUrlSkuInventory";
		String url = InteractionSysArgumentUtils.getERPUrl(merchantId,
				sysArgumentKey);
		if (StringUtils.isBlank(url)) {
			System.out.print("系统参数url" + "的值没有设置。");
			return null;
		}

		// 检查erpAcId
		String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
		if (StringUtils.isBlank(acId)) {
			System.out.print("\n\r 商家 " + merchantId
					+ " 的系统参数acId未设置.... \n\r");
			return null;
		}
		JSONObject result = new JSONObject();
		UTF8PostMethod post = null;
		JSONArray skuIds = new JSONArray();

		try {
			for (String skuId : skuIdList) {
				JSONObject jskuId = new JSONObject();
				jskuId.put("skuId", skuId);
				skuIds.put(jskuId);
			}
			post = new UTF8PostMethod(url);
			// 调用商家ERP接口
			int readSkuTimeout = InteractionSysArgumentUtils
					.getReadSkuInventoryTime(merchantId);
			// The read timeout grows with the batch: a per-SKU setting of 2000 for 5 SKUs gives
			// 10000.
			readSkuTimeout = readSkuTimeout * skuIds.length();
			List<NameValuePair> moreParamList = new ArrayList<NameValuePair>();
			// Unlike the List<JSONObject> overload, this one adds needBatchEffectiveDate, sent as
			// the text "true" or "false" from needShowEffDate.
			NameValuePair moreParam = new NameValuePair();
			moreParam.setName("needBatchEffectiveDate");
			moreParam.setValue(String.valueOf(needShowEffDate));
			moreParamList.add(moreParam);
			post.setNameValuePairList(moreParamList);
			// The request array goes out under the name "skuIds" with "whId" and
			// "c_warehouse_root" in the next two positions; the lock and release methods pass
			// "key" and the order alias code in those same positions.
			InteractionUtils.sendURL(skuIds, acId, "skuIds", "whId",
					"c_warehouse_root", post, readSkuTimeout);
			String strResponse = post.getResponseBodyAsString();
			JSONObject jResponse = new JSONObject(strResponse);
			JSONObject jsonObject = null;
			if (!jResponse.optBoolean("success")) {
				System.out.println(skuIds + " 获取ERP库存===="
						+ jResponse.toString());
				return null;
			}

			// The result is read with optString and parsed again, which accepts both a JSON array
			// value and a string holding an array.
			String results = jResponse.optString("result");
			JSONArray jResult = new JSONArray(results);
			int length = jResult.length();
			for (int i = 0; i < length; i++) {
				jsonObject = jResult.getJSONObject(i);
				// Every returned entry is marked returnCode "0" and stored under the merchant id,
				// an underscore and the entry's skuId, e.g. "m1_A100" for merchant m1 and SKU
				// A100.
				jsonObject.put("returnCode", "0");
				result.put(merchantId + "_" + jsonObject.optString("skuId"),
						jsonObject);
			}

		} catch (Exception e) {
			// 异常不处理，直接返回已取得的数据
			e.printStackTrace();

		} finally {
			// The finally block releases the connection on every path after the post was created,
			// including the early null return for success false.
			if (post != null) {
				try {
					post.releaseConnection(); // 关闭连接
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 查询一批的商家的SKU库存列表并返回
	 * 
	 * @param merchantId
	 *            所属商家Id
	 * @param skuIdList
	 *            SKU的Id列表
	 * @return JSONObject merchantId_skuId 到库存的对象
	 * @throws Exception
	 */
	public JSONObject getSkuInventoryList(String merchantId,
			List<JSONObject> skuIdList) throws Exception {
		// Same query as the List<String> overload, but each SKU id is read from the "skuId" field
		// of the given objects and no needBatchEffectiveDate parameter is sent. Results, null
		// cases and exception handling match that overload.
		if (skuIdList == null || skuIdList.size() <= 0)
			return null;
		// 商家是否使用ERP
		boolean isErp = InteractionSysArgumentUtils
				.getWorkWithERP(merchantId);
		if (!isErp) {
			System.out.print("系统参数isErp的值为false");
			return null;
		}

		// 检查是否设置此对应的erp的url
		String sysArgumentKey = "erpUrlSkuInventory";
		String url = InteractionSysArgumentUtils.getERPUrl(merchantId,
				sysArgumentKey);
		if (StringUtils.isBlank(url)) {
			System.out.print("系统参数url" + "的值没有设置。");
			return null;
		}

		// 检查erpAcId
		String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
		if (StringUtils.isBlank(acId)) {
			System.out.print("\n\r 商家 " + merchantId
					+ " 的系统参数acId未设置.... \n\r");
			return null;
		}
		JSONObject result = new JSONObject();
		UTF8PostMethod post = null;
		JSONArray skuIds = new JSONArray();

		try {
			for (JSONObject jSku : skuIdList) {
				JSONObject jskuId = new JSONObject();
				// Only skuId is copied into the request, so other fields of the caller's objects
				// are not sent.
				jskuId.put("skuId", jSku.optString("skuId"));
				skuIds.put(jskuId);
			}
			post = new UTF8PostMethod(url);
			// 调用商家ERP接口
			int readSkuTimeout = InteractionSysArgumentUtils
					.getReadSkuInventoryTime(merchantId);
			readSkuTimeout = readSkuTimeout * skuIds.length();
			InteractionUtils.sendURL(skuIds, acId, "skuIds", "whId",
					"c_warehouse_root", post, readSkuTimeout);
			String strResponse = post.getResponseBodyAsString();
			JSONObject jResponse = new JSONObject(strResponse);
			if (!jResponse.optBoolean("success")) {
				System.out.println(skuIds + " 获取ERP库存===="
						+ jResponse.toString());
				return null;
			}

			String results = jResponse.optString("result");
			JSONArray jResult = new JSONArray(results);
			int length = jResult.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jResult.getJSONObject(i);
				jsonObject.put("returnCode", "0");
				result.put(merchantId + "_" + jsonObject.optString("skuId"),
						jsonObject);
			}

		} catch (Exception e) {
			// 异常不处理，直接返回已取得的数据
			e.printStackTrace();

		} finally {
			if (post != null) {
				try {
					post.releaseConnection(); // 关闭连接
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 查询商家的SKU库存并返回 ERP需要传递SKU自己的Id，不能是商城自己的skuId
	 * 
	 * @param jSku
	 *            JSONObject 对象如下
	 * <ul>
	 * <li>"merchantId" 商家Id
	 * <li>"skuId" sku自己的Id
	 * </ul>
	 * @return JSONObject 传入的jSku，以 merchantId_skuId 为键放入库存结果，例如
	 * <ul>
	 * <li>{"head_merchant-33dd281b2f994f24be277dbbd65346de":{"quantity":883431,
	 * "skuId"
	 * :"head_merchant-33dd281b2f994f24be277dbbd65346de","returnCode"
	 * :"0"}}}
	 * <li>quantity (string): sku库存,
	 * <li>skuId (string): 我们物理数据库的skuId
	 * <li>returnCode: 0对应于查询成功、1对应于查询失败
	 * </ul>
	 * @throws Exception 
	 */
	public JSONObject getSkuInventory(JSONObject jSku) throws Exception {
		// Queries the ERP for one SKU and writes the answer back into jSku itself, which is also
		// returned. jSku is sent as the request's only element, so every field it holds goes out
		// with it. Null is returned for a null argument, a merchant without ERP, a missing URL or
		// acId, or an answer with success false; on an exception the sent SKU is stored back with
		// returnCode "1", which getSellableCountFromERP reads as zero stock.
		if (jSku == null)
			return null;
		// 商家是否使用ERP
		String merId = jSku.optString("merchantId");
		boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merId);
		if (!isErp) {
			System.out.print("系统参数isErp的值为false");
			return null;
		}
		// 检查是否设置此对应的erp的url
		String sysArgumentKey = "erpUrlSkuInventory";
		String url = InteractionSysArgumentUtils.getERPUrl(merId,
				sysArgumentKey);
		if (StringUtils.isBlank(url)) {
			System.out.print("系统参数" + sysArgumentKey + "的值没有设置。");
			return null;
		}

		// 检查erpAcId
		String acId = InteractionSysArgumentUtils.getERPAcId(merId);
		if (StringUtils.isBlank(acId)) {
			System.out.print("\n\r 商家 " + jSku.optString("merchantId")
					+ " 的系统参数acId未设置.... \n\r");
			return null;
		}
		String mId = jSku.optString("merchantId");
		JSONArray skuIds = new JSONArray();
		UTF8PostMethod post = null;
		skuIds.put(jSku);
		if (skuIds != null && skuIds.length() > 0) {
			post = new UTF8PostMethod(url);
			try {
				// 调用商家ERP接口
				int readSkuTimeout = InteractionSysArgumentUtils
						.getReadSkuInventoryTime(merId);
				// Unlike the batch queries, the per-SKU timeout is used as is, since one SKU is
				// sent.
				InteractionUtils.sendURL(skuIds, acId, "skuIds",
						"whId", "c_warehouse_root", post, readSkuTimeout);
				String strResponse = post.getResponseBodyAsString();
				post.releaseConnection(); // 关闭连接
				JSONObject jResponse = new JSONObject(strResponse);
				if (!jResponse.optBoolean("success")) {
					System.out.println(skuIds + " 获取ERP库存===="
							+ jResponse);
					return null;
				}
				String results = jResponse.optString("result");
				JSONArray jResult = null;
				// A skuId with a leading "0" makes the result go through convertJson, which
				// rebuilds each entry with skuId set from the raw response text instead of the
				// parsed value.
				if(jSku.optString("skuId").startsWith("0")){
					jResult = convertJson(results);
				}else{
					jResult = new JSONArray(results);
				}
				for (int i = 0; i < jResult.length(); i++) {
					JSONObject jsonObject = jResult.getJSONObject(i);
					jsonObject.put("returnCode", "0");
					// Entries land in jSku under "merchantId_skuId", beside its own fields, e.g.
					// {"merchantId":"m1","skuId":"A1","m1_A1":{...}}.
					jSku.put(mId + "_" + jsonObject.optString("skuId"),
							jsonObject);
				}
			} catch (Exception e) {
				// 查询失败，标记 returnCode 为 1
				for (int i = 0; i < skuIds.length(); i++) {
					// The only element is jSku itself, so it is copied through its text before
					// being marked and stored; putting it in directly would nest jSku inside
					// itself.
					JSONObject jsonObject = new JSONObject(skuIds.optJSONObject(i).toString());
					jsonObject.put("returnCode", "1");
					// A key equal to the bare skuId is removed before the failure entry is added
					// under the merchant-prefixed key.
					jSku.remove(jsonObject.optString("skuId"));
					jSku.put(mId + "_" + jsonObject.optString("skuId"),
							jsonObject);
				}
				e.printStackTrace();

			} finally {
				if (post != null) {
					post.releaseConnection(); // 关闭连接
				}
			}
		}
		return jSku;
	}

	public static Map<String, JSONObject> buildSkuId2SkuObj(
			List<String> productIds) throws Exception {
		// Maps each SKU key of the given products to its SKU object, using what
		// pskuService.getSkus returns for each product's SKU record. A null record or a product
		// with no SKUs throws, failing the whole call; a null or empty id list gives an empty map.
		// Keys carry no product prefix, so the same key in two products keeps the later product's
		// object. Callers look these keys up with a line's "sId".
		Map<String, JSONObject> id2Objs = new ConcurrentHashMapExt<String, JSONObject>();
		if (productIds == null || productIds.size() == 0)
			return id2Objs;

		IPSkuService pskuService = IsoneModulesEngine.pskuService;
		List<JSONObject> productSkus = pskuService.getListDataByIds(productIds,
				true);
		JSONObject jSkus = null;
		JSONObject jSku = null;
		String skuId = null;
		Map skusMap = null;
		Iterator it = null;
		for (JSONObject jObj : productSkus) {
			if (jObj == null) {
				throw new Exception("sku 对象信息不存在。");
			}

			jSkus = pskuService.getSkus(jObj);
			if (jSkus == null || jSkus.length() == 0) {
				throw new Exception("skus 对象信息不存在。");
			}
			skusMap = jSkus.getObjectMap();
			it = skusMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				skuId = (String) entry.getKey();
				jSku = (JSONObject) entry.getValue();
				id2Objs.put(skuId, jSku);
			}
		}
		return id2Objs;
	}

	public static Map<String, JSONObject> getProductId2Obj(
			List<String> productIds) throws Exception {
		// Maps each loaded product's objId to its JSON object; null entries from getListDataByIds
		// are skipped instead of failing, and a null or empty id list gives an empty map.
		Map<String, JSONObject> id2Objs = new ConcurrentHashMapExt<String, JSONObject>();
		if (productIds == null || productIds.size() == 0)
			return id2Objs;
		List<JSONObject> productList;

		productList = IsoneModulesEngine.productService.getListDataByIds(
				productIds, false);

		String productId = null;
		for (JSONObject jObj : productList) {
			if (null == jObj)
				continue;
			productId = jObj.optString("objId");
			id2Objs.put(productId, jObj);
		}

		return id2Objs;
	}

	/** 查找本地库存并调用冻结库存 */
	public List<LockLedgerResult> lockLocalLedger(JSONArray opLedger,
			String lockTime, String merchantId, String aliasCode,
			JSONObject jOrderItems) throws Exception {
		// lockTime, merchantId and jOrderItems are accepted but not passed on; only the ledger
		// lines and the alias code reach lockLocalLedgerEx.
		return lockLocalLedgerEx(opLedger, aliasCode);
	}

	/** 查找本地库存并调用冻结库存 */
	public List<LockLedgerResult> lockLocalLedgerEx(JSONArray opLedger,
			String aliasCode) throws Exception {
		// Freezes local stock for all lines of an order or for none. Quantities are summed per
		// product and SKU, product locks are taken in sorted order, availability is checked for
		// each SKU, and only when nothing is short does the freeze pass run. Shortages come back
		// as LockLedgerResult entries with nothing frozen; a failed freeze undoes the successful
		// ones and throws; success returns an empty list.
		List<LockLedgerResult> results = new ArrayList<LockLedgerResult>();
		if (opLedger == null || opLedger.length() == 0)
			throw new Exception("opLedger is null");
		int length = opLedger.length();
		int count = 0;
		long sellCount = 0, securitySellableCount = 0;
		long zeroSellAble = 0, zeroSellCount = 0;
		String productId = null;
		String skuId = null;
		String itemId = null;
		String realSkuId = null;
		JSONObject jBuySkuInfo = null;
		JSONObject jItem = null;
		Boolean result = false;
		boolean allLockOk = true;

		List<String> productIds = new Vector<String>();
		Map<String, Integer> amountMap = new HashMap<String, Integer>();
		for (int i = 0; i < length; i++) {
			jBuySkuInfo = opLedger.optJSONObject(i);
			if (jBuySkuInfo == null)
				throw new Exception("jBuySkuInfo is null.");
			// sId is the mall's SKU key, the one buildSkuId2SkuObj maps, not the SKU's own skuId.
			skuId = jBuySkuInfo.optString("sId");
			productId = jBuySkuInfo.optString("productId");
			count = jBuySkuInfo.optInt("quantity");
			// Lines for the same product and SKU merge: (p1, s1, 2) and (p1, s1, 3) become "p1:s1"
			// = 5. Because the key is split on ":" later, ids must not contain a colon.
			String key = productId + ":" + skuId;
			if (amountMap.containsKey(key)) {
				count = count + amountMap.get(key);
			}
			amountMap.put(key, count);
			productIds.add(productId);
		}
		if (productIds.size() == 0)
			throw new Exception("no product in order.");

		// Locks are taken on a sorted copy, so concurrent callers acquire product locks in the
		// same order; the finally block releases them walking backwards.
		Vector<String> lockProductIds = new Vector<String>(productIds);
		Collections.sort(lockProductIds);
		try {
			for (int i = 0; i < lockProductIds.size(); i++) {
				StaticPigeonEngine.pigeon.getLock().Lock(lockProductIds.get(i));
			}

			// If this throws, the finally block still releases every lock taken above.
			Map<String, JSONObject> skuId2Objects = buildSkuId2SkuObj(productIds);
			JSONObject jSku = null;
			JSONObject jResult = null;
			List<String> noRepeatPSIdList = new Vector<String>();
			for (String key : amountMap.keySet()) {
				String[] array = key.split(":");
				productId = array[0];
				skuId = array[1];
				count = amountMap.get(key);

				jSku = skuId2Objects.get(skuId);
				// Leaving the loop with allLockOk false still runs the freeze pass. The undo block
				// then releases every line it froze and throws.
				if (jSku == null) {
					allLockOk = false;
					break;
				}

				// A negative quantity is checked by its magnitude; freezeLedgerNoLog also applies
				// Math.abs, so the sign never changes what a freeze does.
				if (count < 0) {
					count = -count;
				}
				jResult = IsoneModulesEngine.pskuService
						.getSkuInventoryFromMall(productId, jSku);
				if (jResult == null) {
					allLockOk = false;
					break;
				}
				zeroSellAble = jResult.optLong("zeroSellable");
				zeroSellCount = jResult.optLong("zeroSellCount");
				// With zeroSellable 1 and zeroSellCount 10, an order for 4 skips the sellable
				// check for this SKU.
				if (zeroSellAble == 1 && zeroSellCount >= count)
					continue;
				sellCount = jResult.optLong("sellableCount");
				securitySellableCount = jResult
						.optLong("securitySellableCount");
				// Available stock excludes the security reserve: sellable 12 with security 5
				// leaves 7, so an order for 8 is reported short with leftCount 7.
				sellCount = sellCount - securitySellableCount;
				if (sellCount < count) {
					if (!noRepeatPSIdList.contains(productId + skuId)) {
						LockLedgerResult r = new LockLedgerResult();
						r.setProductId(productId);
						r.setSkuId(skuId);
						r.setRealSkuId(jSku.optString("skuId"));
						// leftCount is the long available count cast to int and may be negative
						// here.
						r.setLeftCount((int) sellCount);
						results.add(r);
						noRepeatPSIdList.add(productId + skuId);
					}
				}
			}
			// Any shortage returns here before anything is frozen, so a non-empty list means no
			// stock was touched. An empty list comes back only after a full freeze; the undo below
			// throws.
			if (results.size() > 0)
				return results;

			int code;
			// successMap records each key frozen so the undo pass releases only what this call
			// froze.
			Map<String, Integer> successMap = new HashMap<String, Integer>();
			/** 冻结库存并返回结果 */
			for (String key : amountMap.keySet()) {
				String[] array = key.split(":");
				productId = array[0];
				skuId = array[1];
				count = amountMap.get(key);
				// A refused freeze sets allLockOk false, as does a failed lookup in the pass above.
				code = freezeLedger(productId, skuId, count, aliasCode);
				if (0 == code) {
					successMap.put(key, count);
				} else {
					allLockOk = false;
				}
			}
			if (!allLockOk) {
				// Undo: each successful freeze is released and its freeze log entry, found under
				// "productId|skuId" in the order's log, is finished. The log key uses "|" while
				// amountMap uses ":".
				for (String key : successMap.keySet()) {
					String[] array = key.split(":");
					productId = array[0];
					skuId = array[1];
					count = amountMap.get(key);
					releaseLedger(productId, skuId, count, aliasCode);
					// delete native ledger log
					Map<String, JSONObject> logs = ProductLedgerLogUtil
							.getOrderFreezeLog(aliasCode);
					String productKey = productId + "|" + skuId;
					JSONObject jLog = logs.get(productKey);
					ProductLedgerLogUtil.finishLedgerLog(jLog);
				}
				throw new Exception(aliasCode + " 锁定本地库存失败");
			}
		} finally {
			// Locks are released in reverse order of acquisition whether the method returns
			// normally, returns shortages or throws.
			for (int i = lockProductIds.size() - 1; i >= 0; i--) {
				StaticPigeonEngine.pigeon.getLock()
						.Unlock(lockProductIds.get(i));
			}
		}
		return results;
	}

	/** 释放已经冻结的本地库存 */
	public JSONObject releaseLocalLedgerForRollback(JSONArray jReleaseFailureArray) throws Exception {
		// Retries releases recorded for rollback. Each entry not yet flagged successRelease true
		// is released by its quantity through releaseLedger with an empty alias code, and the flag
		// is written back into the entry, so a later pass over the same array skips released
		// entries. success is false if any release in this pass fails or throws; three entries
		// where the first is flagged, the second releases and the third fails end with flags true,
		// true, false and success false.
		JSONObject jReturn = new JSONObject();
		jReturn.put("success", Boolean.TRUE);
		JSONObject jBuySkuInfo = null;
		Boolean releaseResult = Boolean.FALSE;
		String productId = null;
		String skuId = null;
		int count = 0;
		int isFail = 0;

		for (int i = 0; i < jReleaseFailureArray.length(); i++) {
			jBuySkuInfo = jReleaseFailureArray.optJSONObject(i);
			if (jBuySkuInfo != null && !jBuySkuInfo.optBoolean("successRelease", Boolean.FALSE)) {
				productId = jBuySkuInfo.optString("productId");
				count = jBuySkuInfo.optInt("quantity");
				skuId = jBuySkuInfo.optString("sId");
				try{
					releaseResult = releaseLedger(productId, skuId, count, "") == ALL_SUCCESS;
				}catch (Exception e){
					releaseResult = Boolean.FALSE;
					e.printStackTrace();
				}
				if (releaseResult) {
					jBuySkuInfo.put("successRelease", Boolean.TRUE);
				} else {
					jBuySkuInfo.put("successRelease", Boolean.FALSE);
					isFail++;
				}
			}
		}

		if (isFail > 0) {
			jReturn.put("success", Boolean.FALSE);
		}
		return jReturn;
	}

	/** 修改订单失败时释放本地库存 */
	public JSONObject modifyOrderLocalLedgerForRollback(JSONArray jReleaseFailureArray) throws Exception {
		// Same retry procedure as releaseLocalLedgerForRollback, for entries recorded when an
		// order modification failed: unflagged entries are released by quantity, flagged in place,
		// and any failure sets success false.
		JSONObject jReturn = new JSONObject();
		jReturn.put("success", Boolean.TRUE);
		JSONObject jBuySkuInfo = null;
		Boolean releaseResult = Boolean.FALSE;
		String productId = null;
		String skuId = null;
		int count = 0;
		int isFail = 0;

		for (int i = 0; i < jReleaseFailureArray.length(); i++) {
			jBuySkuInfo = jReleaseFailureArray.optJSONObject(i);
			if (jBuySkuInfo != null && !jBuySkuInfo.optBoolean("successRelease", Boolean.FALSE)) {
				productId = jBuySkuInfo.optString("productId");
				count = jBuySkuInfo.optInt("quantity");
				skuId = jBuySkuInfo.optString("sId");
				try {
					releaseResult = releaseLedger(productId, skuId, count, "") == ALL_SUCCESS;
				} catch (Exception e) {
					releaseResult = Boolean.FALSE;
					e.printStackTrace();
				}
				if (releaseResult) {
					jBuySkuInfo.put("successRelease", Boolean.TRUE);
				} else {
					jBuySkuInfo.put("successRelease", Boolean.FALSE);
					isFail++;
				}
			}
		}

		if (isFail > 0) {
			jReturn.put("success", Boolean.FALSE);
		}
		return jReturn;
	}

	/**
	 * ERP冻结库存 opLedger 的元素：
	 * jItem.put("productId",productId);
	 * jItem.put("sId",sId);//商品id
	 * jItem.put("quantity",quantity);//购买数量
	 * 
	 * @throws SocketTimeoutException
	 */
	public List<LockLedgerResult> lockERPLedger(JSONArray opLedger,
			String userId, String lockTime, String merchantId, String aliasCode)
			throws Exception {
		// Asks the merchant's ERP to lock the lines of opLedger under the order alias code. Unlike
		// the query methods, a merchant without ERP, a blank erpUrlLockLedger URL or a blank acId
		// raises an exception. Success returns an empty list; an ERP refusal is logged and turned
		// into LockLedgerResult entries from the response's error array, or into an exception when
		// that array yields none.
		Boolean result = false;
		String error = "";
		List<LockLedgerResult> results = new ArrayList<LockLedgerResult>();
		if (opLedger == null || opLedger.length() <= 0)
			throw new Exception("opLedger is null.");
		UTF8PostMethod post = null;
		String key = aliasCode;
		try {
			// 商家是否使用ERP
			boolean isErp = InteractionSysArgumentUtils
					.getWorkWithERP(merchantId);
			if (!isErp) {
				error = "系统参数isErp的值为false";
				System.out.print(error);
				throw new Exception(error);
			}

			// 检查是否设置此对应的erp的url
			String sysArgumentKey = "erpUrlLockLedger";
			String url = InteractionSysArgumentUtils.getERPUrl(merchantId,
					sysArgumentKey);
			if (StringUtils.isBlank(url)) {
				error = "系统参数" + sysArgumentKey + "的值没有设置。";
				System.out.print(error);
				throw new Exception(error);
			}

			// 检查erpAcId
			String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
			if (StringUtils.isBlank(acId)) {
				error = "商家 " + merchantId + " 的系统参数acId未设置....";
				System.out.print(error);
				throw new Exception(error);
			}

			post = new UTF8PostMethod(url);
			// 调用商家ERP接口
			int lockOneProductTimeout = InteractionSysArgumentUtils
					.getLockOneProductTime(merchantId);
			// The timeout scales with the lines sent: per-product setting times opLedger length.
			lockOneProductTimeout = lockOneProductTimeout * opLedger.length();
			InteractionUtils.sendURL(opLedger, acId, "opLedger", "key", key,
					post, lockOneProductTimeout);
			String strResponse = post.getResponseBodyAsString();

			JSONObject jResponse = new JSONObject(strResponse);
			// optString makes a boolean true and the string "true" both count as success.
			if (jResponse.optString("success").equals("true")) {
				result = true;
			} else {
				System.out.println(aliasCode + " 锁定ERP库存====" + jResponse);
				// The refusal goes to the interactionLog list under the sub-list name
				// getSubListName builds from "yyyyMMdd", with the raw response as content.
				JSONObject content = IsoneInteractionEngine.interactionService
						.getInteractionLogContent(
								"0",
								InteractionObjectType.productType.name(),
								InteractionLogType.lockLedger.name(),
								InteractionLogAction.p_inventory_update.name(),
								DateUtil.getNowTime(), jResponse.toString(),
								aliasCode, "0", "系统", "");
				IsoneInteractionEngine.interactionService.addInteractionLog(
						"interactionLog",
						IsoneInteractionEngine.interactionService
								.getSubListName(
										"interactionLog",
										"yyyyMMdd"), content.toString());

				/** 查询失败的产品 */
				JSONArray errors = jResponse.optJSONArray("error");
				JSONObject jError;
				for (int i = 0; i < errors.length(); i++) {
					jError = errors.optJSONObject(i);
					// Each error names the ERP's own skuId and the remaining Inventory; the
					// product id is looked up from that skuId, and the mall SKU key is copied from
					// the line whose skuId matches, the last match winning.
					String realSkuId = jError.optString("skuId");
					int inventory = jError.optInt("Inventory");
					String productId = IsoneModulesEngine.pskuService
							.getProductId(merchantId, realSkuId);
					LockLedgerResult r = new LockLedgerResult();
					r.setProductId(productId);
					r.setRealSkuId(realSkuId);
					r.setLeftCount(inventory);

					r.setProductId(productId);
					JSONObject jBuySkuInfo;
					for (int j = 0; j < opLedger.length(); j++) {
						jBuySkuInfo = opLedger.optJSONObject(j);
						if (jBuySkuInfo.optString("skuId").equals(realSkuId)) {
							r.setSkuId(jBuySkuInfo.optString("sId"));
						}
					}
					r.setRealSkuId(realSkuId);
					r.setLeftCount(inventory);
					results.add(r);
				}

				// A failed response with an empty error list is raised as an exception.
				if (results.size() > 0)
					return results;
				throw new Exception(aliasCode + " 锁定ERP库存失败");
			}
		} catch (SocketTimeoutException ste) {
			// On a timeout the response cannot tell whether the ERP locked anything, so a rollback
			// record with the lines, user, lock time, merchant and alias code is stored before the
			// timeout is rethrown.
			InventoryRollbackHelper.addRollbackByAddOrderLockTimeout(opLedger,
					userId, lockTime, merchantId, aliasCode, key);
			throw ste;
		} catch (Exception e) {
			e.printStackTrace();
			// Other failures, including the setup and refusal exceptions thrown above, are printed
			// and rethrown unchanged.
			throw e;
		} finally {
			if (post != null) {
				try {
					post.releaseConnection(); // 关闭连接
				} catch (Exception e) {
					throw e;
				}
			}
		}
		// Reached only when the ERP reported success.
		return new ArrayList<LockLedgerResult>();
	}

	public List<LockLedgerResult> lockLedger(JSONArray opLedger, String userId,
			String lockTime, String merchantId, String aliasCode,
			JSONObject jOrder) throws Exception {
		// Dispatches the lock on the order's inventory mode: "erp" goes to lockERPLedger, the
		// second ERP mode to its helper class, and any other mode to the local freeze. A null
		// order or null order items throw before any stock is touched, and every exception reaches
		// the caller.
		try {
			if (jOrder == null)
				throw new Exception("order is null.");
			JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
			if (jOrderItems == null)
				throw new Exception("order items is null.");

			String inventoryMode = OrderUtil.getInventoryMode(jOrder);
			// Mode strings are compared exactly, so an unknown or empty mode falls through to
			// local locking.
			if (inventoryMode.equals("erp")) {
				return lockERPLedger(opLedger, userId, lockTime, merchantId,
						aliasCode);
			} else if (inventoryMode.equals("erp_angjie")) {
				return AngJieProductInventoryHelper.lockLedger(opLedger,
						userId, lockTime, merchantId, aliasCode);
			} else {
				// 本地锁库存
				return lockLocalLedger(opLedger, lockTime, merchantId,
						aliasCode, jOrderItems);
			}
		} catch (Exception e) {
			e.getStackTrace();
			throw e;
		}
	}

	/**
	 * 释放库存
	 * 
	 * @param opLedger
	 * @param aliasCode
	 * @param merchantId
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public boolean releaseLedger(JSONArray opLedger, String aliasCode,
			String merchantId, JSONObject jOrder) throws Exception {
		// Dispatches a release on the order's inventory mode like lockLedger, but a null order or
		// null order items return false instead of throwing.
		if (jOrder == null)
			return false;
		JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
		if (jOrderItems == null)
			return false;

		String inventoryMode = OrderUtil.getInventoryMode(jOrder);
		if (inventoryMode.equals("erp")) {
			// ERP 释放库存
			return releaseERPLedger(opLedger, aliasCode, merchantId);
		} else if (inventoryMode.equals("erp_angjie")) {
			// 昂捷 ERP 释放库存
			return AngJieProductInventoryHelper.releaseLedger(opLedger,
					aliasCode, merchantId);
		} else {
			// 本地 释放库存
			return releaseLocalLedger(opLedger, aliasCode, merchantId,
					jOrderItems);
		}

	}

	/**
	 * 释放ERP库存 opLedger 的元素：jItem.put("productId",productId);
	 * jItem.put("sId",sId);// 商品id jItem.put("quantity",quantity);// 购买数量
	 * key=订单号
	 * 
	 * @throws SocketTimeoutException
	 */
	public boolean releaseERPLedger(JSONArray opLedger, String aliasCode,
			String merchantId) throws Exception {
		// Asks the merchant's ERP to release the lines locked under the alias code. Missing ERP
		// setup, a refusal or any exception other than a timeout return false; a refusal is also
		// written to the interaction log.
		if (opLedger == null)
			return false;
		boolean releaseResult = Boolean.FALSE;
		String key = null;
		UTF8PostMethod post = null;
		try {
			// 商家是否使用ERP
			boolean isErp = InteractionSysArgumentUtils
					.getWorkWithERP(merchantId);
			if (!isErp) {
				System.out.print("系统参数isErp的值为false");
				return releaseResult;
			}

			// 检查是否设置此对应的erp的url
			String sysArgumentKey = "erpUrlReleaseLedger";
			String url = InteractionSysArgumentUtils.getERPUrl(merchantId,
					sysArgumentKey);
			if (StringUtils.isBlank(url)) {
				System.out.print("系统参数" + sysArgumentKey + "的值没有设置。");
				return releaseResult;
			}

			// 检查erpAcId
			String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
			if (StringUtils.isBlank(acId)) {
				System.out.print("商家 " + merchantId + " 的系统参数acId未设置....");
				return releaseResult;
			}
			key = aliasCode;
			post = new UTF8PostMethod(url);
			// 调用商家ERP接口
			int releaseInvTimeout = InteractionSysArgumentUtils
					.getReleaseOneProductTime(merchantId);
			// The timeout scales with the number of lines, using the per-product release setting.
			releaseInvTimeout = releaseInvTimeout * opLedger.length();
			InteractionUtils.sendURL(opLedger, acId, "opLedger", "key", key,
					post, releaseInvTimeout);
			String strResponse = post.getResponseBodyAsString();
			JSONObject jResponse = new JSONObject(strResponse);
			// Any value other than "true", including a missing success field, is treated as a
			// refusal and logged.
			if (jResponse.optString("success").equals("true")) {
				releaseResult = Boolean.TRUE;
			} else {
				System.out.println(aliasCode + " 释放ERP库存===="
						+ jResponse.toString());
				JSONObject content = IsoneInteractionEngine.interactionService
						.getInteractionLogContent(
								"0",
								InteractionObjectType.productType.name(),
								InteractionLogType.releaseLedger.name(),
								InteractionLogAction.p_inventory_update.name(),
								DateUtil.getNowTime(), jResponse.toString(),
								aliasCode, "0", "系统", "");
				IsoneInteractionEngine.interactionService.addInteractionLog(
						"interactionLog",
						IsoneInteractionEngine.interactionService
								.getSubListName(
										"interactionLog",
										"yyyyMMdd"), content.toString());
				releaseResult = Boolean.FALSE;
			}
		} catch (SocketTimeoutException ste) {
			InventoryRollbackHelper.addRollbackByFailureOrderReleaseTimeout(
					opLedger, aliasCode, merchantId, key);
			// A timeout is handed to InventoryRollbackHelper for retry and reported as true, so
			// the caller sees no failure.
			releaseResult = Boolean.TRUE;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (post != null) {
				try {
					post.releaseConnection(); // 关闭连接
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return releaseResult;
	}

	/** 释放本地库存 */
	public boolean releaseLocalLedger(JSONArray opLedger, String aliasCode,
			String merchantId, JSONObject jOrderItems) throws Exception {

		// Orders using the newer freeze log are reconciled by modifyOrderLocalLedgerEx against the
		// quantities in opLedger, and its success flag is returned; the rest of the method handles
		// other orders through counts kept on the order items.
		if (ProductLedgerLogUtil.isNewLedgerLog(aliasCode)) {
			JSONObject jResult = modifyOrderLocalLedgerEx(aliasCode, opLedger);
			return jResult.optBoolean("success");
		}

		if (opLedger == null || opLedger.length() == 0)
			return false;
		int length = opLedger.length();
		int lockCount = 0, releaseCount = 0;
		String productId = null;
		String skuId = null;
		String itemId = null;
		JSONObject jBuySkuInfo = null;
		JSONObject jItem = null;
		Boolean result = false;
		boolean allReleaseOk = true;
		JSONArray jReleaseFailureArray = new JSONArray();
		for (int i = 0; i < length; i++) {
			jBuySkuInfo = opLedger.optJSONObject(i);
			itemId = jBuySkuInfo.optString("itemId");
			productId = jBuySkuInfo.optString("productId");
			// Lines are matched to order items by itemId; lines whose item is missing are skipped.
			jItem = jOrderItems.optJSONObject(itemId);
			if (jItem == null)
				continue;
			skuId = jBuySkuInfo.optString("sId");
			releaseCount = OrderItemUtil.getReleaseSkuCount(jItem);
			// An item with a nonzero release count was released before and is skipped, so a
			// repeated call does not release it twice.
			if (releaseCount != 0)
				continue;
			// The amount released is the item's lock count, not the line's quantity;
			// modifyOrderLocalLedger stores it negated, and releaseLedger applies Math.abs, so -3
			// releases 3.
			lockCount = OrderItemUtil.getLockSkuCount(jItem);
			int code = releaseLedger(productId, skuId, lockCount, aliasCode);
			if (0 == code) {
				// Storing the released count marks the item, so the check above skips it next
				// time.
				OrderItemUtil.setReleaseSkuCount(jItem, lockCount);
			} else {
				jReleaseFailureArray.put(jBuySkuInfo);
			}
		}

		// 保存失败的结果供定时任务做重复工作
		if (jReleaseFailureArray.length() > 0) {
			// The release time stored with the failed lines is the current milliseconds as text.
			String releaseTime = String.valueOf(System.currentTimeMillis());
			InventoryRollbackHelper
					.addRollbackByAddOrderLocalReleaseFailure(
							jReleaseFailureArray, aliasCode, merchantId,
							releaseTime);
		}

		return allReleaseOk;
	}

	/**
	 * insert db: 数据交换日志
	 * 
	 **/
	public void saveExchangeProductDataErrorLog(String error) throws Exception {
		// Stores one error text: a new id from the generator, a list entry keyed by the current
		// milliseconds that points at that id, then the text as flex content under the same id.
		// The list entry is added before the content, so a failure in saveContent leaves an entry
		// without text; exceptions are printed and swallowed.
		try {
			String id = getExchangeProductDataErrorId();

			ISortList list = pigeon.getListFactory().getList(
					"exchangeProductDataErrorLog", true);

			SortListObject sort = new SortListObject();
			sort.setKey(String.valueOf(System.currentTimeMillis()));
			sort.setObjid(id); // 格式："exchangeProductDataError_"+id

			list.add(sort);
			// saveContent
			pigeon.getFlexObjectFactory().saveContent(id, error);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 商品数据变更异常日志的id
	 * 
	 * @return
	 * @throws Exception
	 */
	private String getExchangeProductDataErrorId() throws Exception {
		// The generator counter name matches the id prefix, so each error log kind has its own
		// sequence; a generated 42 gives "exchangeProductDataError_42".
		String id = "exchangeProductDataError_"
				+ pigeon.getIdGenerator().getId("exchangeProductDataError");
		return id;
	}

	/**
	 * insert db: 数据交换日志
	 * 
	 **/
	public void saveExchangeProductToDSSDataErrorLog(String error)
			throws Exception {
		// Same storage steps as saveExchangeProductDataErrorLog, in the DSS error list with its
		// own id sequence.
		try {
			String id = getExchangeProductDataToDSSErrorId();

			ISortList list = pigeon.getListFactory().getList(
					"exchangeProductDataToDSSErrorLog", true);

			SortListObject sort = new SortListObject();
			sort.setKey(String.valueOf(System.currentTimeMillis()));
			sort.setObjid(id); // 格式："exchangeProductDataToDSSError_"+id

			list.add(sort);
			// saveContent
			pigeon.getFlexObjectFactory().saveContent(id, error);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 商品数据变更异常日志的id
	 * 
	 * @return
	 * @throws Exception
	 */
	private String getExchangeProductDataToDSSErrorId() throws Exception {
		// Counter "exchangeProductDataToDSSError" yields ids such as
		// "exchangeProductDataToDSSError_7".
		String id = "exchangeProductDataToDSSError_"
				+ pigeon.getIdGenerator().getId("exchangeProductDataToDSSError");
		return id;
	}

	/**
	 * 商品数据变更异常日志
	 * 
	 * @throws Exception
	 * 
	 **/
	public void saveExchangeSkuInventoryDataErrorLog(String error)
			throws Exception {
		// Same storage steps as the other error logs, in the SKU inventory error list with its own
		// id sequence.
		try {
			String id = getSkuInventoryErrorId();

			ISortList list = pigeon.getListFactory().getList(
					"exchangeSkuInventoryDataErrorLog", true);

			SortListObject sort = new SortListObject();
			sort.setKey(String.valueOf(System.currentTimeMillis()));
			sort.setObjid(id); // 格式："exchangeSkuInventoryDataError_"+id

			list.add(sort);
			// saveContent
			pigeon.getFlexObjectFactory().saveContent(id, error);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private String getSkuInventoryErrorId() throws Exception {
		// Counter and prefix share the name exchangeSkuInventoryDataError, giving ids such as
		// "exchangeSkuInventoryDataError_3".
		String id = "exchangeSkuInventoryDataError_"
				+ pigeon.getIdGenerator().getId("exchangeSkuInventoryDataError");
		return id;
	}

	/**
	 * 保存锁定库存时 erp返回的error值
	 * 
	 * @param error
	 * @throws Exception
	 */
	public void saveExchangeLockLedgerDataErrorLog(String error)
			throws Exception {
		// Same storage steps, in the lock ledger error list; the list entry is written before the
		// text is saved.
		try {
			String id = getLockLedgerErrorErrorId();

			ISortList list = pigeon.getListFactory().getList(
					"exchangeLockLedgerDataErrorLog", true);

			SortListObject sort = new SortListObject();
			sort.setKey(String.valueOf(System.currentTimeMillis()));
			sort.setObjid(id); // 格式："exchangeLockLedgerDataError_"+id

			list.add(sort);
			// saveContent
			pigeon.getFlexObjectFactory().saveContent(id, error);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 保存锁定库存时 erp返回的error值的id
	 * 
	 * @return
	 * @throws Exception
	 */

	private String getLockLedgerErrorErrorId() throws Exception {
		// Ids come from the exchangeLockLedgerDataError counter, e.g.
		// "exchangeLockLedgerDataError_5".
		String id = "exchangeLockLedgerDataError_"
				+ pigeon.getIdGenerator().getId("exchangeLockLedgerDataError");
		return id;
	}

	/**
	 * 保存释放锁定库存时 erp返回的error值
	 * 
	 * @param error
	 * @throws Exception
	 */

	public void saveExchangeReleaseLedgerDataErrorLog(String error)
			throws Exception {
		// Same storage steps, in the release ledger error list with its own id sequence.
		try {
			String id = getReleaseLedgerErrorErrorId();

			ISortList list = pigeon.getListFactory().getList(
					"exchangeReleaseLedgerDataErrorLog", true);

			SortListObject sort = new SortListObject();
			sort.setKey(String.valueOf(System.currentTimeMillis()));
			sort.setObjid(id); // 格式："exchangeReleaseLedgerDataError_"+id

			list.add(sort);
			// saveContent
			pigeon.getFlexObjectFactory().saveContent(id, error);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 保存释放锁定库存时 erp返回的error值的id
	 * 
	 * @return
	 * @throws Exception
	 */

	private String getReleaseLedgerErrorErrorId() throws Exception {
		// Ids come from the exchangeReleaseLedgerDataError counter, e.g.
		// "exchangeReleaseLedgerDataError_5".
		String id = "exchangeReleaseLedgerDataError_"
				+ pigeon.getIdGenerator().getId("exchangeReleaseLedgerDataError");
		return id;
	}

	/**
	 * 保存修改订单的锁定库存的日志
	 * 
	 * @param error
	 * @throws Exception
	 */
	public void saveExchangeModifyOrderLedgerDataErrorLog(String error)
			throws Exception {
		// Same storage steps, in the order modification ledger error list with its own id
		// sequence.
		try {
			String id = getModifyOrderLedgerErrorErrorId();

			ISortList list = pigeon.getListFactory().getList(
					"exchangeModifyOrderLedgerDataErrorLog", true);

			SortListObject sort = new SortListObject();
			sort.setKey(String.valueOf(System.currentTimeMillis()));
			sort.setObjid(id); // 格式："exchangeModifyOrderLedgerDataError_"+id

			list.add(sort);
			// saveContent
			pigeon.getFlexObjectFactory().saveContent(id, error);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 保存修改订单的锁定库存的日志的id
	 * 
	 * @return
	 * @throws Exception
	 */

	private String getModifyOrderLedgerErrorErrorId() throws Exception {
		// Ids come from the exchangeModifyOrderLedgerDataError counter with the same name as
		// prefix.
		String id = "exchangeModifyOrderLedgerDataError_"
				+ pigeon.getIdGenerator().getId(
						"exchangeModifyOrderLedgerDataError");
		return id;
	}

	/**
	 * 保存修改单据的锁定库存的日志
	 * 
	 * @param error
	 * @throws Exception
	 */
	public void saveExchangeModifyDocumentLedgerDataErrorLog(String error)
			throws Exception {
		// Same storage steps, in the document modification ledger error list with its own id
		// sequence.
		try {
			String id = getModifyDocumentLedgerErrorErrorId();

			ISortList list = pigeon.getListFactory().getList(
					"exchangeModifyDocumentLedgerDataErrorLog", true);

			SortListObject sort = new SortListObject();
			sort.setKey(String.valueOf(System.currentTimeMillis()));
			sort.setObjid(id); // 格式："exchangeModifyDocumentLedgerDataError_"+id

			list.add(sort);
			// saveContent
			pigeon.getFlexObjectFactory().saveContent(id, error);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 保存修改单据的锁定库存的日志的id
	 * 
	 * @return
	 * @throws Exception
	 */

	private String getModifyDocumentLedgerErrorErrorId() throws Exception {
		// Ids come from the exchangeModifyDocumentLedgerDataError counter with the same name as
		// prefix.
		String id = "exchangeModifyDocumentLedgerDataError_"
				+ pigeon.getIdGenerator().getId(
						"exchangeModifyDocumentLedgerDataError");
		return id;
	}

	/**
	 * 获取库存sku 批次信息用的
	 * 
	 * @param result
	 * @return
	 * @throws Exception
	 *             可以获取一个json数组
	 */
	private JSONArray convertJson(String result) throws Exception {
		// Parses an array of objects by hand. The outer brackets are cut, the text is split on
		// "},", and the "}" lost by the split is put back on every piece except the last, which
		// keeps its own; "[{a},{b}]" becomes "{a}" and "{b}". Pieces with no skuId field are
		// dropped, and any exception returns the objects built so far.
		JSONArray tempArray = null;
		try {
			result = result.substring(1, result.length() - 1);
			// A nested object or a "}," inside a string would split one object into two pieces, so
			// only flat objects parse as whole entries.
			String[] pieces = result.split("},");
			if (tempArray == null)
				tempArray = new JSONArray();
			int count = 1;
			int pieceCount = pieces.length;
			for (String piece : pieces) {
				String[] fields = piece.split(",");
				for (String field : fields) {
					if (field.contains("skuId")) {
						String[] keyValue = field.split(":");
						// skuId is replaced by the text after the first colon of the
						// comma-separated piece that contains "skuId", with its quotes and a closing
						// brace removed. For "skuId":"a" that text is a.
						String value = keyValue[1].replace("\"", "").replace("}", "").trim();
						if (count != pieceCount) {
							piece += "}";
						}
						// The piece is parsed normally and its skuId is then overwritten with the
						// text taken from the raw field.
						JSONObject jSku = new JSONObject(piece);
						jSku.put("skuId", value);
						tempArray.put(jSku);
						break;
					}
				}
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempArray;
	}

	/**
	 * 修改锁定的库存
	 * 
	 * @param opLedger
	 * @param userId
	 * @param modifyTime
	 * @param merchantId
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public JSONObject modifyOrderLedger(JSONArray opLedger, String userId,
			String modifyTime, String merchantId, JSONObject jOrder)
			throws Exception {
		// Dispatches a stock change for an already locked order by its inventory mode. The alias
		// code comes from the order itself; a null order, blank alias code or null items return
		// {"success": false} without dispatching, and exceptions reach the caller.
		JSONObject jReturn = new JSONObject();
		jReturn.put("success", Boolean.FALSE);

		try {
			if (jOrder == null)
				return jReturn;
			String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
			if (StringUtils.isBlank(aliasCode)) {
				return jReturn;
			}
			JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
			if (jOrderItems == null)
				return jReturn;

			String inventoryMode = OrderUtil.getInventoryMode(jOrder);
			if (inventoryMode.equals("erp")) {
				// ERP 修改库存
				return modifyOrderERPLedger(opLedger, merchantId, aliasCode,
						userId, modifyTime);
			} else if (inventoryMode.equals("erp_angjie")) {
				// 昂捷 ERP 修改库存
				return AngJieProductInventoryHelper.modifyOrderLedger(opLedger,
						userId, modifyTime, merchantId, aliasCode);
			} else {
				// 本地 修改库存
				return modifyOrderLocalLedger(opLedger, modifyTime, merchantId,
						aliasCode, jOrderItems);
			}
		} catch (Exception e) {
			e.getStackTrace();
			throw e;
		}
	}

	/**
	 * 修改订单ERP库存
	 * 
	 * @throws SocketTimeoutException
	 */
	public JSONObject modifyOrderERPLedger(JSONArray opLedger, String merchantId, String aliasCode,
			String userId, String modifyTime) throws Exception {
		// Sends the changed lines to the ERP's erpUrlModifyLedger endpoint under the alias code
		// and reports the outcome as success and msg instead of throwing for bad setup. A refusal
		// copies the response's error into msg and writes an updateLedger interaction log entry.
		JSONObject jReturn = new JSONObject();
		jReturn.put("success", Boolean.FALSE);
		String error = "";
		if (opLedger == null || opLedger.length() <= 0) {
			error = "opLedger的值为空";
			jReturn.put("msg", error);
			return jReturn;
		}

		UTF8PostMethod post = null;
		try {
			// 商家是否使用ERP
			boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
			if (!isErp) {
				error = "系统参数isErp的值为false";
				jReturn.put("msg", error);
				System.out.println(error);
				return jReturn;
			}

			// 检查是否设置此对应的erp的url
			String sysArgumentKey = "erpUrlModifyLedger";
			
			String url = InteractionSysArgumentUtils.getERPUrl(merchantId,
					sysArgumentKey);
			if (StringUtils.isBlank(url)) {
				error = "系统参数erpUrlModifyLedger的值没有设置";
				jReturn.put("msg", error);
				System.out.println(error);
				return jReturn;
			}

			// 检查erpAcId
			String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
			if (StringUtils.isBlank(acId)) {
				error = "商家 " + merchantId + " 的系统参数acId未设置....";
				jReturn.put("msg", error);
				System.out.println(error);
				return jReturn;
			}
			String key = aliasCode;
			
			post = new UTF8PostMethod(url);
			// 调用商家ERP接口
			int lockOneProductTimeout = InteractionSysArgumentUtils
					.getLockOneProductTime(merchantId);
			// Uses the per-product lock timeout scaled by the number of lines, as lockERPLedger
			// does.
			lockOneProductTimeout = lockOneProductTimeout * opLedger.length();
			
			InteractionUtils.sendURL(opLedger, acId, "opLedger", "key", key,
					post, lockOneProductTimeout);
			String strResponse = post.getResponseBodyAsString();
			
			JSONObject jResponse = new JSONObject(strResponse);
			
			if (jResponse.optString("success").equals("true")) {
				error = aliasCode + ",修改库存成功";
				jReturn.put("msg", error);
				jReturn.put("success", Boolean.TRUE);
				return jReturn;
			} else {
				// msg carries the ERP's error field as text.
				error = jResponse.optString("error");
				jReturn.put("msg", error);
				System.out.println(aliasCode + " 修改ERP库存===="
						+ jResponse.toString());
				JSONObject content = IsoneInteractionEngine.interactionService
						.getInteractionLogContent(
								"0",
								InteractionObjectType.productType.name(),
								InteractionLogType.updateLedger.name(),
								InteractionLogAction.p_inventory_update.name(),
								DateUtil.getNowTime(), jResponse.toString(),
								aliasCode, "0", "系统", "");
				IsoneInteractionEngine.interactionService.addInteractionLog(
						"interactionLog",
						IsoneInteractionEngine.interactionService
								.getSubListName(
										"interactionLog",
										"yyyyMMdd"), content.toString());
			}
		} catch (SocketTimeoutException ste) {
			// Timeouts propagate as ERPSocketTimeoutException carrying the timeout. Every
			// other exception is only printed, and the result stays success false.
			throw new ERPSocketTimeoutException(ste.getMessage(), ste);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (post != null) {
				try {
					post.releaseConnection(); // 关闭连接
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return jReturn;
	}

	/**
	 * 回滚修改ERP库存
	 * @param opLedger
	 * @param merchantId
	 * @param aliasCode
	 * @param userId
	 * @param modifyTime
	 * @return
	 * @throws Exception
	 */
	public JSONObject modifyOrderERPLedgerForRollback(JSONArray opLedger, String merchantId, String aliasCode, String userId, String modifyTime) throws Exception {
		// Same request as modifyOrderERPLedger, used to undo a modification. Timeouts and other
		// exceptions do not propagate: each becomes success false with its message, and refusals
		// are logged as updateLedgerAsyn.
		JSONObject jReturn = new JSONObject();
		jReturn.put("success", Boolean.FALSE);
		String error = "";

		if (opLedger == null || opLedger.length() <= 0) {
			error = "opLedger的值为空";
			jReturn.put("msg", error);
			return jReturn;
		}

		UTF8PostMethod post = null;

		try {
			// 商家是否使用ERP
			boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
			if (!isErp) {
				error = "系统参数isErp的值为false";
				jReturn.put("msg", error);
				System.out.println(error);
				return jReturn;
			}
			// 检查是否设置此对应的erp的url
			String sysArgumentKey = "erpUrlModifyLedger";
			String url = InteractionSysArgumentUtils.getERPUrl(merchantId, sysArgumentKey);
			if (StringUtils.isBlank(url)) {
				error = "系统参数erpUrlModifyLedger的值没有设置";
				jReturn.put("msg", error);
				System.out.println(error);
				return jReturn;
			}
			// 检查erpAcId
			String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
			if (StringUtils.isBlank(acId)) {
				error = "商家 " + merchantId + " 的系统参数acId未设置....";
				jReturn.put("msg", error);
				System.out.println(error);
				return jReturn;
			}
			String key = aliasCode;
			post = new UTF8PostMethod(url);
			// 调用商家ERP接口
			int lockOneProductTimeout = InteractionSysArgumentUtils.getLockOneProductTime(merchantId);
			lockOneProductTimeout = lockOneProductTimeout * opLedger.length();
			InteractionUtils.sendURL(opLedger, acId, "opLedger", "key", key, post, lockOneProductTimeout);
			String strResponse = post.getResponseBodyAsString();
			JSONObject jResponse = new JSONObject(strResponse);
			if (jResponse.optString("success").equals("true")) {
				error = aliasCode + ",回滚修改库存成功";
				jReturn.put("msg", error);
				jReturn.put("success", Boolean.TRUE);
				return jReturn;
			} else {
				error = jResponse.optString("error");
				jReturn.put("msg", error);
				System.out.println(aliasCode + " 异步修改ERP库存====" + jResponse.toString());
				JSONObject content = IsoneInteractionEngine.interactionService
						.getInteractionLogContent(
								"0",
								InteractionObjectType.productType.name(),
								InteractionLogType.updateLedgerAsyn.name(),
								InteractionLogAction.p_inventory_update.name(),
								DateUtil.getNowTime(), jResponse.toString(),
								aliasCode, "0", "系统", "");
				IsoneInteractionEngine.interactionService.addInteractionLog(
						"interactionLog",
						IsoneInteractionEngine.interactionService
								.getSubListName(
										"interactionLog",
										"yyyyMMdd"), content.toString());
			}
		} catch (SocketTimeoutException ste) {
			jReturn.put("success", Boolean.FALSE);
			jReturn.put("msg","修改库存超时" + ste.getMessage());
			ste.printStackTrace();
		} catch (Exception e) {
			jReturn.put("success", Boolean.FALSE);
			jReturn.put("msg","修改库存出异常" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (post != null) {
				try {
					post.releaseConnection(); // 关闭连接
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return jReturn;
	}
	/** 修改订单本地库存 */
	public JSONObject modifyOrderLocalLedger(JSONArray opLedger,
			String modifyTime, String merchantId, String aliasCode,
			JSONObject jOrderItems) throws Exception {
		// Applies the difference between the quantities in opLedger and the counts already locked
		// on the order items. Orders with the newer freeze log go to modifyOrderLocalLedgerEx.
		// Otherwise nothing changes unless some line differs from its locked count; changes are
		// applied line by line and, at the first failure, the successful changes are reversed and
		// any reversal that fails is stored for retry.
		if (ProductLedgerLogUtil.isNewLedgerLog(aliasCode)) {
			return modifyOrderLocalLedgerEx(aliasCode, opLedger);
		}

		JSONObject jReturn = new JSONObject();
		jReturn.put("success", Boolean.TRUE);
		String error = "";
		if (opLedger == null || opLedger.length() == 0) {
			error = "opLedger的值为空";
			jReturn.put("msg", error);
			return jReturn;
		}
		// Locked counts are keyed by order item id and summed per item; virtual items are left
		// out, so their lines count as new locks.
		Map itemId2LockInventory = buildSkuId2LockCountFromOrderItems(jOrderItems);
		int length = opLedger.length();
		int count = 0;
		long zeroSellAble = 0;
		String productId = null;
		String skuId = null;
		String itemId = null;
		JSONObject jBuySkuInfo = null;
		JSONObject jItem = null;
		Boolean result = false;
		boolean allLockOk = true;

		List<String> productIds = new Vector<String>();
		for (int i = 0; i < length; i++) {
			jBuySkuInfo = opLedger.optJSONObject(i);
			// A null line ends the call with success still true and nothing changed.
			if (jBuySkuInfo == null)
				return jReturn;
			productId = jBuySkuInfo.optString("productId");
			productIds.add(productId);
		}
		if (productIds.size() == 0)
			return jReturn;
		JSONArray jBuySkuLockSuccessArray = new JSONArray();
		Boolean isChange = false;
		for (int i = 0; i < length; i++) {
			jBuySkuInfo = opLedger.optJSONObject(i);
			itemId = jBuySkuInfo.optString("itemId");
			count = jBuySkuInfo.optInt("quantity");
			// A line whose item has no locked count counts as a change.
			if(itemId2LockInventory.get(itemId)==null){
				isChange = true;
				break;
			}
			int hasLockCount = (Integer) itemId2LockInventory.get(itemId);
			// Locked counts are stored negated, so the absolute value is compared: locked -3 with
			// new quantity 3 is no change, with 5 a change of 2.
			int changeCount = count - Math.abs(hasLockCount);
			if (changeCount != 0) {
				isChange = true;
				break;
			}
		}
		// No line differs, so stock is left as it is.
		if (!isChange) {
			jReturn.put("success", Boolean.TRUE);
			return jReturn;
		}
		for (int i = 0; i < length; i++) {
			jBuySkuInfo = opLedger.optJSONObject(i);
			itemId = jBuySkuInfo.optString("itemId");
			productId = jBuySkuInfo.optString("productId");
			count = jBuySkuInfo.optInt("quantity");

			jItem = jOrderItems.optJSONObject(itemId);
			// A line whose order item is missing stops the loop, and the reversal below runs.
			if (jItem == null) {
				allLockOk = false;
				break;
			}
			skuId = jBuySkuInfo.optString("sId");
			if (itemId2LockInventory.get(itemId) == null) {
				int code = freezeLedgerNoLog(productId, skuId,
						count, aliasCode);
				if (0 == code) {
					// A new line freezes its whole quantity; the item's lock count becomes -count,
					// and the caller's line is rewritten to -count so the reversal knows to
					// release it.
					OrderItemUtil.setLockSkuCount(jItem, -count);
					jBuySkuInfo.put("quantity", -count);
					jBuySkuLockSuccessArray.put(jBuySkuInfo);
				} else {
					allLockOk = false;
					break;
				}

			} else {
				int hasLockCount = (Integer) itemId2LockInventory.get(itemId);
				int changeCount = count - Math.abs(hasLockCount);
				if (changeCount != 0) {
					int code = -1;
					// A positive change freezes the extra; a negative one releases its magnitude,
					// e.g. locked 5 and new quantity 3 release 2.
					if (changeCount > 0) {
						code = freezeLedgerNoLog(productId, skuId,
								changeCount, aliasCode);
					} else {
						code = releaseLedger(productId, skuId,
								changeCount, aliasCode);
					}

					if (0 == code) {
						zeroSellAble = jBuySkuInfo.optLong("zeroSellAble");
						OrderItemUtil.setLockSkuCount(jItem, -count);
						// zeroSellAble is copied from the line onto the item together with the new
						// lock count.
						OrderItemUtil.setZeroSellAble(jItem, zeroSellAble);
						// The line records the negated change: a freeze of 2 is kept as -2 and a
						// release of 2 as 2, which the reversal reads as the opposite action.
						jBuySkuInfo.put("quantity", -changeCount);
						jBuySkuLockSuccessArray.put(jBuySkuInfo);
					} else {
						allLockOk = false;
						break;
					}
				}
			}

		}

		/* 库存锁定失败，进行回滚 */
		if (!allLockOk) {
			jReturn.put("success", Boolean.FALSE);
			JSONArray jReleaseFailureArray = new JSONArray();
			int successLockLength = jBuySkuLockSuccessArray.length();
			for (int i = 0; i < successLockLength; i++) {
				jBuySkuInfo = jBuySkuLockSuccessArray.optJSONObject(i);
				if(jBuySkuInfo!=null){
					productId = jBuySkuInfo.optString("productId");
					count = jBuySkuInfo.optInt("quantity");
					jItem = jOrderItems.optJSONObject(jBuySkuInfo.optString("itemId"));
					if(jItem!=null){
						skuId = jBuySkuInfo.optString("sId");
						int code=-1;
						// Reversal: a positive stored quantity means a release happened and is
						// frozen again; otherwise the freeze is released.
						if(count>0){
						 code =freezeLedgerNoLog(
									productId, skuId, count, aliasCode);
						}else{
						 code = releaseLedger(productId,
									skuId, count, aliasCode);
						}

						if (0 != code) {
							jReleaseFailureArray.put(jBuySkuInfo);
					}
					}
				}
			}
			// Lines whose reversal fails are stored for retry with the modification time.
			if (jReleaseFailureArray.length() > 0) {
				InventoryRollbackHelper.addRollbackByModifyOrderFailureReleaseLocalFailure(
						jReleaseFailureArray, aliasCode, merchantId,
						modifyTime);
			}
		}
		return jReturn;
	}

	/** 库存新管理方法 */
	public JSONObject modifyOrderLocalLedgerEx(String aliasCode,
			JSONArray opLedger) throws Exception {
		// Reconciles the order's freeze log with merged target quantities. With no log entry, a
		// nonzero amount is frozen with a new entry; with an entry of another amount, 0 releases
		// everything and finishes the entry, any other amount freezes or releases the difference
		// and replaces the entry. A failing step sets success false, later lines still run, and
		// nothing is reversed. SKUs logged but absent from opLedger stay frozen.
		opLedger = mergerLedger(opLedger);
		JSONObject jReturn = new JSONObject();
		jReturn.put("success", Boolean.TRUE);
		String error = "";
		// A blank alias code returns with success still true and only a message.
		if (StringUtils.isBlank(aliasCode)) {
			error = "订单号为空";
			jReturn.put("msg", error);
			return jReturn;
		}

		Map<String, JSONObject> logs = ProductLedgerLogUtil
				.getOrderFreezeLog(aliasCode);

		for (int i = 0; i < opLedger.length(); i++) {
			JSONObject jItem = opLedger.optJSONObject(i);
			String skuId = jItem.optString("sId");
			String productId = jItem.optString("productId");
			int amount = jItem.optInt("quantity");
			String key = productId + "|" + skuId;
			// Log entries are keyed "productId|skuId", unlike the ":" keys used by mergerLedger.
			JSONObject jLog = logs.get(key);
			if (jLog == null) {
				if (amount != 0
						&& freezeLedger(productId, skuId, amount, aliasCode) != ALL_SUCCESS)
					jReturn.put("success", Boolean.FALSE);
			} else {
				int lockAmount = jLog.optInt("amount");
				if (lockAmount != amount) {
					if (amount == 0) {
						if (releaseLedger(productId, skuId, lockAmount, aliasCode) == ALL_SUCCESS)
							ProductLedgerLogUtil.finishLedgerLog(jLog);
						else
							jReturn.put("success", Boolean.FALSE);
					} else {
						// Logged 5 and new 3 give diff -2, so 2 are released and the entry is
						// replaced by one for 3; logged 2 and new 6 freeze 4, and the replacement
						// entry covers all 6.
						int diff = amount - lockAmount;
						int code;
						if (diff > 0) {
							code = freezeLedgerNoLog(productId, skuId, diff, aliasCode);
						} else {
							code = releaseLedger(productId, skuId, diff, aliasCode);
						}
						if (code == ALL_SUCCESS) {
							ProductLedgerLogUtil.finishLedgerLog(jLog);
							ProductLedgerLogUtil.addLedgerLog(productId, skuId,
									amount, "freeze", aliasCode);
						} else {
							jReturn.put("success", Boolean.FALSE);
						}
					}
				}
			}

		}
		return jReturn;
	}

	/**
	 * 根据jOrderItems创建订单项Id到锁定数量的映射（跳过虚拟订单项）
	 * 
	 * @param jOrderItems
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static Map buildSkuId2LockCountFromOrderItems(JSONObject jOrderItems)
			throws Exception {
		// Despite the method name, keys are order item ids from OrderItemUtil.getOrderItemId;
		// values are the items' lock counts, summed when two items share an id. Null and virtual
		// items are skipped.
		JSONArray jItems = jOrderItems.toJSONArray(jOrderItems.names());
		JSONObject jItem = null;
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		for (int i = 0; i < jItems.length(); i++) {
			jItem = jItems.optJSONObject(i);
			if (jItem == null || OrderItemUtil.checkItemIsVirtual(jItem))
				continue;
			String itemId = OrderItemUtil.getOrderItemId(jItem);
			int lockSkuCount = OrderItemUtil.getLockSkuCount(jItem);
			if (result.containsKey(itemId))
				lockSkuCount += result.get(itemId);
			result.put(itemId, lockSkuCount);
		}
		return result;
	}

	/**
	 * Returns a SKU's sellable count from the ERP, using the SKU's own skuId, when the product's
	 * merchant works with ERP, and otherwise from the mall counter using its "id". Null arguments
	 * and any exception give 0, so 0 also stands for an unknown count.
	 */
	public long getSellableCount(JSONObject jProduct, JSONObject jSku) {
		try {
			if (jProduct == null || jSku == null)
				return 0;
			String productId = jProduct.optString("objId");

			// 商家ERP接口
			String merchantId = jProduct.optString("merchantId");
			boolean isErp = InteractionSysArgumentUtils
					.getWorkWithERP(merchantId);
			if (isErp) {
				String realSkuId = jSku.optString("skuId");
				return getSellableCountFromERP(jProduct, realSkuId);
			} else {
				String skuId = jSku.optString("id");
				return getSellableCountFromMall(productId, skuId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

	}

	/**
	 * Reads quantity from the ERP entry; a missing entry or a returnCode other than "0" gives 0.
	 */
	public long getSellableCountFromERP(JSONObject jProduct, String realSkuId) {
		try {
			JSONObject jResult = getSkuInventoryFromERP(jProduct, realSkuId);
			if (jResult == null)
				return 0;
			String returnCode = jResult
					.optString("returnCode");
			if (!returnCode.equals("0"))
				return 0;

			return jResult.optLong("quantity");
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Builds a one-SKU request from merchantId and skuId for getSkuInventory and picks the answer
	 * stored under "merchantId_skuId". Null comes back for a null product, a blank merchant, a
	 * null query result or any exception.
	 */
	public JSONObject getSkuInventoryFromERP(JSONObject jProduct,
			String realSkuId) {
		try {
			if (jProduct == null)
				return null;
			String merchantId = jProduct.optString("merchantId");
			if (StringUtils.isBlank(merchantId))
				return null;
			JSONObject skuIdObj = new JSONObject();
			skuIdObj.put("merchantId", merchantId);
			skuIdObj.put("skuId", realSkuId);
			JSONObject result = getSkuInventory(skuIdObj);
			if (result == null)
				return null;
			String key = merchantId + "_" + realSkuId;
			return result.optJSONObject(key);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the atom counter named by getSellableCountName; any exception, including one from an
	 * unset pigeon field, gives 0.
	 */
	public long getSellableCountFromMall(String productId, String skuId) {
		try {
			String name = getSellableCountName(productId, skuId);
			return pigeon.getAtom().get(name);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Product p1 and SKU s2 give the counter name "p1_s2_SellableCount".
	 */
	public String getSellableCountName(String productId, String skuId)
			throws Exception {
		return productId + "_" + skuId + "_SellableCount";
	}

	/**
	 * 释放单据库存
	 * 
	 * @param opLedger
	 * @param aliasCode
	 * @param merchantId
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public boolean releaseDocLedger(JSONArray opLedger, String aliasCode,
			String merchantId, JSONObject jOrder) throws Exception {
		// Releases stock held by a sales document. The ERP is called only when the order's
		// reduceSkuInvWithERP flag is true and the merchant works with ERP; the other cases
		// release locally against the document's new items. A null order or null new items return
		// false.
		Boolean isERP = false;
		isERP = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
		if (jOrder == null)
			return false;
		JSONArray jNewItems = SalesOrderUtil.getNewItems(jOrder);
		if (jNewItems == null)
			return false;

		boolean orderReduceSkuInvWithERP = jOrder
				.optBoolean("reduceSkuInvWithERP");
		if (orderReduceSkuInvWithERP) {
			if (isERP) {
				// ERP 释放库存
				return releaseERPLedger(opLedger, aliasCode, merchantId);
			} else {
				// 本地 释放库存
				return releaseDocLocalLedger(opLedger, aliasCode, merchantId,
						jNewItems);
			}
		} else {
			// 本地 释放库存
			return releaseDocLocalLedger(opLedger, aliasCode, merchantId,
					jNewItems);
		}

	}

	/** 释放本地库存 */
	public boolean releaseDocLocalLedger(JSONArray opLedger, String aliasCode,
			String merchantId, JSONArray jNewItems) throws Exception {
		// Releases the lock count of each line's item, where the item is the first new item whose
		// "sku" equals the line's sId. Lines with no matching item or an already released item are
		// skipped. An empty opLedger returns false; otherwise false means some release failed, and
		// true means all attempted releases succeeded or none were attempted.
		if (opLedger == null || opLedger.length() == 0)
			return false;
		int length = opLedger.length();
		int lockCount = 0, releaseCount = 0;
		String productId = null;
		String skuId = null;
		String itemId = null;
		JSONObject jBuySkuInfo = null;
		JSONObject jItem = null;
		JSONObject jNewItem = null;
		Boolean result = false;
		boolean allReleaseOk = true;
		for (int i = 0; i < length; i++) {
			jBuySkuInfo = opLedger.optJSONObject(i);
			itemId = jBuySkuInfo.optString("itemId");
			productId = jBuySkuInfo.optString("productId");
			skuId = jBuySkuInfo.optString("sId");
			jItem = null;
			for (int j = 0; j < jNewItems.length(); j++) {
				jNewItem = jNewItems.getJSONObject(j);
				if (jNewItem == null)
					continue;
				if (jNewItem.optString("sku").equals(skuId)) {
					jItem = jNewItem;
					break;
				}
			}
			if (jItem == null)
				continue;
			releaseCount = OrderItemUtil.getReleaseSkuCount(jItem);
			// A nonzero release count means this item was released already.
			if (releaseCount != 0)
				continue;
			lockCount = OrderItemUtil.getLockSkuCount(jItem);
			int code = releaseLedger(productId, skuId, lockCount, aliasCode);
			if (ALL_SUCCESS == code) {
				OrderItemUtil.setReleaseSkuCount(jItem, lockCount);
			} else {
				allReleaseOk = false;
			}
		}
		return allReleaseOk;
	}

	public int freezeLedger(String productId, String skuId, int amount,
			String aliasCode) throws Exception {
		// The code from freezeLedgerNoLog is passed on, and a freeze log entry is written only
		// when it is 0.
		int code = freezeLedgerNoLog(productId, skuId, amount, aliasCode);
		if (code != ALL_SUCCESS)
			return code;
		ProductLedgerLogUtil.addLedgerLog(productId, skuId, amount, "freeze",
				aliasCode);
		return ALL_SUCCESS;
	}

	public int freezeLedgerNoLog(String productId, String skuId, int amount,
			String aliasCode) throws Exception {
		// A zero amount changes nothing and reports success. The sign of amount is ignored: 4 or
		// -4 both lower the sellable count by 4 and raise the freeze amount by 4. Code 2 is
		// returned after the sellable count has already been lowered.
		if (amount == 0)
			return ALL_SUCCESS;
		boolean isLockOk = IsoneModulesEngine.pskuService.updateSellableCount(
				productId, skuId, -Math.abs(amount));
		if (!isLockOk) {
			return UPDATE_SELL_ABLE_COUNT_FAIL;
		}
		isLockOk = IsoneModulesEngine.pskuService.updateFreezeAmount(
				productId, skuId, Math.abs(amount));
		if (!isLockOk) {
			return UPDATE_FREEZE_COUNT_FAIL;
		}
		return ALL_SUCCESS;
	}

	public int releaseLedger(String productId, String skuId, int amount,
			String aliasCode) throws Exception {
		// Inverse of freezeLedgerNoLog: |amount| goes back to the sellable count and comes off the
		// freeze amount, so callers may pass a negative change directly. Code 2 is returned after
		// the sellable count has already been raised.
		if (amount == 0)
			return ALL_SUCCESS;
		boolean isLockOk = IsoneModulesEngine.pskuService.updateSellableCount(
				productId, skuId, Math.abs(amount));
		if (!isLockOk) {
			return UPDATE_SELL_ABLE_COUNT_FAIL;
		}
		isLockOk = IsoneModulesEngine.pskuService.updateFreezeAmount(productId,
				skuId, -Math.abs(amount));
		if (!isLockOk) {
			return UPDATE_FREEZE_COUNT_FAIL;
		}
		return ALL_SUCCESS;
	}

	/**
	 * Sums quantities per product and SKU and rebuilds the array with only sId, productId and
	 * quantity; lines with a blank sId or productId are dropped, and other fields such as itemId
	 * are not carried over. Output order follows the HashMap, not the input. (p1, s1, 2), (p1, s1,
	 * -1), (p2, s3, 4) become (p1, s1, 1) and (p2, s3, 4).
	 */
	private JSONArray mergerLedger(JSONArray opLedger) throws Exception {
		Map<String, Integer> amountMap = new HashMap<String, Integer>();
		for (int i = 0; i < opLedger.length(); i++) {
			JSONObject jBuySkuInfo = opLedger.optJSONObject(i);
			String skuId = jBuySkuInfo.optString("sId");
			String productId = jBuySkuInfo.optString("productId");
			int count = jBuySkuInfo.optInt("quantity");
			if (StringUtils.isBlank(skuId) || StringUtils.isBlank(productId))
				continue;
			String key = productId + ":" + skuId;
			if (amountMap.containsKey(key)) {
				count = count + amountMap.get(key);
			}
			amountMap.put(key, count);
		}
		opLedger = new JSONArray();
		for (String key : amountMap.keySet()) {
			if (StringUtils.isBlank(key))
				continue;
			String[] array = key.split(":");
			if (array.length < 2)
				continue;
			String productId = array[0];
			String skuId = array[1];
			int count = amountMap.get(key);
			JSONObject jBuySkuInfo = new JSONObject();
			jBuySkuInfo.put("sId", skuId);
			jBuySkuInfo.put("productId", productId);
			jBuySkuInfo.put("quantity", count);
			opLedger.put(jBuySkuInfo);
		}
		return opLedger;
	}

	/**
	 * 验证订单库存
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public List<LockLedgerResult> checkOrderLedger(JSONObject jOrder)
			throws Exception {
		// Checks stock for an order before locking. Only local inventory mode is checked; both ERP
		// modes return an empty list without a check. A null or empty order gives an empty list,
		// and null order items throw.
		List<LockLedgerResult> result = new ArrayList<LockLedgerResult>();
		if (jOrder == null || jOrder.length() == 0)
			return result;
		try {
			JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
			if (jOrderItems == null)
				throw new Exception("order items is null.");
			String inventoryMode = OrderUtil.getInventoryMode(jOrder);
			if (inventoryMode.equals("erp")) {
			} else if (inventoryMode.equals("erp_angjie")) {
			} else {
				// local
			    return checkLocalLedger(jOrder);
			}
			return result;
		} catch (Exception e) {
			e.getStackTrace();
			throw e;
		}
	}

	/**
	 * 验证本地库存
	 * 
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public List<LockLedgerResult> checkLocalLedger(JSONObject jOrder)
			throws Exception {
		// Runs the availability check of lockLocalLedgerEx under the same sorted product locks but
		// changes no stock. Unlike the lock path, a SKU missing from the product data or without
		// mall inventory is skipped instead of failing. Each shortage is reported once per product
		// and SKU with display data from the request line.
		List<LockLedgerResult> result = new ArrayList<LockLedgerResult>();
		if (jOrder == null || jOrder.length() == 0)
			return result;
		// The report reads orgSkuId, name, orgAmount and attrString from these lines, with empty
		// values when a field is missing.
		JSONArray opLedger = OrderAddHelper.buildOrderReduceInventoryInfo(jOrder);
		if (opLedger == null || opLedger.length() == 0)
			return result;
		int length = opLedger.length();
		int count = 0;
		long sellCount = 0, securitySellableCount = 0;
		long zeroSellAble = 0, zeroSellCount = 0;
		String productId = null;
		String skuId = null;
		JSONObject jBuySkuInfo = null;

		List<String> productIds = new Vector<String>();
		Map<String, Integer> amountMap = new HashMap<String, Integer>();
		Map<String, JSONObject> ledgerMap = new HashMap<String, JSONObject>();
		for (int i = 0; i < length; i++) {
			jBuySkuInfo = opLedger.optJSONObject(i);
			if (jBuySkuInfo == null)
				continue;
			skuId = jBuySkuInfo.optString("sId");
			productId = jBuySkuInfo.optString("productId");
			count = jBuySkuInfo.optInt("quantity");
			String key = productId + ":" + skuId;
			if (amountMap.containsKey(key)) {
				count = count + amountMap.get(key);
			}
			amountMap.put(key, count);
			productIds.add(productId);
			// ledgerMap keeps the last line seen for each product and SKU; its display fields go
			// into the report.
			ledgerMap.put(key, jBuySkuInfo);
		}
		if (productIds.size() == 0)
			return result;

		Vector<String> lockProductIds = new Vector<String>(productIds);
		Collections.sort(lockProductIds);
		try {
			for (int i = 0; i < lockProductIds.size(); i++) {
				StaticPigeonEngine.pigeon.getLock().Lock(lockProductIds.get(i));
			}

			Map<String, JSONObject> skuId2Objects = buildSkuId2SkuObj(productIds);
			JSONObject jSku = null;
			JSONObject jResult = null;
			List<String> noRepeatPSIdList = new Vector<String>();
			for (String key : amountMap.keySet()) {
				String[] array = key.split(":");
				productId = array[0];
				skuId = array[1];
				count = amountMap.get(key);

				jSku = skuId2Objects.get(skuId);
				if (jSku == null) 
					continue;
				if (count < 0) {
					count = -count;
				}
				jResult = IsoneModulesEngine.pskuService
						.getSkuInventoryFromMall(productId, jSku);
				if (jResult == null) 
					continue;
				zeroSellAble = jResult.optLong("zeroSellable");
				zeroSellCount = jResult.optLong("zeroSellCount");
				if (zeroSellAble == 1 && zeroSellCount >= count)
					continue;
				sellCount = jResult.optLong("sellableCount");
				securitySellableCount = jResult
						.optLong("securitySellableCount");
				sellCount = sellCount - securitySellableCount;
				if (sellCount < count) {
					if (!noRepeatPSIdList.contains(productId + skuId)) {

						JSONObject jBuyInfo = ledgerMap.get(productId + ":"
								+ skuId);
						if (jBuyInfo == null)
							jBuyInfo = new JSONObject();

						LockLedgerResult r = new LockLedgerResult();
						r.setProductId(productId);
						r.setSkuId(jBuyInfo.optString("orgSkuId"));
						r.setRealSkuId(jSku.optString("skuId"));
						// leftCount is clamped at 0: sellable 2 with security 5 gives -3, reported
						// as 0.
						r.setLeftCount(sellCount < 0 ? 0 : (int) sellCount);
						r.setProductName(jBuyInfo.optString("name"));
						r.setBuyAmount(jBuyInfo.optInt("orgAmount"));
						r.setAttrString(jBuyInfo.optString("attrString"));
						result.add(r);
						noRepeatPSIdList.add(productId + skuId);
					}
				}
			}
			if (result.size() > 0)
				return result;
		} finally {
			// Locks are released in reverse order, also when a shortage list is returned early.
			for (int i = lockProductIds.size() - 1; i >= 0; i--) {
				StaticPigeonEngine.pigeon.getLock()
						.Unlock(lockProductIds.get(i));
			}
		}
		return result;
	}
	/********************************** 隔离库存结束 ************************/
}
