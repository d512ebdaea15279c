/*
 * Declares lookup of print templates per merchant and template type, and the choice of one current
 * template for each merchant and type pair.
 */
package net.taltevan.isone.modules.printtemplate;

import java.util.List;

import org.json.JSONObject;

public interface IPrintTemplateService {
    /**
     * These constants are the values passed as printTemplateType, which the implementation builds
     * into its list and record keys.
     */
    public String PrintTemplate_Type_OrderDeliveryBill = "OrderDeliveryBill";
    public String PrintTemplate_Type_OrderLogisticTagBill = "OrderLogisticTagBill";
    public String PrintTemplate_Type_OrderReimburseBill = "OrderReimburseBill";
    public String PrintTemplate_Type_OrderLogisticBill = "OrderLogisticBill";

    public List<JSONObject> getPrintTemplates(String merchantId,String printTemplateType) throws Exception;
    public JSONObject getPrintTemplate(String printTemplateId) throws Exception;
    public JSONObject getCurrentPrintTemplate(String merchantId,String printTemplateType) throws Exception;
    public void setCurrentPrintTemplate(String merchantId,String printTemplateType,String printTemplateId) throws Exception;
}
