package net.taltevan.isone.modules.sms.impl.masutil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

/**
 * 与云MAS交互工具类.
 */
public class MASUtil {

    /**
     * 0	成功	N/A
     * 1	系统错误	系统错误（服务器出现未知错误）
     * 2	未知错误	无
     * 3	操作频繁	上一条操作距离当前的时间间隔过短
     * 4	参数错误	1）非法参数 2）参数类型错误
     * 5	认证失败	1）用户名错误 2）IP地址不符合权限
     * 6	鉴权失败	1）鉴权失败 2）操作权限不足
     * 7	账户余额不足	账户余额小于执行操作对应的一条资费
     * 8	内部转码错误	T无
     * 9	通信协议错误	T无
     * 20	自定义错误	无
     *
     * 解析返回报文 response/head 下的各节点，返回 节点名 -> 文本 的映射
     * @param backData
     * @return
     * @throws Exception
     */
	public static Map<String,String> getMASBack(String backData) throws Exception{
        // Selects every child element of response/head.
        String selectNodeName = "//response/head/*";
        return parseReturnDataResult(backData,selectNodeName);
    }

	/**
	 * 解析返回报文 response/body 下的各节点，返回 节点名 -> 文本 的JSON对象
	 * 
	 * @param backData
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getBackMsgId(String backData) throws Exception{
		String selectNodeName = "//response/body/*";
		return parseReturnDataArray(backData, selectNodeName);
	}
	
	/**
	 * 按XPath选取节点，以节点名为key、节点文本为value放入Map；backData为空时返回空Map
	 * 
	 * @param backData
	 * @param selectNodeName
	 * @throws Exception
	 */
	public static Map<String,String> parseReturnDataResult(String backData
			, String selectNodeName ) throws Exception{
		Map<String,String> resultMap = new HashMap<String, String>();
		// Null or blank input returns an empty map without parsing.
		if (StringUtils.isNotBlank(backData)) {
			SAXReader reader = new SAXReader();
			// Any reply that contains a DOCTYPE is rejected with an exception, so entity
			// declarations are never processed.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// The text is read as characters, so no charset conversion takes place.
			StringReader input = new StringReader(backData);
			Document doc = reader.read(input);
			List<Node> nodeList = doc.selectNodes(selectNodeName);
			for(Node node : nodeList){
				// Keys are element names, so a repeated child name keeps only the text of the last
				// one.
				resultMap.put(node.getName(), node.getText());
			}
		}
		return resultMap;
	}

	/**
	 * 按XPath选取节点，以节点名为key、节点文本为value放入JSON对象，空白文本记为空串；backData为空时返回空对象
	 * 
	 * @param backData
	 * @param selectNodeName
	 * @throws Exception
	 */
	public static JSONObject parseReturnDataArray(String backData,
			String selectNodeName) throws Exception {
		JSONObject result = new JSONObject();
		String txt;
		if (StringUtils.isNotBlank(backData)) {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			StringReader input = new StringReader(backData);
			Document doc = reader.read(input);
			List<Node> nodeList = doc.selectNodes(selectNodeName);
			for (Node node : nodeList) {
				// Whitespace-only text becomes "", so stored values are never blank padding.
				txt = StringUtils.isBlank(node.getText())?"":node.getText();
				// put replaces the value on a repeated name, as in the map version.
				result.put(node.getName(), txt);
			}
		}
		return result;
	}
}
