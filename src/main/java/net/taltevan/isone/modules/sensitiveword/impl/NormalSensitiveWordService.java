/*
 * Persists the sensitive-word JSON as text content under the fixed id "sensitiveWords" in the
 * pigeon engine and reads it back. Saving a non-null object at once rebuilds the filter patterns
 * in SensitiveWordUtil, which loads through the modules engine's service rather than from the
 * argument.
 */
package net.taltevan.isone.modules.sensitiveword.impl;

import net.taltevan.isone.modules.sensitiveword.ISensitiveWordService;
import net.taltevan.isone.modules.sensitiveword.SensitiveWordUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalSensitiveWordService implements ISensitiveWordService {

    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }


    public String getId() throws Exception {
        return "sensitiveWords";
    }

    @Override
    public void saveSensitiveWord(JSONObject jSensitiveWord) throws Exception {
        if (jSensitiveWord == null) {
            return;
        }
        String id = getId();
        pigeon.getFlexObjectFactory().saveContent(id, jSensitiveWord.toString());
        SensitiveWordUtil.initPattern();
    }

    @Override
    public JSONObject getSensitiveWord() throws Exception {
        String id = getId();
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // A blank or absent record returns null, which initPattern treats as keeping its previous
        // word list; malformed text makes the JSONObject constructor throw.
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }


}
