/*
 * Stores and loads one Config per merchant, keyed by the merchant id given.
 */
package net.taltevan.isonepayclient.service;

import net.taltevan.isonepayclient.bean.Config;

public interface IConfigService {
    void saveConfig(String merchantId, Config config) throws Exception;

    Config getConfig(String merchantId) throws Exception;
}
