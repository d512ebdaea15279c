/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api;

/**
 * A TOP API call. Its fields are the call's parameters; DefaultTaobaoClient names the method and the
 * parameters after the class and its fields (ItemSkuGetRequest.numIid is taobao.item.sku.get, num_iid).
 */
public interface TaobaoRequest<T extends TaobaoResponse> {
    Class<T> getResponseClass();
}
