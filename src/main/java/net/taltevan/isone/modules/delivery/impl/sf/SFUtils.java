/*
 * Builds mailnoQuery request XML and turns the route reply XML into a flat list of maps. getInfoSF
 * walks orders, order, steps and step, producing one map per step under the keys bill, cdate,
 * ctime and Process. A reasoncode element instead fills one extra map whose Process text comes
 * from sendStatus. Parse failures are printed, and whatever was collected up to that point is
 * returned.
 */
package net.taltevan.isone.modules.delivery.impl.sf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SFUtils {

    /**
     * Keys of the maps returned by getInfoSF. bill holds the order's mailno, or the reason code
     * for error replies.
     */
    static public final String bill = "bill";//订单号
    static public final String cdate = "cdate";//日期
    static public final String ctime = "ctime";//时间
    static public final String Process = "Process";//进度

    /**
     * Arguments are placed into the XML text as given, in a fixed element order, with a single
     * order element per request.
     */
    public static String sendSF(String tracking_type, String custid, String language, String checkword, String track_number) {
        try {
            String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mailnoQuery>" +
                    "<tracking_type>" + tracking_type + "</tracking_type>" +
                    "<custid>" + custid + "</custid>" +
                    "<language>" + language + "</language>" +
                    "<checkword>" + checkword + "</checkword>" +
                    "<orders><order track_number='" + track_number + "'/></orders>" +
                    "</mailnoQuery>";

            return message;
        } catch (Exception e) {
        }
        return null;
    }

    public static List<Map> getInfoSF(String xml) {
        InputStream stream = null;
        Map info = null;
        List reList = new ArrayList();
        try {

            // The reply is read as UTF-8 bytes whatever encoding its declaration names.
            stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            //1、 创建DocumentBuilderFactory工厂
            DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
            //不解析DOCTYPE及外部实体
            domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            domfac.setExpandEntityReferences(false);
            //2、 创建DocumentBuilder
            DocumentBuilder dombuilder = null;
            dombuilder = domfac.newDocumentBuilder();
            //3、创建Document
            Document doc = dombuilder.parse(stream);
            doc.getDocumentURI();
            //4、得到根元素
            Element root = doc.getDocumentElement();
            //5、得到子元素节点列表。
            NodeList books = root.getChildNodes();
            if (books != null) {
                // This map only receives a reasoncode entry; the step maps are built separately.
                info = new HashMap();
                for (int i = 0; i < books.getLength(); i++) {
                    Node book = books.item(i);
                    String orders = book.getNodeName();
                    if (orders.equals("orders")) {
                        for (Node order = book.getFirstChild(); order != null; order = order.getNextSibling()) {
                            if (order.getNodeType() == Node.ELEMENT_NODE) {
                                // mailno is read from every element child of orders before its
                                // name is checked.
                                String mailno = order.getAttributes().getNamedItem("mailno").getNodeValue();//order表中存在的属性
                                String name = order.getNodeName();
                                if (name.equals("order")) {
                                    for (Node steps = order.getFirstChild(); steps != null; steps = steps.getNextSibling()) {
                                        if (steps.getNodeType() == Node.ELEMENT_NODE) {
                                            String status = steps.getNodeName();
                                            if (status.equals("steps")) {
                                                for (Node step = steps.getFirstChild(); step != null; step = step.getNextSibling()) {
                                                    if (step.getNodeType() == Node.ELEMENT_NODE) {
                                                        // Every element child of steps adds a map to the
                                                        // list; a child not named step yields a map holding
                                                        // only bill.
                                                        Map info1 = new HashMap();
                                                        info1.put("bill", mailno);
                                                        String substep = step.getNodeName();
                                                        if (substep.equals("step")) {
                                                            String remark = "";
                                                            for (Node field = step.getFirstChild(); field != null; field = field.getNextSibling()) {

                                                                if (field.getNodeName().equals("acceptTime")) {
                                                                    String acceptTime = field.getTextContent();
                                                                    // The date and time are split on two spaces. "A  B"
                                                                    // gives cdate "A" and ctime "B"; with a single space
                                                                    // the whole text goes to cdate and ctime is absent.
                                                                    String[] timeArray = acceptTime.split("  ");
                                                                    info1.put("cdate", timeArray[0]);
                                                                    if (timeArray.length > 1) {
                                                                        info1.put("ctime", timeArray[1]);
                                                                    }

                                                                }
                                                                if (field.getNodeName().equals("acceptAddress")) {
                                                                    // The address assigns remark while the remark field
                                                                    // appends to it. Address "X" followed by remark "Y"
                                                                    // gives Process "X Y"; if the remark comes first,
                                                                    // the address overwrites it.
                                                                    remark = field.getTextContent() + " ";
                                                                }
                                                                if (field.getNodeName().equals("remark")) {
                                                                    remark += field.getTextContent();

                                                                }
                                                            }
                                                            info1.put("Process", remark);
                                                        }
                                                        reList.add(info1);

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (orders.equals("reasoncode")) {
                        // The reason code is the text of the element's first child node.
                        String reasoncode = book.getFirstChild().getNodeValue();//book的NODE_ELEMENT类型下的文本
                        info.put("bill", reasoncode);
                        String remark = sendStatus(reasoncode);
                        info.put("Process", remark);
                    }
                }
                // The error map is appended only when a reasoncode was seen, and it always comes
                // after all step maps.
                if (info.size() > 0) {
                    reList.add(info);
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Never null: a parse failure still returns the maps collected so far, or an empty list.
        return reList;

    }

    /**
     * Maps a reason code to a message. The checks are independent ifs, and at most one can match.
     * "1007" yields an empty string, while any unlisted code, for example "9999", yields
     * "未知错误:9999"; a null code gives "未知错误:null".
     */
    public static String sendStatus(String state) {
        String restring = "";
        //01 请求参数错误
        if ("0101".equals(state)) {
            restring = "请求数据缺少必选项";
        }
        if ("0102".equals(state)) {
            restring = "请求参数中，关键字段的规则校验不合法";
        }

        if ("0103".equals(state)) {
            restring = "字段长度超";
        }
        //02 限制性错误
        if ("0201".equals(state)) {
            restring = "查询单号超过最大限制";
        }
        //10 校验性错误
        if ("1001".equals(state)) {
            restring = "校验错误：IP 未授权";
        }
        if ("1002".equals(state)) {
            restring = "校验错误：服务（功能）未授权";
        }
        if ("1003".equals(state)) {
            restring = "校验错误：校验字段不合法";
        }
        if ("1004".equals(state)) {
            restring = "校验错误：无权访问相关数据";
        }
        if ("1005".equals(state)) {
            restring = "校验错误：查询次数超限制";
        }
        if ("1006".equals(state)) {
            restring = "校验错误：订单不存在";
        }
        if ("1008".equals(state)) {
            restring = "校验错误：订单号不能为空";
        }
        if ("1009".equals(state)) {
            restring = "校验错误：代收货款金额不能为空";
        }
        if ("1010".equals(state)) {
            restring = "校验错误：报价金额不能为空";
        }
        if ("1011".equals(state)) {
            restring = "校验错误";
        }
        //11 系统类错误
        if ("1101".equals(state)) {
            restring = "系统错误：系统发生数据错误或运行时异常";
        }
        if ("1102".equals(state)) {
            restring = "系统错误：运单号申请失败";
        }
        //1007 返回空串，其余未列出的代码为未知错误
        if (!(restring.length() >= 1) && !"1007".equals(state)) {
            restring = "未知错误:" + state;
        }

        return restring;
    }
}
