/*
 * Maps string result codes to Chinese message texts in four groups: general request and
 * authorization errors (1000 to 1011), order submission field checks (2010 to 2066, including
 * payment fields), order state lookups (3001 to 3014) and order address lookups (5000 to 5012).
 * getName turns a code into its message, and getKey exposes the code string of a constant.
 */
package net.taltevan.thirdinterface.zte.util;

public enum ExchangeCode {
	

	
	CODE_1000("1000","成功"),
	CODE_1002("1002","appid错误"),
	CODE_1003("1003","auth_code错误"),
	CODE_1004("1004","系统错误，请稍后重试"),
	CODE_1005("1005","请求错误"),
	CODE_1006("1006","缺少信息:auth_token"),
	CODE_1007("1007","缺少信息:function"),
	CODE_1008("1008","认证失败,auth_token错误"),
	CODE_1009("1009","auth_token认证过期,请重新授权"),
	CODE_1010("1010","请求方法名称错误"),
	CODE_1011("1011","请求数据错误"),
	
	CODE_2010("2010","订单order_no,已经存在"),
	CODE_2011("2011","订单数据错误:order"),
	CODE_2012("2012","缺少订单号:order_no"),
	CODE_2013("2013","缺少购买人信息:buyer"),
	CODE_2014("2014","缺少订单总金额:order_total_amount"),
	CODE_2015("2015","缺少商品总件数:goods_total_count"),
	CODE_2016("2016","缺少商品总金额:goods_total_amount"),
	CODE_2017("2017","缺少下单时间:order_time"),
	
	CODE_2020("2020","缺少收货人信息:consignee"),
	CODE_2021("2021","缺少收货人名称:consignee>name"),
	CODE_2022("2022","缺少收货人手机号码:consignee>mobile"),
	CODE_2023("2023","缺少收货人地址:consignee>address"),
	CODE_2025("2025","缺少发票抬头:invoice_title"),
	CODE_2030("2030","缺少订单税费:tax_charge"),
	
	CODE_2040("2040","缺少商品信息:detail_items"),
	CODE_2041("2041","缺少商品信息:detail_items内容"),
	CODE_2042("2042","缺少商品货号:detail_items.goods_no"),
	CODE_2043("2043","缺少商品名称:detail_items.goods_name"),
	CODE_2044("2044","缺少商品价格:detail_items.price"),
	CODE_2045("2045","缺少商品数量:detail_items.quantity"),
	CODE_2046("2046","商品数量不能为0:detail_items.quantity"),
	
	CODE_2050("2050","订单写入错误，请稍后重试"),

	CODE_2061("2061","缺少支付信息:is_pay"),
	CODE_2062("2062","缺少支付单号:pay_no"),
	CODE_2063("2063","缺少支付类型:pay_type"),
	CODE_2064("2064","缺少支付时间:pay_time"),
	CODE_2065("2065","缺少支付金额:pay_amount"),
	CODE_2066("2066","已订单支付金额不等于订单金额"),
	
	CODE_3001("3001","请提交订单号:order_no"),
	CODE_3011("3011","订单不存在"),
	CODE_3012("3012","订单未发货"),
	CODE_3013("3013","订单已经取消"),
	CODE_3014("3014","订单状态错误"),
	
	/**
	 * Unlike 1000, this success message also describes the shape of the data object returned with
	 * it.
	 */
	CODE_5000("5000","成功,返回data结构{“url”:”订单地址”}"),
	CODE_5010("5010","请提交订单号:order_no"),
	CODE_5011("5011","订单不存在"),
	CODE_5012("5012","您没有权限访问此订单")
	;
	

	
	/**
	 * key is the code string that getName compares against; name is the message text it returns.
	 */
	private String key;
	private String name;

	
	
	ExchangeCode(String key, String name) {
		this.key = key;
		this.name = name;

	}
	
	
	
	/**
	 * Scans every constant in declaration order and returns the first message whose code equals
	 * the argument; an unknown code such as "9999" comes back unchanged as "9999", and a null
	 * argument matches nothing and returns null.
	 */
	public static String getName(String key) {
		for(ExchangeCode exchangeCode: values()) {
			if(exchangeCode.key.equals(key)) {
				return exchangeCode.name;
			}
		}
		return key;
	}


	public String getKey() {
		return key;
	}




	

}
