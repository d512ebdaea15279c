/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.domain;

public class Picture {

    private String picturePath;

    public String getPicturePath() {
        return picturePath;
    }
}
