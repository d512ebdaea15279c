/*
 * Renders a named block in a JSP. If an earlier putin or override tag stored content in a request
 * attribute under this name, that content is written in place of the body. Otherwise the body is
 * output unchanged.
 */
package net.taltevan.isone.views.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class BlockTagHandler extends TagSupport {
	private static final long serialVersionUID = -8246166191638588615L;
	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public int doStartTag() throws JspException {
		// The body is skipped when replacement content exists, and doEndTag writes that content
		// instead.
		return getRewriteContent() == null ? Tag.EVAL_BODY_INCLUDE
				: Tag.SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		String content = getRewriteContent();
		if (content == null) {
			return Tag.EVAL_PAGE;
		} else
			try {
				pageContext.getOut().write(content);
			} catch (IOException e) {
				throw new JspException(
						"write overridedContent occer IOException,block name:"
								+ name, e);
			}
		return Tag.EVAL_PAGE;
	}

	/**
	 * Putin content is checked before override, so a pending putin value is used first.
	 */
	private String getRewriteContent() {
		String varName = Utils.getRewriteVariableName(name,
				Utils.REWRITE_TYPE_PUTIN);
		String value = (String) pageContext.getRequest().getAttribute(
				varName);
		
		if (value == null) {
			varName = Utils.getRewriteVariableName(name,
					Utils.REWRITE_TYPE_OVERRIDE);
			value = (String) pageContext.getRequest().getAttribute(
					varName);
		}
		return value;
	}
}
