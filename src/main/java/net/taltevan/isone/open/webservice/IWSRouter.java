/*
 * SOAP service contract in RPC style with one operation that takes a JSON parameter string and
 * returns a JSON result string.
 */
package net.taltevan.isone.open.webservice;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(targetNamespace = "http://ws.is1.com.cn/")
@SOAPBinding(style=SOAPBinding.Style.RPC)
public interface IWSRouter {

	public java.lang.String router(
			@WebParam(name = "params_json") java.lang.String params_json)throws Exception;
}
