/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.im;

import com.jd.open.api.sdk.domain.im.ApiService.ChatLogPage;
import com.jd.open.api.sdk.response.AbstractResponse;

public class ImPopChatlogGetResponse extends AbstractResponse {
    private ChatLogPage chatLog;

    public ChatLogPage getChatLog() {
        return chatLog;
    }
}
