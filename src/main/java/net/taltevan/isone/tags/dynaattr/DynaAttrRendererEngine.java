/*
 * Holds the renderer map in a static field that every instance and tag shares.
 */
package net.taltevan.isone.tags.dynaattr;

import java.util.Map;

public class DynaAttrRendererEngine {

    public static Map renderers;

    public void setRenderers(Map renderers) {
        DynaAttrRendererEngine.renderers = renderers;
    }
}
