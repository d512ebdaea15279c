/*
 * Single entry point through which each credit executor applies one appraisal.
 */
package net.taltevan.isone.modules.credit.executor;

import org.json.JSONObject;

public interface ICreditExecutor {
	public void executeAppraise(JSONObject jAppraise) throws Exception;
}
