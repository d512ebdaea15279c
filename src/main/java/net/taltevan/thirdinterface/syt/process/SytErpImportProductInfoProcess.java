/*
 * Pulls product records from the ERP service and, for each one, writes its two prices and its
 * sellable count onto the matching local SKU. run reads the head_merchant isAbutmentErp argument,
 * and only when that reads "true" after trimming does it fetch the ERP list and hand each record
 * to isUpdatePorduct. That method maps the record's spid to a product and SKU, rewrites the
 * security-sell and market price values in the product's price object, and sets the sellable
 * count. Unless price certification is on, it then saves the price and queues the product for
 * reindexing. A static isRunning flag guarded by LOCK_KEY stops overlapping run calls from working
 * at the same time.
 */
package net.taltevan.thirdinterface.syt.process;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class SytErpImportProductInfoProcess {
	/**
	 * Read and written only inside blocks synchronized on LOCK_KEY, so a second run returns at
	 * once while one is in progress.
	 */
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "SytErpImportProductInfoProcess";
	private static Log log = LogFactory.getLog(SytErpImportProductInfoProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			// A call that finds a run in progress returns without touching the flag, so only the
			// call that set it clears it in finally.
			if (isRunning) {
				return;
			}
			isRunning = true;
		}
		try {			
			JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument");
			// Defaults to disabled: a missing argument, a blank value or any text other than
			// exactly "true" skips the import.
			String isAbutmentErp = "false";			
			JSONObject jshowCardInfo = SysArgumentUtil.getValue(jArgument,"isAbutmentErp");			
			if(jshowCardInfo != null && StringUtils.isNotBlank(jshowCardInfo.getString("value"))){
				isAbutmentErp = jshowCardInfo.getString("value").trim();
			}
			
			if(isAbutmentErp.equals("true")){
				List<JSONObject> list= IsoneModulesEngine.sytErpService.getByListErpProductInfo();
				if(list.size()>0){
					// isUpdatePorduct catches its own exceptions, so one failing record doesn't
					// stop the rest of the list.
					for(JSONObject jsonObject : list){
						isUpdatePorduct(jsonObject);
					}
				}					
			}
		} catch (Exception e) {
			// Errors from reading arguments or fetching the list end this run, and the finally
			// block still clears isRunning so a later call can proceed.
			e.printStackTrace();
			log.error(e);
		} finally {
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}

	
	
	/**
	 * Returns true once the product exists and every update ran without an exception; returns
	 * false if spid matches no SKU, the product is missing, or any step throws.
	 */
	public static boolean isUpdatePorduct(JSONObject jsonObject) {
		boolean isUpdate = false;
		try {
			
			// The "m_100" argument and the record's spid resolve to a productId and skuId pair,
			// and records with no match are skipped.
			JSONObject jRealSkuId = IsoneModulesEngine.pskuService.getRealSkuId2ProductIdObject("m_100", jsonObject.optString("spid"));
			if (jRealSkuId != null) {	
				
				
				String productId = jRealSkuId.optString("productId");
				String skuId =jRealSkuId.optString("skuId");
				
				JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
				if (jProduct != null) {
					boolean isPriceCertify = false;// 是否开启权限控制
					// When this flag is on, prices are still edited on jPrice but not saved, while
					// the stock count below is written regardless.
					JSONObject jPriceCertifyConfig = SysArgumentUtil.getSysArgument("head_merchant", "col_price_config", "isEnablePriceCertify");
					if (jPriceCertifyConfig != null) {
						isPriceCertify = jPriceCertifyConfig.optBoolean("value");
					}

					String priceId = jProduct.optString("priceId");
					JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
					
					
					
					// Fixed user id passed to updatePrice as the acting user.
					String userId = "u_0";
					String merchantId = jProduct.optString("merchantId");
				
					//处理销售价和市场价
					JSONArray entityPrices = new JSONArray();	
					// 查询销售价的entity_securitySellPrice和市场价entity_marketPrice，并更新字段
					JSONArray jSecuritySellPriceValueArray = PriceUtil.getPriceValues(jPrice, skuId, "entitytype_other", "entity_securitySellPrice");					
					JSONArray jMarketPriceValueArray = PriceUtil.getPriceValues(jPrice, skuId, "entitytype_other", "entity_marketPrice");					
					// Only the first price value of each entity is used; optJSONObject(0) gives
					// null for an empty array, and the loop then skips that entry.
					entityPrices.put(jSecuritySellPriceValueArray.optJSONObject(0));
					entityPrices.put(jMarketPriceValueArray.optJSONObject(0));

					for (int i = 0; i < entityPrices.length(); ++i) {
						JSONObject entityPrice = entityPrices.optJSONObject(i);
						String priceValueId = entityPrice == null ? null : entityPrice.optString("priceValueId");
						// Null entries and entries without a priceValueId are skipped, so only
						// existing price values are edited.
						if (StringUtils.isBlank(priceValueId)) {
							continue;
						}
						String entityTypeId = entityPrice.optString("entityTypeId");
						String entityId = entityPrice.optString("entityId");
					
						//市场价取零售价，销售价取含税销售价
						if("entity_marketPrice".equals(entityId))
						{
							entityPrice.put("unitPrice", PriceUtil.multiply100(jsonObject.optString("lshj")));
						}else
						{
							entityPrice.put("unitPrice", PriceUtil.multiply100(jsonObject.optString("hshjj")));
						}
						
						// Applies the edited entity to jPrice by its ids; jPrice is then passed to
						// updatePrice below.
						PriceUtil.updatePriceValue(jPrice, entityPrice, skuId, entityTypeId, entityId, priceValueId);
		
					}
					//处理用户安全库存
					String amount = "0";
					// A blank hwshl means a count of 0. BigDecimal accepts decimal text and
					// intValue drops the fraction, so "12.7" sets 12, while non-numeric text
					// throws and the method returns false.
					if(StringUtils.isNotBlank(jsonObject.optString("hwshl")))
					{
						amount = jsonObject.optString("hwshl");
					}
					BigDecimal bd = new BigDecimal(amount);
					IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, bd.intValue());					
					
					
					//是否开启价格权限，如果开启无法更新价格，价格只能在价格修改中更新
					if (!isPriceCertify) {						
						IsoneModulesEngine.priceService.updatePrice(priceId, jPrice, userId, merchantId, false);
						// The queue key is the current time in yyyyMMddHHmmss form, and the
						// product is also put on the product service's own indexing queue.
						String nowyyyyMMddHHmmss = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
						IsoneModulesEngine.dateQueueService.addQueue("specialUpdateProductIndex", nowyyyyMMddHHmmss, productId);
						IsoneModulesEngine.productService.addIndexingQue(productId);
					}					
				
					isUpdate =true;
				}
			}
		} catch (Exception e) {
			// The exception is printed but not sent to log, and any writes made before the failure
			// remain in place.
			isUpdate =false;
			e.printStackTrace();			
		}
		return isUpdate;

	}
		
	
}
