/* Stand-in for the maker's saasadmin library (not served by any registry): only the members this project calls. */
package net.taltevan.saasadmin.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.pigeon.flexobject.IFlexObjectFactory;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

/** Bean storage helpers; the work is pigeon's CommonTools. */
public class Util {
    public static byte[] beanToJson(Object bean) throws IOException {
        return CommonTools.beanToJson(bean);
    }

    public static <T> T getObject(String id, Class<T> clazz, IFlexObjectFactory factory) throws IOException {
        return CommonTools.getObject(id, clazz, factory);
    }

    public static <T> List<T> getObjects(ISortList list, int from, int num, Class<T> clazz, IFlexObjectFactory factory) throws IOException {
        return CommonTools.getObjects(list, from, num, clazz, factory);
    }

    public static List<String> getIds(List<SortListObject> objects) {
        List<String> ids = new ArrayList<String>();
        for (SortListObject o : objects) {
            ids.add(o.getObjid());
        }
        return ids;
    }
}
