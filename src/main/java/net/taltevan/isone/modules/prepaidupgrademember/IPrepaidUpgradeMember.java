/*
 * Contract for loading records as JSON objects by id and for exposing the pigeon engine that backs
 * them.
 */
package net.taltevan.isone.modules.prepaidupgrademember;

import java.util.List;

import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.json.JSONObject;

public interface IPrepaidUpgradeMember {
    public List<JSONObject> getListDataByIds(final List<String> ids, boolean containNull) throws Exception;
    
    public IPigeonEngine getPigeon()throws Exception;
}
