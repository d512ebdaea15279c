/*
 * Queries a tracking URL over HTTP GET, passing the waybill as the billcode parameter. It parses
 * the XML reply into a map, then into JSON, and renders the track/detail entries as an HTML table.
 * Blank input gives a one-element array carrying a message in bill, and a blank reply gives an
 * empty array. The HTTP client is created for each call and shut down in the finally block.
 */
package net.taltevan.isone.modules.delivery.impl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.commons.XMLUtil;
import net.taltevan.isone.modules.delivery.DeliveryDetail;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoService implements DeliveryDetail {
	@Override
	public JSONArray getDeliveryDetail(JSONObject jDeliveryInfo)
			throws Exception {
		JSONArray jsonArray = new JSONArray();
		JSONObject jObj = new JSONObject();
		//接口地址
		String url = jDeliveryInfo.optString("url");
		//运单号
		String waybillId = jDeliveryInfo.optString("bill");
		// Validation errors are returned as data rather than thrown: the message goes in bill, and
		// process is the literal NULL.
		if (StringUtils.isBlank(url)) {
			jObj.put("bill", "查询地址为空！");
			jObj.put("process", "NULL");
			jsonArray.put(jObj);
			return jsonArray;
		}
		if (StringUtils.isBlank(waybillId)) {
			jObj.put("bill", "运单号为空！");
			jObj.put("process", "NULL");
			jsonArray.put(jObj);
			return jsonArray;
		}

		url = url.trim();
		waybillId = waybillId.trim();
		if(!url.startsWith("http")){
			url = "http://"+url;
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = null;
		String httpUrl = "";
		// The waybill is URL-encoded, e.g. "host/path?billcode=123456".
		httpUrl = url + "?billcode="+URLEncoder.encode(waybillId, "UTF-8");
		httpget = new HttpGet(httpUrl);
	    

		try {
		HttpResponse res = httpclient.execute(httpget);
		HttpEntity entity = res.getEntity();
	    String encode = "UTF-8";
	    BufferedReader bis = new BufferedReader(new InputStreamReader(entity.getContent(), encode));
	    StringBuffer sb = new StringBuffer();
	    String line = null;
	    // Lines are joined without separators, so newlines in the reply are dropped before XML
	    // parsing.
	    while ((line = bis.readLine()) != null)
	    {
	      sb.append(line);
	    }
	    bis.close();
	    
	    String responseStr = new String(sb.toString().getBytes(encode), "UTF-8");

	    JSONArray jResult = new JSONArray();
		if (StringUtils.isNotBlank(responseStr)) {
			Map resultMap = XMLUtil.Dom2Map(responseStr);
			// The map is serialized through Util.bean2String and read back as a JSONObject, so
			// nested nodes can be reached with optJSONObject and optJSONArray.
			JSONObject responseJSON = new JSONObject(Util.bean2String(resultMap));
			JSONObject track = responseJSON.optJSONObject("track");
			JSONObject jsonObj =  new JSONObject();
			StringBuilder builder = new StringBuilder();
			builder.append("<table width=\"514\" cellspacing=\"0\" cellpadding=\"0\" style=\"background:white;border: #E5E5E5 solid 1px;line-height: 24px;border-collapse:collapse;margin:0 10px 10px;\" >");
			if(track != null && track.optJSONArray("detail") != null){
				for(int i = 0 ; i< track.optJSONArray("detail").length() ; i++){
					JSONObject detail = track.optJSONArray("detail").optJSONObject(i);
					builder.append("<tr>");
					// Each cell is HTML-escaped because the time, memo and scantype values come
					// from the remote reply and end up inside markup.
					builder.append("<td width=\"27%\" style=\"border:1px solid #ddd;padding-left:6px;\">"+StringEscapeUtils.escapeHtml(detail.optString("time"))+"</td>");
					builder.append("<td width=\"53%\" style=\"border:1px solid #ddd;padding-left:6px;\">"+StringEscapeUtils.escapeHtml(detail.optString("memo"))+"</td>");
					builder.append("<td  style=\"border:1px solid #ddd;padding-left:6px;\">"+StringEscapeUtils.escapeHtml(detail.optString("scantype"))+"</td>");
					builder.append("</tr>");
				}
			}
			builder.append("</table>");
			// The whole table travels in data as one string; process and time are left empty, and
			// bill holds the trimmed waybill.
			jsonObj.put("process","");
			jsonObj.put("data",builder.toString());
			jsonObj.put("time","");
			jsonObj.put("bill", waybillId);
			jResult.put(jsonObj);
		}
		
		return jResult;
		} finally {
			// Runs after a normal return and after any exception, releasing the connections of
			// this per-call client.
			httpclient.getConnectionManager().shutdown();
		}
	}

}
