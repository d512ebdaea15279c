/*
 * Shifts a point's x value by an offset chosen from the zoom level.
 */
package net.taltevan.isone.modules.map;

import org.json.JSONObject;

public class MapUtil {
	//换算偏差值 后台返回的坐标匹配到页面的坐标需要偏移，偏移值跟页面展示的缩放比例有关 此方法根据页面展示的缩放比例获取偏移值
	public static void reviseDeviationValue(String level, JSONObject jSubway) throws Exception{
		double deviation = 0D;
		// Only levels "12" to "18" have offsets; any other level leaves the object unchanged. For
		// example, level "16" with x 116.4 stores 116.40065.
		if(level.equals("18")) {
			deviation = 0.0002;
		} else if(level.equals("17")) {
			deviation = 0.00035;
		} else if(level.equals("16")) {
			deviation = 0.00065;
		} else if(level.equals("15")) {
			deviation = 0.0013;
		} else if(level.equals("14")) {
			deviation = 0.003;
		} else if(level.equals("13")) {
			deviation = 0.005;
		} else if(level.equals("12")) {
			deviation = 0.01;
		} else {
			return;
		}

		double x = jSubway.optDouble("x");
		x = x + deviation;
		jSubway.put("x", x);
	}
}
