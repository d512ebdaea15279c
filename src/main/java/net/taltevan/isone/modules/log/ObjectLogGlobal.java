/*
 * Holds the string constants that name object-log types, each shaped "ObjLogType_<module>_<key>".
 * That is the shape of the id ObjectLogHelper.getLogTypesList gives each definition, "ObjLogType_"
 * + module + "_" + key, so a constant can be matched against those ids. The module part is what
 * getLogTypes takes, and the key is what getLogType takes.
 */
package net.taltevan.isone.modules.log;

/*服务与所用模块的对应关系*/
public final class ObjectLogGlobal {

	/**
	 * For example, module "merchant" with definition key "freeze" gives this value.
	 */
	public final static String MERCHANT_FREEZW =  "ObjLogType_merchant_freeze";
	public final static String MERCHANT_MANAGEMENT =  "ObjLogType_merchant_management";
	public final static String MERCHANT_PUBLISH =  "ObjLogType_merchant_publish";
	public final static String MERCHANT_CHECK =  "ObjLogType_merchant_check";

	/**
	 * Keys keep their mixed case, as in "publishState" and "updateERP", and JSON keys match only
	 * exactly.
	 */
	public final static String PRODUCT_PUBLISHSTATE = "ObjLogType_product_publishState";
	public final static String PRODUCT_UPDATEERP = "ObjLogType_product_updateERP";

	/**
	 * These six share module "groupon"; the transfer type below uses module "grouponAddOrDelete",
	 * so it sits in a separate definition set.
	 */
	public final static String  GROUPON_ADD = "ObjLogType_groupon_addGroupon";
	public final static String  GROUPON_SALES = "ObjLogType_groupon_sales";
	public final static String  GROUPON_SOLDCOUNT = "ObjLogType_groupon_soldCount";
	public final static String  GROUPON_COUPONS = "ObjLogType_groupon_coupons";
	public final static String  GROUPON_PUBLISH = "ObjLogType_groupon_publish";
	public final static String  GROUPON_UPDATE = "ObjLogType_groupon_updateGroupon";
	//团购转赠
	public final static String  GROUPON_ADDORDELETE = "ObjLogType_grouponAddOrDelete_addOrDelete";

	/**
	 * These six share module "panicBuy"; the key is everything after it, such as
	 * "panicBuyUpdateVirtualCount".
	 */
	public final static String  PANICBUY_ADD = "ObjLogType_panicBuy_addPanicBuy";
	public final static String  PANICBUY_UPDATE = "ObjLogType_panicBuy_updatePanicBuy";
	public final static String  PANICBUY_DELETE = "ObjLogType_panicBuy_delPanicBuy";
	public final static String  PANICBUY_SOLDCOUNT = "ObjLogType_panicBuy_soldCount";
	public final static String  PANICBUY_PUBLISH = "ObjLogType_panicBuy_publishPanicBuy";
	public final static String  PANICBUY_UPDATE_VIRTUAL_COUNT = "ObjLogType_panicBuy_panicBuyUpdateVirtualCount";

	/**
	 * Module "trialon" reuses the groupon keys, including "addGroupon" and "updateGroupon", so
	 * only the module segment tells the two sets apart; its transfer type sits under
	 * "trialonAddOrDelete".
	 */
	public final static String  TRIALON_ADD = "ObjLogType_trialon_addGroupon";
	public final static String  TRIALON_SALES = "ObjLogType_trialon_sales";
	public final static String  TRIALON_SOLDCOUNT = "ObjLogType_trialon_soldCount";
	public final static String  TRIALON_COUPONS = "ObjLogType_trialon_coupons";
	public final static String  TRIALON_PUBLISH = "ObjLogType_trialon_publish";
	public final static String  TRIALON_UPDATE = "ObjLogType_trialon_updateGroupon";
	//一元转赠
	public final static String  TRIALON_ADDORDELETE = "ObjLogType_trialonAddOrDelete_addOrDelete";

	public final static String  AUCTION_ADD = "ObjLogType_auction_addAuction";
	public final static String  AUCTION_UPDATE = "ObjLogType_auction_updateAuction";
	public final static String  AUCTION_DELETE = "ObjLogType_auction_delAuction";
	public final static String  AUCTION_PUBLISH = "ObjLogType_auction_publishAuction";
	public final static String  AUCTION_SALES = "ObjLogType_auction_sales";

