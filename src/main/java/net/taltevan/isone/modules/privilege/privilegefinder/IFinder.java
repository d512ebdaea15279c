package net.taltevan.isone.modules.privilege.privilegefinder;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.json.JSONObject;

public interface IFinder {

    /**
     * 通过request参数获取对象
     *
     * @param request  ServletRequest请求对象
     * @param response ServletResponse请求对象
     * @param finder   Finder配置对象
     * @return 返回Object对象，如果取不到就返回null
     * @throws Exception
     */
    Object getObject(ServletRequest request, ServletResponse response, JSONObject finder) throws Exception;
}
