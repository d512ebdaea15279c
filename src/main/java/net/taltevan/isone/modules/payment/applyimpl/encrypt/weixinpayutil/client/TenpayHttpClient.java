/*
 * The tenpayv2util HTTP client, with its charset set to UTF-8 by the constructor on each new
 * instance.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client;

/**
 * 微信支付后台通信，同tenpayv2util.client.TenpayHttpClient，应答按UTF-8解码
 */
public class TenpayHttpClient extends net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.TenpayHttpClient {

    public TenpayHttpClient() {
        setCharset("UTF-8");
    }
}
