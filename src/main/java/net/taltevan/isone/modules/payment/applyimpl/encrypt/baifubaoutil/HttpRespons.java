/*
 * Plain holder for an HTTP status code and decoded body text, filled by HttpRequester; code is 0
 * and content is null until set.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.baifubaoutil;

/**
 * HttpRequester的应答
 */
public class HttpRespons {

    private int code;
    private String content;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
