/*
 * Drains the sellable-count exchange queue, 100 entries per peek, and for each product id
 * refreshes every SKU's sellable count from the ERP figures. It then sets the SKU's real amount to
 * that count plus its frozen amount. A static flag guarded by LOCK_KEY lets only one run work at a
 * time, and an overlapping call returns at once. Any exception ends the whole drain and leaves the
 * rest of the queue for a later run.
 */
package net.taltevan.isone.modules.interaction.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 同步ERP中的商品可售库存
 */
public class ExchangeProductSellableCountProcess {

	/**
	 * Read and written only inside synchronized (LOCK_KEY), and cleared in the finally block so
	 * that a run which throws does not block later ones.
	 */
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "ExchangeProductSellableCountProcess";
	private static Log log = LogFactory.getLog(ExchangeProductSellableCountProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			} else {
				isRunning = true;
			}
		}
		String productId = null;
		JSONObject jProduct = null;
		List<JSONObject> skus = null;
		List<SortListObject> ques = null;
		JSONObject jSellableCountsFromERP = null;
		IQueueService queueService = IsoneModulesEngine.pskuService.getExchangeProductSellableCountQueueService();
		try {
			String erpKey = null;
			int erpSellableCount = 0;
			if (!queueService.isQueEmpty()) {
				while (!queueService.isQueEmpty()) {
					ques = queueService.peek(100);
					for (SortListObject que : ques) {
						productId = que.getObjid();
						// The entry is deleted before any check, so entries that are skipped below
						// or whose processing throws are not queued again.
						queueService.deleteQueue(que);

						if (!productId.startsWith("p_")) { //若它不是商品id
							continue;
						}

						jProduct = IsoneModulesEngine.productService.getProduct(productId);
						if (jProduct == null) {
							continue;
						}
						String merchantId = jProduct.optString("merchantId");
						skus = IsoneModulesEngine.pskuService.getAllList(productId);

						if (skus == null) {
							continue;
						}
						jSellableCountsFromERP = SkuUtil.getSellableCountsFromERP(merchantId, skus);

						String realSkuId = null;
						long freezeAmount = 0;
						for (JSONObject jSku : skus) {
							realSkuId = jSku.optString("skuId");
							erpKey = merchantId + "_" + realSkuId;
							// optInt yields 0 when the ERP answer has no key merchantId_skuId, and
							// only a positive count is written, so a missing or zero ERP figure
							// leaves the SKU's stored values as they are.
							erpSellableCount = jSellableCountsFromERP.optInt(erpKey);
							if (erpSellableCount > 0) {
								IsoneModulesEngine.pskuService.updateSellableCount(productId, realSkuId, erpSellableCount);

								freezeAmount = IsoneModulesEngine.pskuService.getFreezeAmount(productId, jSku);
								// For example, an ERP count of 7 with 3 units frozen gives a real
								// amount of 10.
								IsoneModulesEngine.pskuService.updateRealAmount(productId, realSkuId, erpSellableCount + (int)freezeAmount);
							}
						}// for (JSONObject jSku : skus) {

					}//for (SortListObject que : ques) {
				}//while (!queueService.isQueEmpty()) {
			}//if (!queueService.isQueEmpty()) {
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}
}
