/*
 * Custom JSP tag that, when it starts, looks up a renderer by the renderer key in the shared map,
 * renders a copy of it with this page's context, and writes the returned HTML. The body and the
 * rest of the page are always evaluated.
 */
package net.taltevan.isone.tags.dynaattr;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.json.JSONObject;

public class DynaAttrTag extends TagSupport {

    private String renderer = "1";
    private JSONObject attr;
    private JSONObject attrValue;

    public void setRenderer(String render) {
        this.renderer = render;
    }

    public void setAttr(JSONObject attr) {
        this.attr = attr;
    }

    public void setAttrValue(JSONObject attrValue) {
        this.attrValue = attrValue;
    }

    public void otherDoStartTagOperations() throws JspTagException {
        try {
            String html = "无法显示";
            // A null attr, or one with no type string, gives null, so the fixed message is written
            // and no renderer is looked up.
            String attrType = attr == null ? null : attr.optString("type", null);
            if (attrType == null) {
                pageContext.getOut().write("属性类型未知。");
                return;
            }
            // 使用系统中注册的渲染器的副本进行渲染
            IDynaAttrRenderer render = (IDynaAttrRenderer) DynaAttrRendererEngine.renderers.get(this.renderer);
            // The registered instance is cloned so that the page context set here stays off the
            // shared instance. If no renderer is found for the key, the fallback text is written
            // instead.
            if (render != null) {
                render = render.clone();
                render.setPageContext(pageContext);
                html = render.show(attr, attrValue);
            }
            pageContext.getOut().write(html);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean theBodyShouldBeEvaluated() {
        return true;
    }

    public void otherDoEndTagOperations() {
    }

    public boolean shouldEvaluateRestOfPageAfterEndTag() {
        return true;
    }

    /**
     * Runs the render step first, then includes the body because theBodyShouldBeEvaluated returns
     * true.
     */
    public int doStartTag() throws JspException {
        otherDoStartTagOperations();
        if (theBodyShouldBeEvaluated()) {
            return EVAL_BODY_INCLUDE;
        } else {
            return SKIP_BODY;
        }
    }

    public int doEndTag() throws JspException, JspException {
        otherDoEndTagOperations();
        if (shouldEvaluateRestOfPageAfterEndTag()) {
            return EVAL_PAGE;
        } else {
            return SKIP_PAGE;
        }
    }
}
