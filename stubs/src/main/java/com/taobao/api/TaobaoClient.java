/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api;

public interface TaobaoClient {

    <T extends TaobaoResponse> T execute(TaobaoRequest<T> request) throws ApiException;

    <T extends TaobaoResponse> T execute(TaobaoRequest<T> request, String session) throws ApiException;
}
