package net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client;

/**
 * 财付通后台接口的XML应答，解析与验签同tenpayv2util.client.ClientResponseHandler
 */
public class ClientResponseHandler extends net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.ClientResponseHandler {
}