	/**
	 * These use module "userMember" with lower-case keys, except the add-or-delete value, whose
	 * module segment is "userMemberAddOrDelete".
	 */
	public final static String  USER_USERMEMBER_MEMBERACORFR = "ObjLogType_userMember_memberacorfr";
	public final static String  USER_USERMEMBER_MEMBERBASIC = "ObjLogType_userMember_memberbasic";
	public final static String  USER_USERMEMBER_MEMBERADDORDELETE = "ObjLogType_userMemberAddOrDelete_memberAddOrDelete";
	public final static String  USER_USERMEMBER_MEMBERGROUP = "ObjLogType_userMember_membergroup";
	public final static String  USER_USERMEMBER_LOGIN = "ObjLogType_userMember_login";
	public final static String  USER_USERMEMBER_MEMBERLOGIN = "ObjLogType_userMember_memberlogin";
	public final static String  USER_USERMEMBER_MEMBERPASSWORD = "ObjLogType_userMember_memberpassword";
	
	
	/**
	 * Each value here names its own module, such as "payInterface" with keys "update" and
	 * "parameter", or "brand" with "update" and "addOrDelete".
	 */
	public final static String  SUPPLIER_MANAGEMENT = "ObjLogType_supplier_management";
	public final static String  PAYMENT_UPDATE = "ObjLogType_payment_update";
	public final static String  COMMEND_UPDATE = "ObjLogType_commend_update";
	public final static String  CUSTOMCOLUMN_UPDATE = "ObjLogType_customColumn_update";
	public final static String  PAYINTERFACE_UPDATE = "ObjLogType_payInterface_update";
	public final static String  PAYINTERFACE_PARAMETER = "ObjLogType_payInterface_parameter";
	public final static String  BRAND_UPDATE = "ObjLogType_brand_update";
	public final static String  BRAND_ADDORDELETE = "ObjLogType_brand_addOrDelete";
	public final static String  DELIVERYRULES_UPDATE = "ObjLogType_deliveryRules_update";
	public final static String  DELIVERYWAY_UPDATE = "ObjLogType_deliveryWay_update";
	public final static String  SYSARGUMENT_UPDATE = "ObjLogType_sysargument_update";

	/**
	 * Tickets and ticket batches are separate modules, "deliveryTicket" and "deliveryTicketBatch";
	 * the stored-card pair below splits the same way.
	 */
	public final static String  DELIVERYTICKET_UPDATE = "ObjLogType_deliveryTicket_update";
	public final static String  DELIVERYTICKETBATCH_UPDATE = "ObjLogType_deliveryTicketBatch_update";

	public final static String  STOREDCARD_UPDATE = "ObjLogType_storedCard_update";
	public final static String  STOREDCARDBATCH_UPDATE = "ObjLogType_storedCardBatch_update";
	
	
	public final static String  ORGANIZATION_MANAGEMENT = "ObjLogType_organization_management";

	//敏感词库
	public static final String SENSITIVEWORD_OPERA = "ObjLogType_sensitiveword_opera";
	
	
	/**
	 * The film values after this one share module "film"; in "ObjLogType_film_publish_m" the key
	 * is "publish_m", because module and key are joined by one underscore and a key may contain
	 * more.
	 */
	public static final String BANKTURNOVERSTATE_UPATE = "ObjLogType_bankTurnoverState_update";
	//转分销电影是否显示
	public final static String  FILM_PUBLISH_M = "ObjLogType_film_publish_m";
	//转分销电影是否发布
	public final static String  FILM_PUBLISH = "ObjLogType_film_publish";
	//转分销电影的上线和下线
	public final static String  FILM_CHECK = "ObjLogType_film_check";
	//转分销电影的编辑
	public final static String  FILM_UPDATE = "ObjLogType_film_update";
	
	//影院的编辑
	public final static String  CINEMA_PUBLISH =  "ObjLogType_cinema_publish";	
	/**
	 * Both cinema values share module "cinema", as the arrange values below share "arrange".
	 */
	public final static String  CINEMA_UPDATE =  "ObjLogType_cinema_update";	
	
	//添加电影场次
	public final static String  ARRANGE_PUBLISH =  "ObjLogType_arrange_publish";
	//转分销场次票价
	public final static String  ARRANGE_PRICES =  "ObjLogType_arrange_prices";
	//电影厅type类型
	public final static String  ARRANGE_TYPES =  "ObjLogType_arrange_types";
	
	//对接终端锁日志
	public final static String MOVIE_DOCKLOG = "ObjLogType_movie_dockLog";	

}
