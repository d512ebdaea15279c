/*
 * Wraps two operations of an external SOAP service used to sync basic data in steps: GetMaxId
 * reports the largest changed id after a given last id, and GetBasicData fetches records of one
 * type between a last id and a max id. Each method builds a new Axis Call to the URL from
 * AngJieInterfaceUtil, sends every argument as an xsd:string, and merges the string return with
 * named out-parameters into a JSON object string. Nothing is kept between calls.
 */
package net.taltevan.thirdinterface.angjie.webService.impl;

import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import net.taltevan.thirdinterface.angjie.common.AngJieInterfaceUtil;
import net.taltevan.thirdinterface.angjie.webService.service.IAngJieBasicInfoService;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.json.JSONObject;

/**
 *  结算基础信息接口实现
  */
public class AngJieBasicInfoServiceImpl implements IAngJieBasicInfoService {
    /**
     * 获取判断变化LastId(最大值)
     * @param type 基础信息类型
     * @param nLastId 上次的Id
     * @return {"strRet":"...","message":"...","nMaxId":"..."}
     * @throws Exception 调用失败时
     */
    @Override
    public String getAngJieLastMaxInfoId(String type,int nLastId) throws Exception {
        try{
            // The remote parameters are declared as xsd:string, so the int goes out as its decimal
            // text, e.g. 120 becomes "120".
            String nLastIdstr=String.valueOf(nLastId);
            String webServiceUrl= AngJieInterfaceUtil.getWebServiceUrl();
            Service service = new Service();
            Call call = (Call)service.createCall();
            call.setTargetEndpointAddress(new URL(webServiceUrl));
            call.setSOAPActionURI("urn:wcfEC/GetMaxId");
            call.setOperationName(new QName("","GetMaxId"));
            call.addParameter("strType", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("strLastId",XMLType.XSD_STRING,ParameterMode.IN);
            call.setReturnType(XMLType.XSD_STRING);
            // The array order must match the addParameter order above, because Axis binds the
            // values by position.
            String strRet = (String)call.invoke(new Object[]{type,nLastIdstr});
            // Out-parameters can only be read from this map after invoke has run; keys are
            // unqualified QNames.
            Map resultMap=call.getOutputParams();//获取执行结果集
            JSONObject result=new JSONObject();
            result.put("strRet",strRet);
            result.put("message",resultMap.get(new QName("","message")));
            // The remote strMaxId is exposed under nMaxId; org.json drops a key whose value is
            // null, so a missing out-parameter is left out of the result.
            result.put("nMaxId",resultMap.get(new QName("","strMaxId")));
            return result.toString();
        }catch (Exception ex){
            ex.printStackTrace();
            throw new  Exception("获取判断变化数据最大Id失败，失败原因："+ex.getMessage());
        }
    }

    /**
     * 获取基础信息列表
     * @param type 基础信息类型
     * @param nLastId 上次的Id
     * @param nGetCount 获取数量
     * @param nGetMaxId 获取的最大Id
     * @return {"strRet":"...","message":"...","nRetMaxId":"...","jsonData":"..."}
     * @throws Exception 调用失败时
     */
    @Override
    public String getAngJieBasicsInfo(String type,int nLastId,int nGetCount,int nGetMaxId) throws Exception {
        try{
            String nLastIdstr=String.valueOf(nLastId);
            String nGetCountstr=String.valueOf(nGetCount);
            String nGetMaxIdstr=String.valueOf(nGetMaxId);
            String webServiceUrl= AngJieInterfaceUtil.getWebServiceUrl();
            Service service = new Service();
            Call call = (Call)service.createCall();
            call.setTargetEndpointAddress(new URL(webServiceUrl));
            call.setSOAPActionURI("urn:wcfEC/GetBasicData");
            call.setOperationName(new QName("","GetBasicData"));
            call.addParameter("strType", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("strLastId",XMLType.XSD_STRING,ParameterMode.IN);
            call.addParameter("strGetCount", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("strGetMaxId",XMLType.XSD_STRING,ParameterMode.IN);
            call.setReturnType(XMLType.XSD_STRING);
            // With nLastId 0, nGetCount 100 and nGetMaxId 500, the strings "0", "100" and "500"
            // follow the type in that order.
            String strRet = (String)call.invoke(new Object[]{type,nLastIdstr,nGetCountstr,nGetMaxIdstr});
            Map resultMap=call.getOutputParams();//获取执行结果集
            JSONObject result=new JSONObject();
            result.put("strRet",strRet);
            result.put("message",resultMap.get(new QName("","message")));
            result.put("nRetMaxId",resultMap.get(new QName("","nRetMaxId")));
            // JsonData is copied under jsonData as returned, without being parsed.
            result.put("jsonData",resultMap.get(new QName("","JsonData")));
            return result.toString();
        }catch (Exception ex){
            ex.printStackTrace();
            // The type is put into the message so the failure names which data set could not be
            // fetched; the cause itself is not chained.
            throw new  Exception("获取"+type+"基础数据失败，失败原因："+ex.getMessage());
        }
    }
}
