/*
 * Declares a yes-or-no check for one app id per merchant and a list of App objects for a merchant.
 */
package net.taltevan.isone.modules.merchant;

import java.util.List;

import net.taltevan.is1.appmarket.bean.App;

public interface IMerchantRightsService {
    public boolean isAppAvailable(String merchantId, String appId) throws Exception;

    public List<App> getAvailableApps(String merchantId) throws Exception;
}
