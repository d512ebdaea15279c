/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

import com.jd.open.api.sdk.domain.kuaiche.AccountJosService.AccountVO;
import com.jd.open.api.sdk.response.AbstractResponse;

public class KuaicheAccountGetResponse extends AbstractResponse {
    private AccountVO account;

    public AccountVO getAccount() {
        return account;
    }
}
