/*
 * Stores a named block's body in the request as putin content, for a later override to append or
 * for a block tag to render. This takes effect only inside an ExtendsTagHandler ancestor, and it
 * does nothing once an override for the name exists.
 */
package net.taltevan.isone.views.tags;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.lang.StringUtils;

public class PutinTagHandler extends BodyTagSupport {
	private static final long serialVersionUID = -8379959647039117369L;
	private String name; 
	ServletRequest request = null;
	public void setName(String name) {
		this.name = name;
	}

	public int doStartTag() throws JspException {
		request = pageContext.getRequest();
		return isOverrided() ? Tag.SKIP_BODY : BodyTag.EVAL_BODY_BUFFERED;
	}

	public int doEndTag() throws JspException {
		Tag parent = findAncestorWithClass(this, ExtendsTagHandler.class);
		if (parent == null)
			return Tag.EVAL_PAGE;

		if (isOverrided()) {
			return Tag.EVAL_PAGE;
		}

		// 若已有putin内容，则追加到原内容之后
		String strValue = "";
		String putinVal = checkPutin();
		// Repeated putins accumulate with the newest body first: after "X" is stored, a second
		// putin with body "Y" stores "YX".
		if (StringUtils.isNotBlank(putinVal)) {
			strValue = putinVal;
			BodyContent b = this.getBodyContent();
			if (b != null) {
				StringBuffer value = new StringBuffer(b.getString());
				value.append(putinVal);
				strValue = value.toString();
			}
		} else {
			BodyContent b = this.getBodyContent();
			if (b != null) strValue = b.getString();
		}
		String varName = Utils.getRewriteVariableName(name,
				Utils.REWRITE_TYPE_PUTIN);
		pageContext.getRequest().setAttribute(varName, strValue);

		return Tag.EVAL_PAGE;
	}
	
	private boolean isOverrided() {
		String varName = Utils.getRewriteVariableName(name,
				Utils.REWRITE_TYPE_OVERRIDE);
		return request.getAttribute(varName) != null;
	}

	private String checkPutin() {
		String varName = Utils.getRewriteVariableName(name,
				Utils.REWRITE_TYPE_PUTIN);
		return (String) request.getAttribute(varName);
	}

}
