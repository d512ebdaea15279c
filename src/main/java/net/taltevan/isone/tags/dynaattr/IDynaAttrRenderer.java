package net.taltevan.isone.tags.dynaattr;

import javax.servlet.jsp.PageContext;

import org.json.JSONObject;

public interface IDynaAttrRenderer {

    /**
     * 显示本动态属性控件
     * @param attr 动态属性
     * @param attrValue 动态属性值
     * @return 本属性的HTML
     */
    public String show(JSONObject attr, JSONObject attrValue);

    /**
     * This is set on the clone before show runs, so show may read the page context.
     */
    public void setPageContext(PageContext pageContext);

    /**
     * 克隆自身,因为render会改变内部状态，所以client的时候需要跟系统里的render不是同⼀一个实例
     */
    public IDynaAttrRenderer clone();
}
