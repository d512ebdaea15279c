/*
 * Runs the rollback described by a stored rollback record.
 */
package net.taltevan.isone.modules.interaction.rollback;

import org.json.JSONObject;

public interface IInventoryRollbackOperate {

    public boolean rollbackOperate(JSONObject rollbackObj)throws Exception;

}
