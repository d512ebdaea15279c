package net.taltevan.thirdinterface.wangyilogin.t4j.org.json;

import java.io.Writer;

/**
 * This package's JSON writer: the same as the Kaixin client's.
 */
public class JSONWriter extends net.taltevan.thirdinterface.kaixin.json.JSONWriter {

    public JSONWriter(Writer w) {
        super(w);
    }
}
