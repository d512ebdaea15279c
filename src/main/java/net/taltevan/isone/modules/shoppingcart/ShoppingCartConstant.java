/*
 * Lazily loads the shopping-cart save time from a system argument and caches it in static fields,
 * so later calls skip the lookup and return the cached value.
 */
package net.taltevan.isone.modules.shoppingcart;

import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;

/**
 * <p/>
 * 购物车相关的常量：购物车保存时间
 */
public class ShoppingCartConstant {

    public static boolean isLoadedShoppingCartSaveTime = false;

    public static int ShoppingCart_SaveTime = 3600 * 24 * 7;

    public static int getShoppingCartSaveTime() throws Exception {
        if (isLoadedShoppingCartSaveTime) {
            return ShoppingCart_SaveTime;
        }

        // The argument counts days: "3" becomes 259200 seconds and "-1" is kept as -1. A blank,
        // zero or non-numeric value leaves the seven-day default of 604800 seconds.
        String value = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "c_argument_platformKey", "shoppingCartSaveTime");
        if (StringUtils.isNotBlank(value)) {
            int time = 0;

            try {
                time = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }

            if (time != 0) {
                if (time == -1) {
                    ShoppingCart_SaveTime = time;
                } else {
                    ShoppingCart_SaveTime = 24 * 3600 * time;
                }
            }
        }

        // Set even when the argument was blank or unusable, so such a read is not retried; an
        // exception from the lookup leaves the flag false.
        isLoadedShoppingCartSaveTime = true;
        return ShoppingCart_SaveTime;
    }


}
