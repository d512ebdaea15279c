/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade;

public class AfsMessageOut {
    private String afsMessageId;
    private String afsServiceId;
    private String title;
    private String context;

    public String getAfsMessageId() {
        return afsMessageId;
    }

    public String getAfsServiceId() {
        return afsServiceId;
    }

    public String getTitle() {
        return title;
    }

    public String getContext() {
        return context;
    }
}
