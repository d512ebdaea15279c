/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.order;

public class PrintResult {
    private String htmlContent;
    private String imageData;

    public String getHtmlContent() {
        return htmlContent;
    }

    public String getImageData() {
        return imageData;
    }
}
