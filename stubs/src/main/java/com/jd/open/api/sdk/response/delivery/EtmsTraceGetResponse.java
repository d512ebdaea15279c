/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.delivery;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class EtmsTraceGetResponse extends AbstractResponse {
    private List<TraceApiDto> traceApiDtos;

    public List<TraceApiDto> getTraceApiDtos() {
        return traceApiDtos;
    }
}
