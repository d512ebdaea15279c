/*
 * Pulls product sales counts page by page from SendProductSales, four per page, and writes each
 * count into the matching product's stored content as salesCount. It works only when the IS_DSS
 * interaction system argument is true. It sits behind the same static running-flag guard, which is
 * released in finally. isCon is never changed, so the loop ends only on a null page, an empty page
 * or an exception.
 */
package net.taltevan.isone.statistics.process;

import net.taltevan.isone.functions.product.ProductFunction;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.statistics.SendProductSales;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductSalesProcess {
    public static boolean isRunning = false;

    public static final String LOCK_KEY = "ProductSalesProcess";

    private static Log log = LogFactory.getLog(ProductSalesProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning == true) {
                return;
            } else {
                isRunning = true;
            }
        }
    	JSONArray array = new JSONArray();
    	int num = 0;
    	boolean isCon = true;
    	try {
    		if(!InteractionUtils.getBoolSysArgument(
                    "head_merchant", "col_sysargument_interaction",
	            InteractionUtils.IS_DSS)){
    			// Returning inside try still passes through finally, so the running flag is
    			// cleared even when the DSS switch is off.
    			return;
    		}
        	do {
        		array = SendProductSales.getsales(num,4);
        		if(array == null) {
        			System.out.print("get salescount fail");
        			break;
        		}
        		if (array.length() == 0)
        			break;
        		for(int i = 0; i< array.length(); i++) {
        			JSONObject item = array.getJSONObject(i);
        			// The name field carries the product id used for lookup. optInt turns the
        			// string count into an int and gives 0 when it is missing. Items whose product
        			// is not found are skipped.
        			String productId = item.optString("name");
        			int salescount = item.optInt("salescount");	
        			JSONObject jProduct = ProductFunction.getProduct(productId);
        			if(jProduct != null) {
        				jProduct.put("salesCount", salescount);
        				String headId = jProduct.optString("id");
        				// Content is saved under the product's own id field, which may differ from
        				// the id used for the lookup.
        				StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(headId,jProduct.toString());
        			}
        		}
        		// Advances the page index; page n asks the service for offset 4n.
        		num ++;
        	}while(isCon);
    	}
    	catch (Exception ee) {
			ee.printStackTrace();
            log.error(ee);
    	} finally {
               synchronized (LOCK_KEY) {
                isRunning = false;
               }
    	}
    }
}
