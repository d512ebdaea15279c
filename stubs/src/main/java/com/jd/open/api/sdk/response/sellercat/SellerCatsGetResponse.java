/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.sellercat;

import java.util.List;
import com.jd.open.api.sdk.domain.sellercat.ShopCategory;
import com.jd.open.api.sdk.response.AbstractResponse;

public class SellerCatsGetResponse extends AbstractResponse {
    private List<ShopCategory> shopCatList;

    public List<ShopCategory> getShopCatList() {
        return shopCatList;
    }
}
