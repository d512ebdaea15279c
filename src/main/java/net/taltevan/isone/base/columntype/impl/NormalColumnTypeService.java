/*
 * Resolves a column type by reading a stored JSON string through the pigeon engine's flex object
 * factory, with the id as the key. The module list is then taken from that object's "modules"
 * field. The pigeon field must be set through setPigeon before either lookup is called.
 */
package net.taltevan.isone.base.columntype.impl;

import net.taltevan.isone.base.columntype.IColumnTypeService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalColumnTypeService implements IColumnTypeService {

    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }


    public JSONObject getColumnType(String columnTypeId) throws Exception {
        if (StringUtils.isBlank(columnTypeId)) {

            System.out.println("columnTypeId="+columnTypeId+" is not exist..........");
            return null;
        }
        // A blank id returns null before this point; a missing or blank stored string also gives
        // null.
        String s = pigeon.getFlexObjectFactory().getContent(columnTypeId);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    public String[] getModules(String columnTypeId) throws Exception {
        JSONObject jColumnType = getColumnType(columnTypeId);
        if(jColumnType ==null){
        return null;
        }
        String modules=jColumnType.optString("modules");
        if(StringUtils.isBlank(modules)){
            return null;
        }
        // The value is split on commas without trimming, so "a, b" yields "a" and " b".
        return modules.split(",");
    }

}
