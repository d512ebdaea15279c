/*
 * Pushes queued products from the "productLogList" list to an external endpoint as a JSON list of
 * SKU summaries. A running flag stops runs from overlapping. Each product id in the taken range is
 * loaded and turned into a record with its name, head SKU id, merchant id and combiType. The
 * records are posted as the form field jSkus together with acId. The queue entries are then
 * removed unless the reply status is 502, and errors from the reply or from exceptions are saved
 * through normalProductLogService.
 */
package net.taltevan.isone.modules.product.process;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class ProductAutoButtJointProcess {
	public static boolean isRunning = false;

	public static final String LOCK_KEY = "ProductAutoButtJointProcess";
	private static Log log = LogFactory.getLog(ProductAutoButtJointProcess.class);

	public static void run(String args[]) throws Exception {
		// The check and the set share one lock, so a concurrent call returns instead of sending
		// the same queue entries again.
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
		}
		UTF8PostMethod post = null;
		try {
			ISortList sortList = IsoneModulesEngine.productService.getList("productLogList");
			// Takes the range 0 to 50 from the queue; an empty range ends the run, and the finally
			// block still clears the flag.
			List<SortListObject> list = sortList.getRange(0, 50);
			if (list.size() == 0) {
				return;
			}
			List<String> ids = Util.getIds(list);
			
			List<JSONObject> jSkus = new ArrayList<JSONObject>();
			for(int i = 0; i < ids.size(); i++){
				String productId = ids.get(i);
				JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
				// Products that cannot be loaded are left out of the payload, but their queue
				// entries are still removed below.
				if(jProduct!=null){
					String combiType = jProduct.optString("combiType");
					List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
					String skuId = "";
					// When the SKU list is null, the sku field is sent as an empty string.
					if (skus != null) {
						JSONObject headSku = SkuUtil.getHeadSku(skus);
						skuId = headSku.optString("skuId");
					}
					// A missing combiType is sent as "0".
					if(StringUtils.isEmpty(combiType)){
						combiType = "0";
					}
					
					JSONObject jSku = new JSONObject();
					jSku.put("skuName", jProduct.optString("name"));
					jSku.put("sku", skuId);
					jSku.put("mid", jProduct.optString("merchantId"));
					jSku.put("combiType", combiType);
					jSkus.add(jSku);
				}
			}
			
			String url = "";
			HttpClient client = new HttpClient();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NameValuePair pair = new NameValuePair();
			pair.setName("jSkus");
			pair.setValue(jSkus.toString());
			params.add(pair);

			NameValuePair pair1 = new NameValuePair();
			pair1.setName("acId");
			pair1.setValue("ac_50000");
			params.add(pair1);

			post = new UTF8PostMethod(url);
			NameValuePair[] paramArray = new NameValuePair[0];
			// The form fields are sent URL-encoded as UTF-8 through UTF8PostMethod.
			post.setRequestHeader("CONTENT-TYPE", "application/x-www-form-urlencoded;character=utf-8");
			post.setRequestBody(params.toArray(paramArray));
			
			//设置连接超时时间
			client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);

			// 执行请求
			int code = client.executeMethod(post);
			// Every status except 502 removes all the taken entries, including those for products
			// that were skipped, while a 502 leaves them for the next run. Before this, the
			// client's connection timeout is set to 5000 ms.
			if(code != 502){
				for (int i = 0; i < list.size(); i++) {
					sortList.delete(list.get(i));
				}
			}
			
			String strResponse = post.getResponseBodyAsString();
			// A reply that is not JSON throws, and the exception text is saved as the error
			// instead.
			JSONObject jResponse = new JSONObject(strResponse);
			if(jResponse.optString("success").equals("false")){
				String strError = jResponse.get("error").toString();
				IsoneModulesEngine.normalProductLogService.saveProductButtJointErrorLog(strError);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			// Exceptions are saved as text, so failures show up in the product error log as well
			// as the application log.
			IsoneModulesEngine.normalProductLogService.saveProductButtJointErrorLog(e.toString());
		} finally {
			// The nested finally clears the running flag even if releasing the connection throws.
			try {
				if (post != null) {
					post.releaseConnection();
				}
			} finally {
				synchronized (LOCK_KEY) {
					isRunning = false;
				}
			}
		}
	}
}
