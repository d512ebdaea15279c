/*
 * Converts prices held as whole hundredths or ten-thousandths to decimal strings and back, using
 * BigDecimal with half-even rounding. It also reads auction JSON: title1 into a plain title and a
 * styled HTML title, and buyTime, a "start-end" pair of epoch milliseconds, into state codes "1",
 * "0" and "-1", remaining seconds, and start and end times. The state codes match the
 * AUCTION_STATE constants in IAuctionService. Each time-based method reads
 * System.currentTimeMillis separately, so two calls near a boundary may disagree.
 */
package net.taltevan.isone.modules.auction;

import java.math.BigDecimal;
import java.util.Date;

import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AuctionUtil {
	/**
	 * Shared factors for the price conversions; their own scale does not affect results, because
	 * each method sets the scale it returns.
	 */
	private static BigDecimal base100 = new BigDecimal("100.00");
	private static BigDecimal base10000 = new BigDecimal("10000.00");
	private static BigDecimal base10 = new BigDecimal("10");
	public static String divide100(long price) throws Exception
	{
		BigDecimal bd = new BigDecimal(price);
		// Dividing by 100 always terminates, so the exact divide cannot throw; e.g. 12345 becomes
		// "123.45" and -5 becomes "-0.05".
		BigDecimal result = bd.divide(base100);
		return result.setScale(2,BigDecimal.ROUND_HALF_EVEN).toString();
	}
	
	public static String divide100(long price,int scale) throws Exception
	{
		BigDecimal bd = new BigDecimal(price);
		// Rounds half-even to the requested scale: 12345 with scale 1 gives "123.4", while 12355
		// gives "123.6".
		return bd.divide(base100,scale,BigDecimal.ROUND_HALF_EVEN).toString();
	}
	
	public static String divide10000(long price,int scale) throws Exception
	{
		BigDecimal bd = new BigDecimal(price);
		// Same conversion for ten-thousandths: 1234567 with scale 2 gives "123.46".
		return bd.divide(base10000,scale,BigDecimal.ROUND_HALF_EVEN).toString();
	}
	


	
	public static long multiply100(double price) throws Exception
	{
		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
		// 0.1000000000000000055…, yet after multiplying and rounding to whole units it still
		// yields 10.
		BigDecimal bd = new BigDecimal(price);
		BigDecimal result = bd.multiply(base100);
		return result.setScale(0,BigDecimal.ROUND_HALF_EVEN).longValue();
	}
	
	public static long multiply10000(double price) throws Exception
	{
		BigDecimal bd = new BigDecimal(price);
		// Same as multiply100 with factor 10000, e.g. 1.23456 gives 12346.
		BigDecimal result = bd.multiply(base10000);
		return result.setScale(0,BigDecimal.ROUND_HALF_EVEN).longValue();
	}
	
	/**
	 * 对title进行格式化
	 * @param jProduct
	 * @return
	 * @throws Exception
	 */
	public static JSONObject setAuctionTitle(JSONObject jProduct) throws Exception {
		// A null input returns null; keys are written only when non-blank, so existing title and
		// htmlTitle values survive an empty title1.
		if (jProduct != null) {
			String title = getTitle(jProduct);
			String htmlTitle = getHtmlTitle(jProduct);
			
			if (StringUtils.isNotBlank(title)) {
				jProduct.put("title", title);
			}
			
			if (StringUtils.isNotBlank(htmlTitle)) {
				jProduct.put("htmlTitle", htmlTitle);
			}
		
		}
		return jProduct;
	}
	
	/**
	 * title1 may be a nested object or a JSON string; e.g. the string {"value":"Lot 1"} gives "Lot
	 * 1", and a parse failure gives "".
	 */
	public static String getTitle(JSONObject jAuction) throws Exception {
		String result = "";
		try {
			if (jAuction != null) {
				JSONObject jTitle = jAuction.optJSONObject("title1");
				if (jTitle == null) {
					jTitle = new JSONObject(jAuction.optString("title1"));
				}
				result = jTitle.optString("value");
			}
		} catch(Exception e) {
			return "";
		}
		return result;
	}
	
	public static String getHtmlTitle(JSONObject jProduct) throws Exception {
		String result = "";
		String color = "";
		if (jProduct != null) {
			// Unlike getTitle, this reads only the object form of title1, so a string title1
			// yields "".
			JSONObject jTitle = jProduct.optJSONObject("title1");
			
			if (jTitle != null) {
				result = jTitle.optString("value");
				
				JSONObject jStyle = jTitle.optJSONObject("style");
				
				if (jStyle != null) {
					color = jStyle.optString("color");
				}
			}
		}
		
		// Without a colour, the plain value is returned unescaped; with one, e.g. value "A&B" and
		// color "red", the result is <span style='color:red;'>A&amp;B</span>.
		if (StringUtils.isNotBlank(result) && StringUtils.isNotBlank(color)) {
			StringBuffer htmlTitle = new StringBuffer();
			htmlTitle.append("<span style='color:");
			htmlTitle.append(escapeHtmlText(color));
			htmlTitle.append(";'>");
			htmlTitle.append(escapeHtmlText(result));
			htmlTitle.append("</span>");
			result = htmlTitle.toString();
		}
		return result;
	}
	
	private static String escapeHtmlText(String s) {
		// "&" is replaced first, so the entities added by the later replacements are not escaped a
		// second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	public static String getAuctionState(JSONObject jAuction) throws Exception{
		// For buyTime "1000-5000": the state is "1" strictly between the two times, "-1" after
		// 5000, and "0" before 1000 or exactly at 1000 or 5000.
		String buyTime = jAuction.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long last = Long.parseLong(btData[1]);
		long time = System.currentTimeMillis();
		if (time > start && time < last) {
			return "1";
		} else if (time > last) {
			return "-1";
		} else {
			return "0";
		}
		
	}
	
	/**
	 * 得到拍卖状态名
	 * @param auctionState
	 * @return
	 * @throws Exception
	 */
	public static String getAuctionStateName(String auctionState) throws Exception
	{
		if ("1".equals(auctionState)) {
			return "进行中";
		} else if ("0".equals(auctionState)) {
			return "未开始";
		} else if ("-1".equals(auctionState)) {
			return "已结束";
		} else {
			return "";
		}
	}
	
	/**
	 * 得到拍卖的结束时间（last）
	 * @param jAuction
	 * @return
	 * @throws Exception
	 */
	public static long getAuctionLastTime(JSONObject jAuction) throws Exception{
		String buyTime = jAuction.optString("buyTime");
		String[] btData = buyTime.split("-");
		long last = 0;
		// split never returns null; a buyTime without "-" throws when index 1 is read.
		if (btData != null) {
			last = Long.parseLong(btData[1]);
		}
		return last;
		
	}
	
	/**
	 * 得到拍卖剩余秒数（未开始返回-1，已结束返回0）
	 * @param jAuction
	 * @return
	 * @throws Exception
	 */
	public static long getAuctionEndTime(JSONObject jAuction) throws Exception{
		String buyTime = jAuction.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long last = Long.parseLong(btData[1]);
		long time = System.currentTimeMillis();
		if (time > start && time < last) {
			// Returns whole seconds left, truncated: 90500 ms remaining gives 90; exactly at start
			// or at end it returns 0.
			return (last - time) / 1000;
		} else if(time < start) {
			return -1;
		} else {
			return 0;
		}
	}
	
	/**
	 * 得到拍卖的开始时间（start）
	 * @param jAuction
	 * @return
	 * @throws Exception
	 */
	public static long getAuctionStartTime(JSONObject jAuction) throws Exception {
		String buyTime = jAuction.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = 0;
		if (btData != null) {
			start = Long.parseLong(btData[0]);
		}
		return start;
	}
	
	/**
	 * 得到创建时间
	 * @param jAuction
	 * @return
	 * @throws Exception
	 */
	public static long getAuctionCreateTime(JSONObject jAuction) throws Exception{
		String createTime = jAuction.optString("createTime");
		// A missing createTime reads as 0; a non-numeric one throws.
		if (StringUtils.isBlank(createTime)) {
			createTime = "0";
		}
		long start = 0;
		start = Long.parseLong(createTime);
		return start;
	}
	
	/**
	 * 按天得到拍卖状态
	 * @param jAuction
	 * @return
	 * @throws Exception
	 */
	public static String getAuctionStateByDay(JSONObject jAuction) throws Exception{
		String buyTime = jAuction.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		// The end is extended by one day minus 1 ms before both times are reduced to dates.
		long last = Long.parseLong(btData[1]) + (1000 * 60 * 60 * 24) - 1;
		long time = System.currentTimeMillis();
		
		//将开始、结束时间截取到日期
		String startTime = DateUtil.getShortDate(new Date(start));
		String lastTime = DateUtil.getShortDate(new Date(last));
		// Parsing with "yyyy-MM-dd" yields the start of each day, so the comparison uses day
		// boundaries rather than exact times.
		Date startDate = DateUtil.getDateFormatByString(startTime, "yyyy-MM-dd");
		Date lastDate = DateUtil.getDateFormatByString(lastTime, "yyyy-MM-dd");
		long eStart = startDate.getTime();
		long sLast = lastDate.getTime();
		// Uses the same code mapping as getAuctionState, applied to those day boundaries.
		if (time > eStart && time < sLast) {
			return "1";
		} else if (time > sLast) {
			return "-1";
		} else {
			return "0";
		}
	}
	
}
