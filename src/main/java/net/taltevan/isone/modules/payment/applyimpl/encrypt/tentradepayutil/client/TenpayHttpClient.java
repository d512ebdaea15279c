package net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.client;

/**
 * 财付通后台通信，同tenpayv2util.client.TenpayHttpClient
 */
public class TenpayHttpClient extends net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.TenpayHttpClient {
}
