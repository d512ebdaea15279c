/*
 * Body tag that trims its body text, converts it with TextUtil.getJavascriptFromHtml, and writes
 * the result in place of the body. With no body, an empty string is converted.
 */
package net.taltevan.isone.tags.html;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import net.taltevan.isone.commons.TextUtil;

/**
 * - 如果需要在javascript中显示网页代码，一不留神就会弄错。
 * - 这里用这个工具方便搞定！
 */
public class Html2JavascriptTag extends BodyTagSupport {

    public int doEndTag() throws JspException {
        //得到标签体内容的字符串
        String s = bodyContent == null ? "" : bodyContent.getString().trim();
        s = TextUtil.getJavascriptFromHtml(s);
        //直接用JspWriter对象内容进行打印
        try {
            pageContext.getOut().write(s);
        } catch (IOException ex1) {
            //处理异常
            ex1.printStackTrace();
        }
        //该方法返回EVAL_PAGE以继续处理页面其余部分
        return EVAL_PAGE;
    }
}
