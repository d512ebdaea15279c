/*
 * Produces each credential as a new random string from SecureRandomUtils and ignores the name
 * argument. Keys, secrets and tokens use the length argument 32 and the app code uses 6. Only the
 * app key is upper-cased.
 */
package net.taltevan.isone.openapi.app.impl;

import net.taltevan.isone.commons.SecureRandomUtils;
import net.taltevan.isone.openapi.app.IAuthAppKeyGenerator;

public class DefaultAuthAppKeyGenerator implements IAuthAppKeyGenerator {

	@Override
	public String getAppKey(String name) throws Exception {
		return SecureRandomUtils.getRanString(32).toUpperCase();
	}

	@Override
	public String getAppSecret(String name) throws Exception {
		return SecureRandomUtils.getRanString(32);
	}

	@Override
	public String getAppCode() throws Exception {
		return SecureRandomUtils.getRanString(6);
	}

	@Override
	public String getAccessToken(String name) throws Exception {
		return SecureRandomUtils.getRanString(32);
	}

	@Override
	public String getRefreshToken(String name) throws Exception {
		return SecureRandomUtils.getRanString(32);
	}

}
