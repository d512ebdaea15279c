/*
 * Fetches one page of per-product sales figures from a remote service by HTTP POST and returns
 * them as a JSON array of objects with name and salescount. A merchant system argument picks the
 * endpoint path. The new system uses a collector path built from the thread-local mid, and the old
 * one uses a fixed path. Either path is appended to the base URL read from a system argument.
 * Paging uses offset = num * limit. An empty body or an HTTP or IO failure returns null, which
 * callers treat as a stop signal.
 */
package net.taltevan.isone.statistics;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taltevan.discovery.search.client.util.MidThreadLocal;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendProductSales {
	public static JSONArray getsales(int num,int limit) throws Exception{
		 boolean isNewDssSys = false;
		 isNewDssSys = MerchantSysArgumentUtil.isEnableNewDssSystem();
		 String path = "";
	      if (isNewDssSys){
	    	  String saasMid = MidThreadLocal.get();
	    	  // A blank mid falls back to "nobody", so the collector path always has a non-empty
	    	  // merchant segment.
	    	  if (StringUtils.isBlank(saasMid)){
	    	      saasMid = "nobody";
	    	  }
               path = "/collector/import/" + saasMid + "/order/sales"; 
	      } else {
	            path = "/dss/order/sales";
	      }      
		String url = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "Dss_Url");
		url += path;
		final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date endDate = new Date();
		Date beginDate = DateUtils.addDays(endDate, -1);
		String beginDateStr = DAY_FORMAT.format(beginDate);
		String endDateStr = DAY_FORMAT.format(endDate);
		// num arrives as a page index and leaves as an offset: page 2 with limit 4 sends offset 8,
		// while page 0 stays 0.
		if(num > 0){
			num = num * limit;
		}
		
		JSONArray array = new JSONArray();
		HttpClient httpClient = new HttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject jparams = new JSONObject();
		// The filter is serialized into the single params form field as a JSON string.
		jparams.put("package-states", "已确认");
		jparams.put("category", "商品主分类/");
	
			NameValuePair pair = new NameValuePair();
			pair.setName("params");
			pair.setValue(jparams.toString());
			params.add(pair);
			
			 pair = new NameValuePair();
			pair.setName("field");
			pair.setValue("product-id");
			params.add(pair);
			
			 pair = new NameValuePair();
			pair.setName("sort");
			pair.setValue("metric_purchase-amount");
			params.add(pair);
			
			 pair = new NameValuePair();
			pair.setName("beginDate");
			pair.setValue("");
			params.add(pair);
			
			 pair = new NameValuePair();
			pair.setName("endDate");
			pair.setValue("");
			params.add(pair);
			
			 pair = new NameValuePair();
			pair.setName("offset");
			pair.setValue(String.valueOf(num));
			params.add(pair);
			
			 pair = new NameValuePair();
			pair.setName("limit");
			pair.setValue(String.valueOf(limit));
			params.add(pair);
			
		UTF8PostMethod post = new UTF8PostMethod(url);
		String res = "";
		JSONArray jres;
		try {
			post.setRequestBody(params.toArray(new NameValuePair[0]));
			httpClient.executeMethod(post);
			res = post.getResponseBodyAsString();
			// An empty or null body yields null rather than an empty array, so callers cannot tell
			// it apart from a transport failure.
			if(res == null || res.equals(""))
				return null;
			// A body that is not a JSON array makes this constructor throw an exception that is
			// not caught here and reaches the caller.
			jres = new JSONArray(res);
			
			// Each result is reduced to its name and its metric_purchase-amount, renamed
			// salescount; optString gives "" when a key is missing.
			for(int j = 0; j < jres.length(); j ++){
				JSONObject jsalesCount = jres.optJSONObject(j);
				JSONObject jsales = new JSONObject();
				jsales.put("name", jsalesCount.optString("name"));
				jsales.put("salescount", jsalesCount.optString("metric_purchase-amount"));
				array.put(jsales);
				
			}

		} catch (HttpException httpe) {
			httpe.printStackTrace();
			return null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		} finally {
			// Runs on the success path and on both null returns, so the connection is released
			// however the method exits.
			post.releaseConnection();
		}
		return array;
	}
	
}
