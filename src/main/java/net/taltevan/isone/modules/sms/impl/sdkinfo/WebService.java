/*
 * JAX-RPC service factory exposing a single Soap port whose stubs are WebServiceSoap_PortType.
 */
package net.taltevan.isone.modules.sms.impl.sdkinfo;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

/**
 *  {"status":0,"msgid":"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx","msg":"短信发送成功" }
 * status
         0：成功，其他失败，具体失败原因参照文档中错误码信息
 *
 */
public interface WebService extends Service {

    public String getWebServiceSoapAddress();

    public WebServiceSoap_PortType getWebServiceSoap() throws ServiceException;

    /**
     * Overload that binds the returned stub to the given endpoint URL.
     */
    public WebServiceSoap_PortType getWebServiceSoap(URL portAddress) throws ServiceException;
}
