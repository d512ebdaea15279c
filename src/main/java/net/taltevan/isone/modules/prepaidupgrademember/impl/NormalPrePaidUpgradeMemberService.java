/*
 * Loads records from the pigeon flex-object store by id and parses each stored string as a JSON
 * object.
 */
package net.taltevan.isone.modules.prepaidupgrademember.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.prepaidupgrademember.IPrepaidUpgradeMember;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalPrePaidUpgradeMemberService implements IPrepaidUpgradeMember {
    /**
     * Must be set through setPigeon before getListDataByIds is called with a non-empty list.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public IPigeonEngine getPigeon() throws Exception{
        return pigeon;
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids == null || ids.size() == 0) {
            return result;
        }

        // Fetches all ids in one call; results follow the order of the list this call returns.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull a blank entry becomes a null slot, so each result index matches
                // the index in the fetched list; otherwise blank entries are dropped and the list
                // can be shorter.
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }

            // Text that is not valid JSON throws out of this method and aborts the whole batch.
            result.add(new JSONObject(s));
        }

        return result;
    }
}
