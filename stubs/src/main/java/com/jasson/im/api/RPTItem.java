/* Stand-in for the Jasson IM/MAS SMS API (not served by Maven Central): only the members this project calls. */
package com.jasson.im.api;

public class RPTItem {
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
