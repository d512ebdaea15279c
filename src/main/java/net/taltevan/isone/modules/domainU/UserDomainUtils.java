/*
 * Finds a user's domain in two lookups. It fetches the relation record by the user's relation
 * code, then fetches the record named by that relation's "id". Returns null when either lookup
 * finds nothing.
 */
package net.taltevan.isone.modules.domainU;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.json.JSONObject;

public class UserDomainUtils {

	public static JSONObject getRelationDomain(String userId){
		JSONObject relationDomain = null;
		try {
			String relationCode = IsoneModulesEngine.userDomainService.getRelationCode(userId);
			// The relation record holds the id of the user's domain record in "id".
			JSONObject relation = IsoneModulesEngine.userDomainService.getDomainById(relationCode);
			if (relation != null) {
				relationDomain = IsoneModulesEngine.userDomainService.getDomainById(relation.optString("id"));
			}
		} catch (Exception e) {
			// Errors are printed and give null, the same as not-found, so callers cannot tell the
			// two apart.
			e.printStackTrace();
		}
		return relationDomain;
	}
}
