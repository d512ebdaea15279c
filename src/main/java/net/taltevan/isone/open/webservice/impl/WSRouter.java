/*
 * Implements the SOAP endpoint. It parses the incoming text as a JSON object, marks it for
 * signature checking and passes it to OpenRouter.router, then returns that result as text. Input
 * that does not parse is answered with the mc10 message instead.
 */
package net.taltevan.isone.open.webservice.impl;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import net.taltevan.isone.open.OpenRouter;
import net.taltevan.isone.open.tools.MessageCode;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.open.webservice.IWSRouter;

import org.json.JSONObject;

@WebService(targetNamespace = "http://ws.is1.com.cn/", endpointInterface = "net.taltevan.isone.open.webservice.IWSRouter")
@SOAPBinding(style=SOAPBinding.Style.RPC)
public class WSRouter implements IWSRouter{
	@Override
	public String router(String params_json) throws Exception {
		JSONObject jParamInfo = this.getParams(params_json);
		if(jParamInfo == null){
			return MessageHelper.getMessage(MessageCode.mc10).toString();
		}
		// Sets isCheckSign to true on every parsed request, overwriting any value the caller
		// supplied, so SOAP callers cannot turn the check off.
		jParamInfo.put("isCheckSign", true);
		JSONObject jResult = OpenRouter.router(jParamInfo);
		return jResult.toString();
	}

	/**
	 * Converts any parse exception into null, so router needs only a null check rather than its
	 * own try block.
	 */
	private JSONObject getParams(String params) {
		try{
			return new JSONObject(params);
		}catch(Exception e){
			return null;
		}
	}

}
