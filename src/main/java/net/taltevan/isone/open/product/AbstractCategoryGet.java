/*
 * Turns a comma-separated field list into a map of requested columns, defaulting to id, name and
 * parentId when the list is blank; for example " id,,name" yields keys " id" and "name", each
 * mapped to "1".
 */
package net.taltevan.isone.open.product;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public abstract class AbstractCategoryGet
{
    static JSONObject getReturnColumns(String fields) throws Exception
    {
        JSONObject returnColumns = new JSONObject();
        if (StringUtils.isBlank(fields))
        {
            fields = "id,name,parentId";
        }
        String[] fieldList = fields.split("[,]");
        for (String field : fieldList)
        {
            if (!StringUtils.isBlank(field))
            {
                returnColumns.put(field, "1");
            }
        }
        return returnColumns;
    }
}
