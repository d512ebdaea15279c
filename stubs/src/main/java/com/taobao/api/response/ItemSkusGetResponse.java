/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;

public class ItemSkusGetResponse extends TaobaoResponse {
}
