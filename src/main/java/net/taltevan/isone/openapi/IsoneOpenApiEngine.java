/*
 * Holds the four open-API services in static fields so that code anywhere can reach them without a
 * reference to this object. The instance setters let bean-style configuration fill those fields.
 * Each setter overwrites the one shared value, so a second engine instance replaces what the first
 * set. A field stays null until its setter runs.
 */
package net.taltevan.isone.openapi;

import net.taltevan.isone.openapi.app.IAccessTokenService;
import net.taltevan.isone.openapi.app.IAuthAppService;
import net.taltevan.isone.openapi.app.ICode2AuthAppService;
import net.taltevan.isone.openapi.app.IIs1AppService;

public class IsoneOpenApiEngine {

	public static IIs1AppService is1LoginAppService;
	
	public static IAuthAppService authAppService;
	
	public static ICode2AuthAppService code2AuthAppService;
	
	public static IAccessTokenService accessTokenService;
	
	public void setIs1LoginAppService(IIs1AppService is1LoginAppService) {
		IsoneOpenApiEngine.is1LoginAppService = is1LoginAppService;
	}
	public void setAuthAppService(IAuthAppService authAppService) {
		IsoneOpenApiEngine.authAppService = authAppService;
	}
	public void setCode2AuthAppService(ICode2AuthAppService code2AuthAppService) {
		IsoneOpenApiEngine.code2AuthAppService = code2AuthAppService;
	}
	public void setAccessTokenService(IAccessTokenService accessTokenService) {
		IsoneOpenApiEngine.accessTokenService = accessTokenService;
	}

	
}
