/*
 * Resolves, for each request URI, the column and the action a request targets. Finder configs are
 * stored as JSON text under ids built from a prefix plus the URI, and each config names an IFinder
 * class that is instantiated reflectively to produce the object. Callers first fetch a config with
 * getColumnFinder or getActionFinder, then pass it to getColumn or getAction.
 */
package net.taltevan.isone.modules.privilege.privilegefinder;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class FinderService {

    private static JSONObject getFinderObject(String id) throws Exception {
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        // Missing or blank content means no finder is configured for that id; malformed content
        // makes the JSONObject constructor throw.
        if (StringUtils.isBlank(s)) return null;
        return new JSONObject(s);
    }

    /**
     * 根据请求uri获得ColumnFinder配置对象
     *
     * @param uri 请求uri
     * @return 返回ColumnFinder对象，如果没有返回null
     * @throws Exception
     */
    public static JSONObject getColumnFinder(String uri) throws Exception {

        // For uri "/shop/list" the id is "ColumnFinder_/shop/list".
        String id = "ColumnFinder_" + uri;

        return getFinderObject(id);

    }

    /**
     * 根据请求uri获得ActionFinder配置对象
     *
     * @param uri 请求uri
     * @return 返回ActionFinder对象，如果没有返回null
     * @throws Exception
     */
    public static JSONObject getActionFinder(String uri) throws Exception {

        String id = "ActionFinder_" + uri;

        return getFinderObject(id);
    }

    /**
     * 根据ColumnFinder和requests请求，获取ColumnFinder定义的Column
     *
     * @param request      ServletRequest请求对象
     * @param response     ServletResponse请求对象
     * @param columnFinder ColumnFinder配置对象
     * @return 返回Column对象，如果取不到就返回null
     * @throws Exception
     */
    public static JSONObject getColumn(ServletRequest request, ServletResponse response, JSONObject columnFinder) throws Exception {
        String f = columnFinder.optString("finder");
        if (StringUtils.isBlank(f))
            return null;
        // The finder value must be a fully qualified class implementing IFinder with a public
        // no-argument constructor. A new instance is made on each call, and a result that is not a
        // JSONObject fails the cast.
        Class t = Class.forName(f);
        IFinder fi = (IFinder) t.newInstance();
        JSONObject c = (JSONObject) fi.getObject(request, response, columnFinder);
        return c;
    }

    /**
     * 根据ActionFinder和requests请求，获取ActionFinder定义的Action
     *
     * @param request      ServletRequest请求对象
     * @param response     ServletResponse请求对象
     * @param actionFinder ActionFinder配置对象
     * @return 返回Action对象，如果取不到就返回null
     * @throws Exception
     */
    public static JSONObject getAction(ServletRequest request, ServletResponse response, JSONObject actionFinder) throws Exception {
        String f = actionFinder.optString("finder");
        if (StringUtils.isBlank(f))
            return null;
        Class t = Class.forName(f);
        IFinder fi = (IFinder) t.newInstance();
        JSONObject c = (JSONObject) fi.getObject(request, response, actionFinder);
        return c;
    }
}
