/*
 * Holds one process-wide environment: a map of named attributes and a Spring application context,
 * reached through the static env field. createInstance builds it on the first call and returns the
 * same instance afterwards, so callers share one attribute map.
 */
package net.taltevan.isone.base.init;

import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;

import org.springframework.context.ApplicationContext;

public class Environment {

    private Map attributes = new ConcurrentHashMapExt<String, Object>();

    // Global System Environment Object
    public static Environment env;
    private ApplicationContext appCtx;

    public Environment() throws Exception {
    }

    /**
     * 取得Env
     */
    public static Environment getEnv() {
        return env;
    }

    public static Environment createInstance() throws Exception {
        if (getEnv() != null) return getEnv();
        env = new Environment();
        return env;
    }

    /**
     * 将值放进Env（与Map中的attributes配合），值为null时移除该key
     */
    public void setAttribute(String key, Object value) {
        if (null == value) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    /**
     * 取得key对应的值
     */
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Returns null both when no context has been set and when the lookup throws, so a null result
     * does not tell which case happened.
     */
    public Object getBean(String name) {
        try {
            if (getAppCtx() == null) {
                return null;
            }
            return getAppCtx().getBean(name);
        } catch (Exception e) {
            return null;
        }
    }

    public void setAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    public ApplicationContext getAppCtx() {
        return appCtx;
    }

}
