/*
 * Keeps each merchant's Config as JSON bytes in the pigeon flex object store, under a name built
 * from the merchant id. Saving and loading use the same name, so a config saved for an id is read
 * back for that id.
 */
package net.taltevan.isonepayclient.service.impl;

import net.taltevan.isonepayclient.bean.Config;
import net.taltevan.isonepayclient.service.IConfigService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.util.CommonTools;

public class NormalConfigService implements IConfigService {
    /**
     * Must be set before either method is called, since both go through its flex object factory.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }


    /**
     * The id is appended unchanged, so "m_100" gives "isonePayConfig_m_100".
     */
    String getConfigName(String mid) {
        return "isonePayConfig_" + mid;
    }

    public void saveConfig(String merchantId, Config config) throws Exception {
        pigeon.getFlexObjectFactory().saveBytes(getConfigName(merchantId), CommonTools.beanToJson(config));
    }

    public Config getConfig(String mid) throws Exception {
        return CommonTools.getObject(getConfigName(mid), Config.class, pigeon.getFlexObjectFactory());
    }
}
