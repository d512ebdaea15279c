package net.taltevan.isone.modules.deliveryticket.httputils;

import net.taltevan.isone.modules.exchangeapi.client.BaseHttpHandler;

/**
 * Base of the delivery ticket clients: the common request and result helpers of BaseHttpHandler.
 */
public class HttpHandler extends BaseHttpHandler {

    protected static String getSysArgumentVale(String argKey) throws Exception {
        return getSysArgumentValue(argKey);
    }
}
