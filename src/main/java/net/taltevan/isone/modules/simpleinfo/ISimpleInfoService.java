/*
 * Reads and saves one JSON info object for each pair of column and merchant ids.
 */
package net.taltevan.isone.modules.simpleinfo;

import org.json.JSONObject;

public interface ISimpleInfoService {

	JSONObject getSimpleInfo(final String columnId,final String merchantId) throws Exception;

	void saveSimpleInfo(final JSONObject jSimpleInfo,final String columnId,final String merchantId,final String userId) throws Exception;
}
