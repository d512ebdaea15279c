/*
 * Unpublishes products whose publish window has ended, working from today's date-keyed queue
 * ProductPublishEndQue. For each queued product id it loads the product and drops the entry if the
 * product is gone. Otherwise it switches the publish state to "0" as user u_0 when validPublishDay
 * is not "-1" and publishEndTime lies in the past. Only one run proceeds at a time, through the
 * isRunning flag guarded by LOCK_KEY.
 */
package net.taltevan.isone.modules.product.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class ProductPublishQueueProcess {
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "ProductPublishQueueProcess";

	private static Log log = LogFactory.getLog(ProductPublishQueueProcess.class);

	@SuppressWarnings({ "unchecked" })
	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			} else {
				isRunning = true;
			}
		}
		try {
			// The queue is looked up by the current day as an eight-digit year-month-day string,
			// so only entries filed under today are examined.
			String yyyymmdd = DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()),"yyyyMMdd");
			ISortList sList = IsoneModulesEngine.dateQueueService.getList("ProductPublishEndQue",yyyymmdd);
			
			if (null == sList) return;
			
			List lst = sList.getRange(0,-1);
			
			for (int i = 0; i < lst.size();i++){
				SortListObject queObj = (SortListObject) lst.get(i);
				
				String id = queObj.getObjid();
				
				JSONObject headProduct = IsoneModulesEngine.productService.getProduct(id);
				if(headProduct == null){
					sList.delete(queObj);
					continue;
					}
				String userId = "u_0";
				String merchantId = headProduct.optString("merchantId");
				String columnId = headProduct.optString("columnId");
				JSONObject jNoversion = ProductUtil.getNoversion(headProduct);
				String validPublishDay = jNoversion.optString("validPublishDay");
				long publishEndTime = jNoversion.optLong("publishEndTime");
				// A validPublishDay of "-1" exempts the product. Entries for products that are
				// unpublished here are not deleted from the queue.
				if(!validPublishDay.equals("-1") && publishEndTime < System.currentTimeMillis()){
					System.out.println("productId="+id+"..........validPublishDay="+validPublishDay+"........publishEndTime="+publishEndTime);
					IsoneModulesEngine.productService.noversionUpdatePublishState(id, "0", userId);
				}
			}
			System.out.println("net.taltevan.isone.modules.product.process.ProductPublishQueueProcess is ok!");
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
