/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.im.ApiService;

import java.util.List;

public class ChatLogPage {
    private List<ChatLog> chatList;

    public List<ChatLog> getChatList() {
        return chatList;
    }
}
