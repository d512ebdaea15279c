package net.taltevan.isone.modules.order;

import org.json.JSONObject;

/**
 * 电影订单商品工具类。
 * 功能: 1. 提供get电影订单商品中自有的属性的方法, 例如电影ID、电影Code等;
 *       2. 电影订单商品中存在此业务相关属性的get方法。
 */
public class MovieOrderItemUtil extends OrderItemUtil {

	/**
	 * 获取影院Id
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getCinemaId(JSONObject jOrderItem) throws Exception {
		// A null item returns "", the same value optString gives for a missing key, so callers
		// cannot tell the two cases apart.
		if(jOrderItem == null) {
			return "";
		}
		
		// optString turns a non-string value, such as a number, into its text form.
		return jOrderItem.optString("cinemaId");
	}

	/**
	 * 获取影院Code
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getCinemaCode(JSONObject jOrderItem) throws Exception {
		if(jOrderItem == null) {
			return "";
		}
		
		return jOrderItem.optString("cinemaCode");
	}
	
	/**
	 * 获取影院名字
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getCinemaName(JSONObject jOrderItem) throws Exception {
		if(jOrderItem == null) {
			return "";
		}
		
		return jOrderItem.optString("cinemaName");
	}
	
	/**
	 * 获取电影Id
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getMovieId(JSONObject jOrderItem) throws Exception {
		if(jOrderItem == null) {
			return "";
		}
		
		return jOrderItem.optString("movieId");
	}

	/**
	 * 获取电影Code
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getMovieCode(JSONObject jOrderItem) throws Exception {
		if(jOrderItem == null) {
			return "";
		}
		
		return jOrderItem.optString("movieCode");
	}
	
	/**
	 * 获取电影名字
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getMovieName(JSONObject jOrderItem) throws Exception {
		if(jOrderItem == null) {
			return "";
		}
		
		return jOrderItem.optString("movieName");
	}

	/**
	 * 获取影厅Id
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getRoomId(JSONObject jOrderItem) throws Exception {
		if(jOrderItem == null) {
			return "";
		}
		
		return jOrderItem.optString("roomId");
	}

	/**
	 * 获取影厅Code
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getRoomCode(JSONObject jOrderItem) throws Exception {
		if(jOrderItem == null) {
			return "";
		}
		
		return jOrderItem.optString("roomCode");
	}

	/**
	 * 获取影厅名字
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getRoomName(JSONObject jOrderItem) throws Exception {
		if(jOrderItem == null) {
			return "";
		}
		
		return jOrderItem.optString("roomName");
	}

	/**
	 * 获取场次Id
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getArrangeId(JSONObject jOrderItem) throws Exception {
		if(jOrderItem == null) {
			return "";
		}
		
		return jOrderItem.optString("arrangeId");
	}

	/**
	 * 获取场次Code
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getArrangeCode(JSONObject jOrderItem) throws Exception {
		if(jOrderItem == null) {
			return "";
		}
		
		return jOrderItem.optString("arrangeCode");
	}
	
	/**
	 * 获取场次日期
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getPlayDate(JSONObject jOrderItem) throws Exception {
		if(jOrderItem == null) {
			return "";
		}
		
		// The date is returned as stored, with no parsing or format check.
		return jOrderItem.optString("playDate");
	}
	
	/**
	 * 获取场次放映时间
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getPlayTime(JSONObject jOrderItem) throws Exception {
		if(jOrderItem == null) {
			return "";
		}
		
		// The time is returned as stored, separate from playDate; callers must combine the two
		// themselves.
		return jOrderItem.optString("playTime");
	}

	/**
	 * 获取座位号
	 * @param jOrderItem
	 * @return
	 * @throws Exception
	 */
	public static String getSeatNum(JSONObject jOrderItem) throws Exception {
		if(jOrderItem == null) {
			return "";
		}
		
		// The seat number is returned as stored text, and any format inside it is left to the
		// caller.
		return jOrderItem.optString("seatNum");
	}
	
	
}
