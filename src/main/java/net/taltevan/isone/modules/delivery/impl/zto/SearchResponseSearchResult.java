package net.taltevan.isone.modules.delivery.impl.zto;

import javax.xml.namespace.QName;

import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.AnyContentType;
import org.apache.axis.message.MessageElement;

/**
 * Result of the ZTO Search operation: a .NET DataSet, kept as its raw elements (the schema, then
 * the data).
 */
public class SearchResponseSearchResult implements AnyContentType, java.io.Serializable {
    private static final TypeDesc TYPE_DESC = new TypeDesc(SearchResponseSearchResult.class, true);

    static {
        TYPE_DESC.setXmlType(new QName("http://tempuri.org/", ">SearchResponse>SearchResult"));
    }

    private MessageElement[] _any;

    /**
     * Lets Axis put the DataSet's elements into _any.
     */
    public static TypeDesc getTypeDesc() {
        return TYPE_DESC;
    }

    public MessageElement[] get_any() {
        return _any;
    }

    public void set_any(MessageElement[] _any) {
        this._any = _any;
    }
}
