/* Stand-in for the Suning open SDK (not served by Maven Central): only the members this project calls. */
package com.suning.api.entity.transaction;

import com.suning.api.SuningResponse;

public class OrderselfdistAddResponse extends SuningResponse {
}
