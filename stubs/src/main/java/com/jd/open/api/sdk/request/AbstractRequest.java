/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Map;
import java.util.TreeMap;

import com.jd.open.api.sdk.response.AbstractResponse;

/** Shared base of the requests: the API method name, the response class and the parameters that were set. */
public abstract class AbstractRequest<T extends AbstractResponse> {

    public abstract String getApiMethodName();

    @SuppressWarnings("unchecked")
    public Class<T> getResponseClass() {
        return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /** The fields that were set, by their snake_case names (wareId is sent as ware_id). */
    public Map<String, Object> getParams() {
        Map<String, Object> params = new TreeMap<String, Object>();
        for (Field f : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                f.setAccessible(true);
                Object value = f.get(this);
                if (value != null) {
                    params.put(f.getName().replaceAll("([A-Z])", "_$1").toLowerCase(), value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }
}
