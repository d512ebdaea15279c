/*
 * Builds ticket price tables for one showing, as a JSONObject mapping each seat type id to a map
 * of ticket type id to price string. getPricesByTime and getPricesByTimeMul100 scan the schedule
 * entries that match the showing's weekday (or holiday) and time of day. They take the entry's
 * per-cinema seat prices, apply an optional discount, then fill the remaining blanks from the
 * merchant default with setDefaultPrice, or use getDefaultPrice when nothing matched. The first
 * method returns schedule prices as stored and divides the default by 100, while the second
 * multiplies schedule prices by 100 and leaves the default as stored. getPriceByMember and
 * getPriceByGrade then scale a finished table by the member grade's stored ratio.
 */
package net.taltevan.isone.modules.movie;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PriceScheduleUtil {

    /**
     * 根据具体 date,time,priceType  获取详细的电影票价
     * @param date
     * @param time
     * @param priceType  普通/贵宾
     * @param cinemaId
     * @param seatTypes
     * @param list  排期中的所有价格类型
     * @param merchantId
     * @param discountValue
     * @return
     * @throws Exception
     */
	public static JSONObject getPricesByTime(String date,String time,String priceType,String cinemaId,List<JSONObject> seatTypes, List<JSONObject> list,String merchantId,String discountValue) throws Exception{
		JSONObject jResultPrices = new JSONObject();//{標識id:[時間段id:价格]}
		List<String> allTickets = getTicketTypes();
		Date newDate = DateUtil.getDateFormatByString(date, "yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(newDate);
		// DAY_OF_WEEK is 1 for Sunday, so a Sunday gives 1-1=0, remapped to 7, and yields "week7";
		// Monday yields "week1".
		int week = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if(week == 0) week = 7;
		String curWeekDay = "week" + week;
		//获取时间 MMdd  0504
		String mmdd = DateUtil.getStringDate(newDate, "MMdd");
		String bMm = DateUtil.getStringDate(newDate, "MM");
		// The holiday table is keyed by two-digit month; each month object holds date ranges that
		// isHoliday checks.
		JSONObject jHoliday = IsoneModulesEngine.moviePriceScheduleService.getHoliday(merchantId);
		JSONObject jm = jHoliday.optJSONObject(bMm);
        if(jm != null && isHoliday(jm, mmdd)){
            // On a holiday the weekday key is replaced, so only entries whose weekDay contains
            // week8, or that are dayAll, match.
            curWeekDay = "week8";   //节假日
        }
		
		String[] timeData = time.split(":");		
		// Converts "HH:mm" into milliseconds since midnight, e.g. "19:30" gives
		// 19*3600000+30*60000=70200000. Seconds are ignored, and a time without a colon throws.
		long curTime = Integer.parseInt(timeData[0])*3600*1000 + Integer.parseInt(timeData[1])*60*1000;
		for(JSONObject jObj : list){	//时间组
			if ( null == jObj ){
				continue;
			}
			String objWeekDay = jObj.optString("weekDay");
			// weekDay is tested by substring, so one entry can name several days in its weekDay
			// string.
			if(!objWeekDay.equals("dayAll") && objWeekDay.indexOf(curWeekDay)==-1) continue; //判断是否为当时星期	
			
			String beginText = jObj.optString("beginTime");
			String endText = jObj.optString("endTime");				
			// Skips only when both bounds are blank; if just one is blank, Long.parseLong throws
			// and aborts the whole call.
			if(StringUtils.isBlank(beginText) && StringUtils.isBlank(endText)) continue; //时间起始段无价格
			
			long beginTime = Long.parseLong(beginText);
			long endTime = Long.parseLong(endText);
			// Both bounds are inclusive and are compared in the same millisecond unit as curTime.
			if(beginTime <= curTime && endTime >= curTime){ //是当时时间段				
				//检查价格分类	booking/online/pickup
				JSONObject jPrices = jObj.optJSONObject("prices");
				if (null == jPrices){
					continue;
				}
				JSONObject jTypePrices = jPrices.optJSONObject(priceType);  // booking/online/pickup 的一个
				if (null == jTypePrices){					
					continue;
				}
				JSONObject jCinemaPrice = jTypePrices.optJSONObject(cinemaId); //取影院
				if (null == jCinemaPrice){
					// A missing cinema still gives each seat its ticket keys with empty prices,
					// which the default fill later covers.
					jCinemaPrice = new JSONObject();
				}
				// 取得排期内可以设置价格的票型
				String ticketTypes = jObj.optString("ticketTypes");
				//获取座位类型价格:目前有平台和影院业务中台的座位类型（如普1、普2...数量不一定）				
				for(JSONObject seatType : seatTypes){
					String seatId = seatType.optString("id");
					String priceValueStr = jCinemaPrice.optString(seatId);
					
					JSONObject jPrice = jResultPrices.optJSONObject(seatId);
					// Earlier entries win: once a seat has a map, a dayAll entry skips that seat
					// entirely, and any other entry only fills tickets that are still blank.
					if(jPrice == null) jPrice = new JSONObject();						
					else if(objWeekDay.equals("dayAll")) continue;  //无排期的日期
					
					for(String ticket : allTickets){
						String curPriceValue = jPrice.optString(ticket);
						if(StringUtils.isNotBlank(curPriceValue)) continue; //己设置值不处理
						
						String putPriceValue = "";			
						// A ticket gets a price only if its id occurs as a substring of the
						// entry's ticketTypes and the seat has a price for this cinema.
						if(ticketTypes.contains(ticket) && StringUtils.isNotBlank(priceValueStr)){
							// A blank discount or "1" means the price is used unchanged; otherwise
							// mulString multiplies it by the discount.
							if (!StringUtils.isBlank(discountValue)&&!discountValue.equals("1")){
                                putPriceValue = String.valueOf(PriceUtil.mulString(priceValueStr, discountValue));  //价格乘以折扣
							}else{
                                putPriceValue = priceValueStr;
							}
						}
						// A ticket not priced here is stored as "", so a later entry or the
						// default can fill it.
						jPrice.put(ticket,putPriceValue);
					}
					jResultPrices.put(seatId, jPrice);
				}
				
			}
		}
		// An empty result means no entry matched, or seatTypes was empty.
		if(jResultPrices.length() == 0){ //该影院无排期		
			jResultPrices = getDefaultPrice(seatTypes, allTickets,merchantId,discountValue,true); 
		}else{	
			// true: the stored default is an integer 100 times the price, so it is divided by 100
			// to match the schedule prices returned here.
			setDefaultPrice(jResultPrices,merchantId,discountValue,true); //设置默认值
		}
		
		return jResultPrices;
	}

	/**
	 * 这个是百倍的,带字符串返回
	 * @param date
	 * @param time
	 * @param priceType
	 * @param cinemaId
	 * @param seatTypes
	 * @param list
	 * @param merchantId
	 * @param discountValue
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getPricesByTimeMul100(String date,String time,String priceType,String cinemaId,List<JSONObject> seatTypes, List<JSONObject> list,String merchantId,String discountValue) throws Exception{
		// Matching and ordering are the same as in getPricesByTime; only the unit of the prices
		// written differs.
		JSONObject jResultPrices = new JSONObject();//{標識id:[時間段id:价格]}
		List<String> allTickets = getTicketTypes();
		Date newDate = DateUtil.getDateFormatByString(date, "yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(newDate);
		int week = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if(week == 0) week = 7;
		String curWeekDay = "week" + week;
		//获取时间 MMdd  0504
		String mmdd = DateUtil.getStringDate(newDate, "MMdd");
		String bMm = DateUtil.getStringDate(newDate, "MM");
		JSONObject jHoliday = IsoneModulesEngine.moviePriceScheduleService.getHoliday(merchantId);
		JSONObject jm = jHoliday.optJSONObject(bMm);
        if(jm != null && isHoliday(jm, mmdd)){
            curWeekDay = "week8";  //节假日
        }
		
		String[] timeData = time.split(":");		
		long curTime = Integer.parseInt(timeData[0])*3600*1000 + Integer.parseInt(timeData[1])*60*1000;
		for(JSONObject jObj : list){	//时间组
			if ( null == jObj ){
				continue;
			}
			String objWeekDay = jObj.optString("weekDay");
			if(!objWeekDay.equals("dayAll") && objWeekDay.indexOf(curWeekDay)==-1) continue; //判断是否为当时星期	
			
			String beginText = jObj.optString("beginTime");
			String endText = jObj.optString("endTime");				
			if(StringUtils.isBlank(beginText) && StringUtils.isBlank(endText)) continue; //时间起始段无价格
			
			long beginTime = Long.parseLong(beginText);
			long endTime = Long.parseLong(endText);
			if(beginTime <= curTime && endTime >= curTime){ //是当时时间段				
				//检查价格分类	booking/online/pickup
				JSONObject jPrices = jObj.optJSONObject("prices");
				if (null == jPrices){
					continue;
				}
				JSONObject jTypePrices = jPrices.optJSONObject(priceType); //booking/online/pickup
				if (null == jTypePrices){					
					continue;
				}
				JSONObject jCinemaPrice = jTypePrices.optJSONObject(cinemaId); //取影院
				if (null == jCinemaPrice){
					jCinemaPrice = new JSONObject();
				}
				// 取得排期内可以设置价格的票型
				String ticketTypes = jObj.optString("ticketTypes");
				//获取座位类型价格:目前有平台和影院业务中台的座位类型（如普1、普2...数量不一定）				
				for(JSONObject seatType : seatTypes){
					String seatId = seatType.optString("id");
					
					String priceValueStr = jCinemaPrice.optString(seatId);
					JSONObject jPrice = jResultPrices.optJSONObject(seatId);
					if(jPrice == null) jPrice = new JSONObject();
					else if(objWeekDay.equals("dayAll")) continue;  //无排期的日期
					
					for(String ticket : allTickets){
						String curPriceValue = jPrice.optString(ticket);
						if(StringUtils.isNotBlank(curPriceValue)) continue; //己设置值不处理
						
						String putPriceValue = "";			
						if(ticketTypes.contains(ticket) && StringUtils.isNotBlank(priceValueStr)){
                            // With a discount, the discounted long from mulString is passed
                            // through multiply100; without one, the parsed double is, so "35.5"
                            // becomes 35.5 put through multiply100.
                            long priceValue =0; //100倍的
                            if (!StringUtils.isBlank(discountValue)&&!discountValue.equals("1")){
                                long value = PriceUtil.mulString(priceValueStr, discountValue);
                                priceValue = PriceUtil.multiply100(value);
                            }else{
                                priceValue = PriceUtil.multiply100(Double.parseDouble(priceValueStr));
                            }

                            putPriceValue = String.valueOf(priceValue);
						}
						jPrice.put(ticket,putPriceValue);
					} 
					jResultPrices.put(seatId, jPrice);
				}
				
			}
		}
		if(jResultPrices.length() == 0){ //该影院无排期

			// false: the default stays in its stored 100-times unit, matching the multiplied
			// schedule prices.
			jResultPrices = getDefaultPrice(seatTypes, allTickets,merchantId,discountValue,false);
		}else{	
			setDefaultPrice(jResultPrices,merchantId,discountValue,false); //设置默认值
		}
		
		return jResultPrices;
	}
	
	//设置默认值
	public static void setDefaultPrice(JSONObject jResultPrices,String merchantId,String discountValue,boolean isDiv100) throws Exception{
		// Does nothing for a null table or a blank merchant default, leaving blank tickets blank.
		if(jResultPrices == null){
			return;
		}
		String defaultValue = IsoneModulesEngine.moviePriceScheduleService.getDefaultValue(merchantId);
		
		if(StringUtils.isBlank(defaultValue)){
			return;
		}
		if (isDiv100){
			// Throws NumberFormatException if the stored default is not an integer string.
			long value = Long.parseLong(defaultValue);			
			defaultValue = PriceUtil.divide100(value);
		}
		// Without isDiv100 the discount branch divides the default by 100, multiplies it by the
		// discount, then multiplies by 100 again; with isDiv100 it only multiplies by the discount.
		if(StringUtils.isNotBlank(discountValue)&&!discountValue.equals("1")){
			if (isDiv100){
				defaultValue = String.valueOf(PriceUtil.mulString(defaultValue, discountValue));
			}else{
				String value = PriceUtil.divide100(Long.parseLong(defaultValue));
	            defaultValue = String.valueOf(PriceUtil.multiply100(PriceUtil.mulString(value, discountValue)));
			}
		}
		// Walks every seat map and replaces only the blank ticket prices; prices already set are
		// kept. Every value must be a JSONObject holding String values, or the casts throw
		// ClassCastException.
		Map map = jResultPrices.getObjectMap();		
		Iterator mtIt = map.entrySet().iterator();
		while (mtIt.hasNext()) {
			Map.Entry entry = (Map.Entry) mtIt.next();
			String key = (String) entry.getKey();
			JSONObject value = (JSONObject) entry.getValue();
			
			Map cMap = value.getObjectMap();		
			Iterator cIt = cMap.entrySet().iterator();
			while (cIt.hasNext()) {
				Map.Entry cEntry = (Map.Entry) cIt.next();
				String cKey = (String) cEntry.getKey();
				String cValue = (String) cEntry.getValue();
				
				if(StringUtils.isNotBlank(cValue)){
					continue;
				}
				value.put(cKey, defaultValue);
			}
			
		}		
		
	}
	
	//获取默认值
	public static JSONObject getDefaultPrice(List<JSONObject> seatTypes,List<String> allTickets,String merchantId,String discountValue,boolean isDiv100) throws Exception{  //价格只在百位 没有小数点的
		// A blank default gives every ticket of every seat an empty price.
		String defaultValue = IsoneModulesEngine.moviePriceScheduleService.getDefaultValue(merchantId);
		return getInitDefaultPrice(seatTypes,allTickets,discountValue,defaultValue,isDiv100);
		
	}
	
	//初始化时的默认值
	public static JSONObject getInitDefaultPrice(List<JSONObject> seatTypes,List<String> allTickets,String discountValue,String defaultValue,boolean isDiv100) throws Exception{	
		JSONObject jResultPrices = new JSONObject();
		if(StringUtils.isNotBlank(defaultValue)){
			// The default is divided only when the caller wants the unit of getPricesByTime.
			if (isDiv100){
				long value = 0;
				if ( StringUtils.isNotBlank(defaultValue)){
					value = Long.parseLong(defaultValue);
				}
				defaultValue = PriceUtil.divide100(value);			
			}		
			// Unlike setDefaultPrice, the discount is applied to the default directly even when it
			// stays in the 100-times unit.
			if(StringUtils.isNotBlank(discountValue)&&!discountValue.equals("1")){
                defaultValue = String.valueOf(PriceUtil.mulString(defaultValue, discountValue));
			}			
		}		
		// Every seat receives every ticket id with the same default value; an empty seatTypes list
		// gives an empty table.
		for(JSONObject seatType : seatTypes){
			String seatId = seatType.optString("id");
			
			JSONObject jPrice = jResultPrices.optJSONObject(seatId);
			if(jPrice == null) jPrice = new JSONObject();
			
			for(String ticket : allTickets){
				jPrice.put(ticket,defaultValue);
			}
			jResultPrices.put(seatId, jPrice);
		}
		return jResultPrices;
	}

	//获取所有票型,按票型id排序
	public static List<String> getTicketTypes(){
		List<String> list = new ArrayList<String>();
		// Ticket ids are the keys of the cinema service's price types; a null result gives an
		// empty list, and then the price maps hold no tickets.
		JSONObject jPriceTypes = IsoneModulesEngine.cinemaService.getMoviePriceTypes();
		if ( null != jPriceTypes ){
			// TreeMap orders the ids by natural String order, so "10" comes before "2".
			TreeMap treeMap = new TreeMap(jPriceTypes.getObjectMap());
			Iterator mtIt = treeMap.entrySet().iterator();
			while (mtIt.hasNext()) {
				Map.Entry entry = (Map.Entry) mtIt.next();
				String key = (String) entry.getKey();
				list.add(key);
			}
		}
		
		return list;
	}

	/**
	 * 获取指定等级的价格
	 * @param gradeId
	 * @param merchantId
	 * @param jPrice
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getPriceByGrade(String gradeId,String merchantId,JSONObject jPrice) throws Exception{
		if  (null == jPrice ){
			return null;
		}
		// 获取存储的各等级价格比例信息
		JSONObject jPriceScale = IsoneModulesEngine.moviePriceScheduleService.getMoviePriceScale(merchantId);
		
		if(null == jPriceScale){
			return jPrice;
		}
		String scale = jPriceScale.optString(gradeId);
		// A missing, blank or "1" scale returns the table unchanged.
		if(StringUtils.isBlank(scale) || scale.equals("1")){
			return jPrice;
		}
		// The scale is stored as an integer 100 times the ratio, e.g. "80" becomes a ratio of
		// 80/100.
		String scaleValue = PriceUtil.divide100(Long.parseLong(scale));  //实际的折扣
		// {barId:{tickeId:金额}}
		Map map = jPrice.getObjectMap();		
		Iterator mtIt = map.entrySet().iterator();
		while (mtIt.hasNext()) {
			Map.Entry entry = (Map.Entry) mtIt.next();			
			String key = (String) entry.getKey();
			// moneyTypeCode and moneyTypeId are kept as they are, and so is any value that is not
			// a JSONObject; only the seat maps are scaled.
			if ( key.equals("moneyTypeCode") || key.equals("moneyTypeId")){
				continue;
			}
			if ( null == entry.getValue() || !(entry.getValue() instanceof JSONObject )){ //value 不是json类型时跳过
				continue;
			}
			JSONObject value = (JSONObject) entry.getValue();  //{ticketId:金额}得到这种map
			
			Map cMap = value.getObjectMap();	//{ticketId:金额}
			Iterator cIt = cMap.entrySet().iterator();
			while (cIt.hasNext()) {
				Map.Entry cEntry = (Map.Entry) cIt.next();
				String cKey = (String) cEntry.getKey();  //ticketId
				String cValue = (String) cEntry.getValue();  //金额
				
				if(StringUtils.isBlank(cValue)){
					continue;
				}
				// Each price is read as a 100-times integer, divided by 100, multiplied by the
				// ratio and scaled back, e.g. "4000" at scale "80" gives 40*0.8=32, stored as
				// "3200". A non-integer price string throws.
				String newValue = PriceUtil.divide100(Long.parseLong(cValue));
                newValue = String.valueOf(PriceUtil.multiply100(PriceUtil.mulString(newValue, scaleValue)));
				value.put(cKey, newValue); //金额乘以折扣
			}
			// The same map object is put back, so the caller's jPrice is changed in place and also
			// returned.
			jPrice.put(key, value);
		}	
		
		return jPrice;
	}

	//按不同的用户取得折扣信息 jPrice:{座位类型id:{票型id:价格}}
	public static JSONObject getPriceByMember(String userId,String merchantId,JSONObject jPrice) throws Exception{
		// c_101 is the grade used for a blank or "-1" user id and for a user that cannot be found,
		// and it is also the fallback passed to getMemberGroupId.
		String gradeId = "c_101";
		if(StringUtils.isNotBlank(userId)&&!userId.equals("-1")){
			JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
			if(jUser!=null){
				gradeId = IsoneModulesEngine.memberService.getMemberGroupId(jUser,"c_101");
			}			
		}
	    
	    return getPriceByGrade(gradeId,merchantId,jPrice);
	}

	/**
	 * 是否是节假日
	 * @param jM
	 * @param mmdd
	 * @return
	 */
	public static boolean isHoliday(JSONObject jM,String mmdd){
		if(jM==null)
			return false;
		// Each value in the month holds begin and end as MMdd numbers, e.g. "0504" gives 504,
		// which is a holiday for begin 501 and end 505. A value that is not a JSONObject throws
		// ClassCastException.
		TreeMap treeMap = new TreeMap(jM.getObjectMap());
		Iterator mtIt = treeMap.entrySet().iterator();
		while(mtIt.hasNext()) {
			Map.Entry entry = (Map.Entry) mtIt.next();
			String key = (String) entry.getKey();
			JSONObject value = (JSONObject) entry.getValue();
			// optLong gives 0 for a missing field, so an entry without end never matches.
			long begin =value.optLong("begin");
			long end =value.optLong("end");
			long cur = Long.parseLong(mmdd);
			if(begin<=cur && cur<=end){
				return true;
			}
		}
		return false;
	}
}
