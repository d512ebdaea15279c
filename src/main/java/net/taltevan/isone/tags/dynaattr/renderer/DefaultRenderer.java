/*
 * Renders a dynamic attribute by placing attr and attrValue in request scope and including the
 * page that renderFiles maps to the attribute's type. Output reaches the page through that
 * include, so show returns an empty string. A clone gets the same renderFiles map but no page
 * context, which the caller must set before calling show.
 */
package net.taltevan.isone.tags.dynaattr.renderer;

import java.util.Map;

import javax.servlet.jsp.PageContext;

import net.taltevan.isone.tags.dynaattr.IDynaAttrRenderer;

import org.json.JSONObject;

/**
 * @see IDynaAttrRenderer
 */
public class DefaultRenderer implements IDynaAttrRenderer {

    protected PageContext pageContext;
    private Map renderFiles;

    @Override
    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    @Override
    public IDynaAttrRenderer clone() {
        DefaultRenderer renderer = new DefaultRenderer();
        renderer.setRenderFiles(this.renderFiles);
        return renderer;
    }

    public void setRenderFiles(Map renderFiles) {
        this.renderFiles = renderFiles;
    }

    public Map getRenderFiles() {
        return renderFiles;
    }

    @Override
    public String show(JSONObject attr, JSONObject attrValue) {
        if (attr == null) {
            return "";
        }
        pageContext.setAttribute("attr", attr.getObjectMap(), PageContext.REQUEST_SCOPE);
        // If attrValue is null, any attrValue set earlier in the same request is removed.
        if (attrValue != null) {
            pageContext.setAttribute("attrValue", attrValue.getObjectMap(), PageContext.REQUEST_SCOPE);
        } else {
            pageContext.removeAttribute("attrValue", PageContext.REQUEST_SCOPE);
        }
        try {
            // A type with no mapped page includes nothing; getString throws if type is absent, and
            // the catch below prints it.
            if (getRenderFiles().get(attr.getString("type")) != null) {
                String strFilePath = (String) getRenderFiles().get(attr.getString("type"));
                pageContext.include(strFilePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
