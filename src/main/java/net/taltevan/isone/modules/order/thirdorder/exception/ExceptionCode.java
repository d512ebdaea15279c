/*
 * Integer codes 0 through 10 that classify faults in a third-party order: consignee name, phone,
 * region format, address, user creation or lookup, missing real SKU, null pay id or channel
 * source, short stock, and other.
 */
package net.taltevan.isone.modules.order.thirdorder.exception;

/**
 * Holds only public static final ints with distinct values, so each code maps to one cause.
 */
public class ExceptionCode {
    /**
     * 收货人姓名异常
     * */
    public static final int EXCEPTION_NAME = 0;
    /**
     * 收货人电话或手机异常
     * */
    public static final int EXCEPTION_MOBILE_OR_PHONE = 1;
    /**
     * 省市区格式异常
     * */
    public static final int EXCEPTION_SHENG_SHI_QU = 2;
    /**
     * 收货地址异常
     * */
    public static final int EXCEPTION_ADDRESS = 3;
    /**
     * 创建用户异常
     * */
    public static final int EXCEPTION_CREATE_USER = 4;
    /**
     * 查找用户异常
     * */
    public static final int EXCEPTION_FIND_USER = 5;
    /**
     * isone中不存在实际的sku
     * */
    public static final int EXCEPTION_REALSKUID = 6;
    /**
     * payid为null
     * */
    public static final int EXCEPTION_PAYID = 7;
    /**
     * channelSource为null
     * */
    public static final int EXCEPTION_CHANNELSOURCE = 8;
    /**
     * 库存不足
     * */
    public static final int EXCEPTION_STOCK = 9;

    /**
     * 其他异常
     * */
    public static final int EXCEPTION_OTHER = 10;

}
