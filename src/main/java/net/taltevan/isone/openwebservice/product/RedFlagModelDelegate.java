package net.taltevan.isone.openwebservice.product;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RedFlagModelDelegate extends Remote {

    /**
     * 电销模式下
     * 销售/退货
     * type	端口参数，判断是销售还是反销售	0x00	销售
     0x03	反销售
     mid	商户编号	merchant_code:后台给出的商户号
     oid	订单号	order_code:当前商户订单在接入商的唯一编码，保证唯一
     linkIp	用户端外部IP
     pid	电销员工编号	Staff_id :取得计算机流水号
     stype	销售单类型	0x00	或
     1.赠品
     0x01   2.正品
     sWTXML	销售商品信息编码	goodsInfo的XML格式字符串内容进行base64转换
     mac	macStr的MD5验签
     */
    RedFlagEntity saleNegativeByElectric(String sWTXML, String macStr) throws RemoteException;
}
