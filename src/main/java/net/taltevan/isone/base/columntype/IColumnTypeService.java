/*
 * Declares lookups for a column type's JSON record and its module list, both keyed by the column
 * type id.
 */
package net.taltevan.isone.base.columntype;

import org.json.JSONObject;

public interface IColumnTypeService {

     public JSONObject getColumnType(String columnTypeId) throws Exception;
     
     public String[] getModules(String columnTypeId) throws Exception;

}
