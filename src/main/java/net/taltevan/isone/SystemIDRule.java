/*
 * Defines the string prefixes that mark the data code of each kind of business object, as public
 * static final String constants with no methods or state. Every value ends with an underscore, no
 * two values are equal, and none is a leading part of another (for example "p_" and "sp_", or "r_"
 * and "rfo_", never overlap), so a string can start with at most one of these prefixes.
 */
package net.taltevan.isone;

/**
 * Holds only constants and is read as SystemIDRule.NAME. When adding a prefix, compare it with
 * every value here: it must differ from all of them, and it must not start or be started by any of
 * them, or a code could match two kinds.
 */
public class SystemIDRule {
    /*********************************************************************************************************
     *
     * 预定义的前缀，除了业务之间没有必然关联的对象，前缀都不能重复
     *
     *********************************************************************************************************/
    /**
     * 信息对象(文章、产品、活动) 数据编码规则
     */
    public final static String INFO = "a_";

    /**
     * 商家对象数据编码规则
     */
    public final static String MERCHANT = "m_";

    /**
     * 订单对象数据编码规则
     */
    public final static String ORDER = "o_";

    /**
     * 售后服务单对象数据编码规则
     */
    public final static String AFTERORDER = "afo_";
    /**
     * Prefix for REFUNDORDER codes, kept apart from REFUND ("r_") and AFTERORDER ("afo_"). "r_" is
     * not a leading part of "rfo_" because their second characters differ.
     */
    public final static String REFUNDORDER = "rfo_";

    /**
     * 标准产品对象数据编码规则
     */
    public final static String STANDARDPRODUCT = "sp_";

    /**
     * 产品对象数据编码规则
     */
    public final static String PRODUCT = "p_";

    /**
     * 用户对象数据编码规则
     */
    public final static String USER = "u_";
    /**
     * 电影配置
     */
    public final static String MOVIE = "mov_";
    /**
     * 影院
     */
    public final static String CINEMA = "cma_";
    /**
     * 影厅
     */
    public final static String CINEMAROOM = "cinemaRoom_";
    /**
     * 排期
     */
    public final static String ARRANGE = "arg_";

    /**
     * 酒店
     */
    public final static String HOTEL = "h_";
    /**
     * 房间
     */
    public final static String HOTELROOM = "room_";


    /**
     * 兑换券对象数据编码规则
     */
    public final static String CARD = "card_";

    /**
     * 兑换券批次对象数据编码规则
     */
    public final static String CARDBATCH = "cb_";

    /**
     * 兑换券类型对象数据编码规则
     */
    public final static String CARDTYPE = "ct_";

    /**
     * 品牌数据编码规则
     */
    public final static String BRAND = "brand_";

    /**
     * 消息 数据编码规则
     */
    public final static String MESSAGE = "msg_";

    /**
     * 用户互动的点击与分享记录的InTERACTION （互动）的编码规则
     */
    public final static String INTERACTION = "interaction_";

    /**
     * 用户互动日记的编码规则
     */
    public final static String INTERACTIONLOG = "interactionLog_";


    /**
     * 文件对象数据编码规则
     */
    public final static String FILE = "file_";

    /**
     * 团购对象数据编码规则
     */
    public final static String GROUPON = "gro_";

    /*试用数据编码规则*/
    public final static String TRIALON = "tri_";
    /*抢购数据编码规则*/
    public final static String PANICBUY = "pan_";


    /*退款数据编码规则*/
    public final static String REFUND = "r_";

    /**
     * 组织对象数据编码规则
     */
    public final static String ORGANIZATION = "og_";

    /**
     * 电子码类型数据编码规则
     */
    public final static String TICKETTYPE = "dtt_";

    /**
     * 电子码批次数据编码规则
     */
    public final static String TICKETBATCH = "dtb_";

    /**
     * 电子码数据编码规则
     */
    public final static String TICKET = "ticket_";

    /**
     * IP库数据编码规则
     */
    public final static String IPLIBRARY = "ip_";

    /**
     * Prefix for SAASMERCHANT codes, distinct from MERCHANT's "m_" so the two kinds never share a
     * prefix.
     */
    public final static String SAASMERCHANT = "saasm_";

    /**
     * 电子对账单数据编码规则
     */
    public final static String BANKTURNOVER = "bto_";
    /**
     * 开放平台参数设置数据编码规则
     */
    public final static String OPENPLATFORMPARAM = "openplatformparam_";

    /**
     * 分店码参数设置数据编码规则
     */
    public final static String SHOPCODEPARAM = "shopcodeparam_";


    /*供应商数据编码规则*/
    public final static String SUPPLIER = "supplier_";


    /*储值卡类型编码规则*/
    public final static String STOREDCARDTYPE = "sct_";
    /*储值卡批次编码规则*/
    public final static String STOREDCARDBATCH = "scb_";
    /*储值卡卡号编码规则*/
    public final static String STOREDCARD = "stCard_";

    /*储值卡日志编码*/
    public final static String STOREDCARDTRANSLOG = "ptl_";
    /*自由组团的编码规则*/
    public final static String FREEGROUP = "fgroup_";
    /*拍卖对象*/
    public final static String AUCTION = "auc_";
    /**
     * 订单组核销码
     */
    public final static String VERIFICATIONCODE = "ovc_";

    /**
     * 今日核销日志
     */
    public final static String CONSUMELOG = "consumeLogs_";

    /**
     * 产品领用日志
     */
    public final static String PRODUCTLEDGERLOG = "pll_";
}
