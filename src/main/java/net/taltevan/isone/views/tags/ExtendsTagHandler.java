package net.taltevan.isone.views.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Layout inheritance: the body (override and putin tags) records its contents for named blocks,
 * then the parent page given by name is included, and its block tags write those contents in
 * place of their own.
 */
public class ExtendsTagHandler extends TagSupport {
	private static final long serialVersionUID = 1L;
	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public int doStartTag() throws JspException {
		return Tag.EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		try {
			pageContext.include(name);
		} catch (Exception e) {
			throw new JspException("include of parent page " + name + " failed", e);
		}
		return Tag.EVAL_PAGE;
	}
}
