/*
 * Picks the column for a request from its columnId parameter and falls back to the config's
 * defaultColumnId. A request parameter therefore overrides the default, and null is returned when
 * both are blank.
 */
package net.taltevan.isone.modules.privilege.privilegefinder.impl;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.privilege.privilegefinder.IFinder;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalColumnFinder implements IFinder {
    @Override
    public Object getObject(ServletRequest request, ServletResponse response, JSONObject columnFinder) throws Exception {

        String columnId = request.getParameter("columnId");
        if (StringUtils.isBlank(columnId)) {
            columnId = columnFinder.optString("defaultColumnId");
            if (StringUtils.isBlank(columnId))
                return null;
        }
        return IsoneBaseEngine.columnService.getColumn(columnId);
    }
}
