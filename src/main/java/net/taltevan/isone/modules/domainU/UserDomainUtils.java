package net.taltevan.isone.modules.domainU;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.json.JSONObject;

public class UserDomainUtils {

	/**
	 * Returns null both when no domain exists and on any exception, which is only printed. Callers
	 * cannot tell the two apart.
	 */
	public static JSONObject getRelationDomain(String userId){
		JSONObject relationDomain = null;
		try {
			String relationCode = IsoneModulesEngine.userDomainService.getRelationCode(userId);
			relationDomain = IsoneModulesEngine.userDomainService.getDomainById(relationCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return relationDomain;
	}
}
