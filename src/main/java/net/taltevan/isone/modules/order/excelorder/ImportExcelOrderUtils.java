/*
 * Imports orders from the first sheet of an uploaded Excel workbook for one seller merchant.
 * readExcelContent fetches the file record, opens its stored file as an HTTP stream, and calls
 * loadOrderAttr to fill the column map in config and the channel values in orderAttr. It then
 * turns each data row into a ThirdOrder with its item groups, hands that to
 * ThirdOrderUtil.addOrder, and saves every per-row outcome and any file-level error as one text
 * log under the file id. The private addOrder builds and submits a complete order JSON from row
 * values: member lookup or creation, region resolution through getRegionId and getquId,
 * price-policy lookups, delivery, invoice, payment and channel data. The remaining helpers turn
 * POI cells into strings.
 */
package net.taltevan.isone.modules.order.excelorder;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.column.ColumnSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.openapi.CommonOrderUtil;
import net.taltevan.isone.modules.order.OrderExceptionInfoHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.thirdorder.ThirdOrderUtil;
import net.taltevan.isone.modules.order.thirdorder.bean.ThirdOrder;
import net.taltevan.isone.modules.order.thirdorder.bean.ThirdOrderItem;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.shoppingcart.bean.CartType;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImportExcelOrderUtils {
    /**
     * Standard values of the attr_order_001 order attribute, filled by loadOrderAttr. addOrder
     * matches a row's channel text against each value's name. The array stays empty until
     * loadOrderAttr finds the attribute, and while it is empty every non-blank channel is
     * rejected.
     */
    JSONArray orderAttr = new JSONArray();
    /**
     * Maps each order field name (loginId, name, mobile and so on) to a zero-based column index,
     * parsed from the order_excel_config content. optInt returns 0 for a missing key, so an
     * unmapped field is read from the first column.
     */
    JSONObject config = new JSONObject();
	private POIFSFileSystem fs;
	/**
	 * wb, sheet and row hold the workbook being read. Each readExcelContent call replaces them, so
	 * they describe only the most recent file.
	 */
	private Workbook wb;
    private Sheet sheet;
    private Row row;
    /**
     * Reads every data row of the file with the given id and creates one order per row for seller
     * sellMid. It never throws: all outcomes go into sb, which is saved as the import log for
     * fileId together with a time-keyed entry in the excel order log list. A failing row is
     * recorded and the next row is read; a failure before the row loop produces a single
     * file-level message.
     */
    public void readExcelContent(String fileId,String sellMid) {
    	StringBuffer sb= new StringBuffer();
    	InputStream fileStream = null;
    	JSONObject file=null;

        try {
        	
        	// getFile returns the file record, and the stream is opened from the full path of its
        	// fileId. The stream is null when that id is blank or the HTTP open fails.
        	file = IsoneBaseEngine.fileService.getFile(fileId);
            fileStream = getInputStream(file);      
            // This must run before the loop: it fills config with the column indexes and orderAttr
            // with the channel values. If it fails, config stays empty and the import stops with
            // an unconfigured-sheet error.
            loadOrderAttr();
            // With an empty config the catch below logs only the unconfigured message, whatever
            // else went wrong.
            if (config.length() == 0) throw new Exception("未配置excel");
          // WorkbookFactory detects the workbook format from the stream, so both older and newer
          // Excel formats are read. Only the first sheet is used.
          wb= WorkbookFactory.create(fileStream);
            sheet = wb.getSheetAt(0);
            // getLastRowNum is zero-based, so the loop from 1 to rowNum inclusive skips header row
            // 0 and still reaches the last row.
            int rowNum = sheet.getLastRowNum();
            // These variables hold only the current row's values and are overwritten for every
            // row.
            String loginId="",name="",mobile="",phone="",sheng="",shi="",qu="",address="",deliveryRuleId="",totalOrderPrice="",totalDeliveryPrice="",payId="",invoiceTypeKey="",invoiceTitle="",invoiceContent="",channelSource="";
            for (int i = 1; i <=rowNum; i++) {                   
                row = sheet.getRow(i);        
                if (row == null) continue;
                // Each field's column comes from config. getStringCellValue turns a missing cell
                // into an empty string, so trim never meets null and absent cells never throw
                // here.
                int index=config.optInt("loginId");
                loginId=getStringCellValue(row.getCell(index)).trim();
                index=config.optInt("name");
                name=getStringCellValue(row.getCell(index)).trim();
                index=config.optInt("mobile");
                mobile=getStringCellValue(row.getCell(index)).trim();
                index=config.optInt("phone");
                phone=getStringCellValue(row.getCell(index)).trim();
                index=config.optInt("sheng");
                sheng=getStringCellValue(row.getCell(index)).trim();
                index=config.optInt("shi");
                shi=getStringCellValue(row.getCell(index)).trim();
                index=config.optInt("qu");
                qu=getStringCellValue(row.getCell(index)).trim();
                index=config.optInt("address");
                address=getStringCellValue(row.getCell(index)).trim();             
                index=config.optInt("totalOrderPrice");
                totalOrderPrice=getStringCellValue(row.getCell(index)).trim();
                index=config.optInt("totalDeliveryPrice");
                totalDeliveryPrice=getStringCellValue(row.getCell(index)).trim();
                index=config.optInt("payId");
                payId=getStringCellValue(row.getCell(index)).trim();
                index=config.optInt("invoiceTypeKey");
                invoiceTypeKey=getStringCellValue(row.getCell(index)).trim();
                index=config.optInt("invoiceTitle");
                invoiceTitle=getStringCellValue(row.getCell(index)).trim();
                index=config.optInt("invoiceContent");
                invoiceContent=getStringCellValue(row.getCell(index)).trim();  
                index=config.optInt("channelSource");
                channelSource=getStringCellValue(row.getCell(index)).trim();  
                // A row with no receiver name and no province, city or district ends the whole
                // import: later rows are not read, even if they hold data. Blank values in the
                // other fields alone do not stop it.
                if(StringUtils.isBlank(name)&&StringUtils.isBlank(sheng)&&StringUtils.isBlank(shi)&&StringUtils.isBlank(qu)) break;
                List<ThirdOrderItem> thirdOrderItems = new ArrayList();
                String skuId="",amount="";
				String unitPrice="";
				String totalPrice="";
                // Item data begins at column index 15 and comes in groups of four cells: SKU code,
                // amount, unit price, total price. With one item, cells 15 to 18 are read and the
                // next check looks at cell 19. The loop stops at the first group whose first cell
                // is missing or blank, so an item placed after a gap is ignored.
                int j=15;
                while(true){
                	ThirdOrderItem thirdOrderItem= new ThirdOrderItem();
                	if (row.getCell(j)==null) break;
                	if (StringUtils.isNotBlank(getStringCellValue(row.getCell(j)))) {
                		skuId=getStringCellValue(row.getCell(j++)).trim();
                		amount=getStringCellValue(row.getCell(j++)).trim();
                        unitPrice = getStringCellValue(row.getCell(j++)).trim();
                        totalPrice = getStringCellValue(row.getCell(j++)).trim();
                        thirdOrderItem.setSkuId(skuId);
                		thirdOrderItem.setAmount(amount);
                		thirdOrderItem.setUnitPrice(unitPrice);
                        thirdOrderItem.setTotalPrice(totalPrice);
                		thirdOrderItems.add(thirdOrderItem);
                	}else {
                		break;
                	}
                }
                // ThirdOrder carries the raw cell texts; validation and conversion happen inside
                // ThirdOrderUtil.addOrder.
                ThirdOrder thirdOrder = new ThirdOrder();
                thirdOrder.setLoginId(loginId);
                thirdOrder.setName(name);
                thirdOrder.setMobile(mobile);
                thirdOrder.setPhone(phone);
                thirdOrder.setSheng(sheng);
                thirdOrder.setShi(shi);
                thirdOrder.setQu(qu);
                thirdOrder.setAddress(address);
                thirdOrder.setTotalOrderPrice(totalOrderPrice);
                thirdOrder.setTotalDeliveryPrice(totalDeliveryPrice);
                thirdOrder.setPayId(payId);
                thirdOrder.setInvoiceTypeKey(invoiceTypeKey);
                thirdOrder.setInvoiceTitle(invoiceTitle);
                thirdOrder.setInvoiceContent(invoiceContent);
                thirdOrder.setChannelSource(channelSource);
                thirdOrder.setThirdOrderItems(thirdOrderItems);
                // Source and seller are fixed for the whole file, not read from the row.
                thirdOrder.setOrderSource(OrderSource.importexcel);
                thirdOrder.setSellerMerId(sellMid);
                String orderId="";
                // Each row gets its own try, so a bad row only adds an error line. i+1 turns the
                // zero-based index into the row number shown in the spreadsheet; index 1, for
                // example, is reported as row 2. Lines are joined with </br>, so the log reads as
                // HTML.
                try {
                	orderId= ThirdOrderUtil.addOrder(thirdOrder);
                	 sb.append("第"+(i+1)+"行订单导入成功：订单id->"+orderId+"</br>");
                }catch (Exception e){
                	e.printStackTrace();
                	sb.append("第"+(i+1)+"行数据不正确：错误信息->"+e.getMessage()+"</br>");   
                }       
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (file != null) {
                System.out.print(file.optString("fileId"));
            }
            // The message depends on how far setup got. With no config only the unconfigured
            // message is logged. With an open stream it gives the file name and the exception
            // text. Without a stream it gives a system read error followed by the file id.
            if (config.length()>0) {
            	 if(fileStream!=null){
                 	if (file==null) {
    					sb.append("文件读取错误:文件id->"+fileId);
    				}else {
    					sb.append("文件读取错误:文件名->"+file.optString("fileName")+e.getMessage());
    				}       
                 } else {            
                 	sb.append("系统读取文件错误"+(file == null ? fileId : file.optString("fileId")));
                 }
            }else {
            	sb.append("未配置excel");
            }
          
        } finally {
            // The stream is closed here whether or not the rows were read, before the log is
            // written.
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the finally, so a log is written even when reading failed. setExcelOrderLog
        // stores the text under fileId, and the list entry points at the same id with a key built
        // from the current time in seconds. An error here is only printed, so the caller never
        // learns that the log was lost.
        try {  
        	IsoneOrderEngine.excelOrderService.setExcelOrderLog(fileId,sb.toString());
            ISortList iSortList= IsoneOrderEngine.excelOrderService.getExcelOrderLogs();
            SortListObject sortListObject = new SortListObject();
            sortListObject.setObjid(fileId);
            long time = System.currentTimeMillis() / 1000;
            String key = CommonTools.getRevertComparableString(time, 11);
            sortListObject.setKey(key);
            iSortList.add(sortListObject);
           
        }catch(Exception e) {
        	e.printStackTrace();
        }
        
    }
    
    /**
     * Builds and submits one order directly from row values and returns the new order id. The
     * checks run in order and the first failure throws with a Chinese message: receiver name, then
     * mobile or phone, then at least one region part, then a single region match, then the
     * address. Each item failure is rethrown with its SKU code, and a stock failure from the order
     * service comes back as an insufficient-stock message.
     */
    private String addOrder(String sellerMerId,String loginId,
    		String name,String mobile,String phone,
    		String sheng,String shi,String qu,
    		String address,String deliveryRuleId,
    		String totalOrderPriceStr,String totalDeliveryPriceStr,
    		String payId,String invoiceTypeKey,String invoiceTitle,String invoiceContent,String channelSource,List<Map<String, String>> itemList) throws Exception
    {
    	
    	String regionId="";
    	if (StringUtils.isBlank(name)) throw new Exception("收货人姓名不能为空");
    	if (StringUtils.isBlank(mobile)&&StringUtils.isBlank(phone)) throw new Exception("收货人电话或手机必须填一个");
    	if (StringUtils.isBlank(sheng)&&StringUtils.isBlank(shi)&&StringUtils.isBlank(qu)) throw new Exception("收货地区必须填写");
    	// Region lookup runs before the address check, so a row with a bad region and no address
    	// reports the region error.
    	regionId=getRegionId(sheng,shi,qu);
    	if (StringUtils.isBlank(address)) throw new Exception("收货人地址不能为空");
    	
    	JSONObject jUser = null;
    	// With no login id, a new member is created with login id import_ followed by the pinyin
    	// of the receiver name, created under user u_0 and put in group c_101. Any failure in
    	// these steps becomes a single member-creation error. With a login id, the member must
    	// already exist.
    	if (StringUtils.isBlank(loginId)) {
    		try {
    			loginId="import_"+CommonOrderUtil.converterToPinYin(name);
        		 jUser = new JSONObject();
        		String ran = "";
                String passran="";
                String passwordsha="";
               
                ran = String.valueOf(new SecureRandom().nextDouble());
                passran=String.format("%06d", new SecureRandom().nextInt(1000000)) + ran;
                // passwordhash is the SHA digest of a random six-digit password followed by the
                // random value, which is stored under "random".
                passwordsha = DigestUtil.digestString(passran, "SHA");
                jUser.put("passwordhash", passwordsha);
                jUser.put("random", ran);
                jUser.put("isAdmin", "0");
                jUser.put("loginId", loginId);
                jUser.put("gender", "2");
                jUser.put("isEnable", "1");
                jUser.put("logo", "../upload/user_none_100.gif");
                String newUserId = IsoneModulesEngine.memberService.addUser(jUser, "u_0");
                IsoneModulesEngine.memberService.addMemberField(loginId, newUserId);
                IsoneModulesEngine.memberService.updateMemberGroup(jUser, "c_101", "c_101");
    			
    		}catch (Exception e) {
    			throw new Exception("创建会员出错");
			}
    		
    	}else {
    		 jUser = IsoneModulesEngine.memberService.getUserByKey(loginId);
    		 if (jUser==null) throw new Exception("没有找到会员");
    	}
    	
        // The order is always a common order from the Excel import source, created as user u_0.
        // payType starts at 300 and is revised once the payment interface is known.
        OrderType orderType = OrderType.common;
        OrderSource orderSource = OrderSource.importexcel;
        String userId = "u_0";
        // 基本信息
        JSONObject jOrder = new JSONObject();
        
        String payType = "300";
        jOrder.put("payType", payType);
        jOrder.put("merchantId", sellerMerId);
        jOrder.put("sellerMerchantId", sellerMerId);

        jOrder.put("orderType", orderType.name());
        jOrder.put("orderSource", orderSource.name());

        // 创建者信息
        JSONObject createUser = IsoneModulesEngine.memberService.getUser(userId);
        // The creator is always the u_0 user, whoever the buyer is.
        String creatorRealName = UserUtil.getRealName(createUser);
        String creatorLoginId = createUser.optString("loginId");
        JSONObject jCreateUserInfo = new JSONObject();
        jCreateUserInfo.put("userId", userId);
        jCreateUserInfo.put("loginId", creatorLoginId);
        jCreateUserInfo.put("realName", creatorRealName);
        OrderUtil.setCreatorInfo(jOrder, jCreateUserInfo, userId);

        // 买受人信息
		String buyerUserId = jUser.optString("id");
		// The buyer is re-read by the member's id, so a created member and a found member both
		// supply login id and real name from the stored user record.
		JSONObject jBuyerUser = IsoneModulesEngine.memberService.getUser(buyerUserId);
		String buyerRealName = UserUtil.getRealName(jBuyerUser);
		String buyerLoginId = jBuyerUser.optString("loginId");
		JSONObject jBuyerInfo = new JSONObject();
		jBuyerInfo.put("userId", buyerUserId);
		jBuyerInfo.put("loginId", buyerLoginId);
		jBuyerInfo.put("realName", buyerRealName);
		OrderUtil.setBuyerInfo(jOrder, jBuyerInfo, userId);

        // 卖受人信息
        JSONObject sellerMerchant = IsoneModulesEngine.merchantService.getMerchant(sellerMerId);
        JSONObject jSellerInfo = new JSONObject();
        jSellerInfo.put("merId", sellerMerId);
        jSellerInfo.put("merName", sellerMerchant.opt("name_cn"));
        OrderUtil.setSellerInfo(jOrder, jSellerInfo, userId);

        // 根据产品判定主币种
        String moneyTypeId = "";
        String moneyTypeName = "";
        String targetMoneyTypeId = "";
        String targetMoneyTypeName = "";
        
                // The head_merchant default currency is only a starting value. Each item
                // overwrites moneyTypeId and moneyTypeName with its price's currency, so the order
                // takes the currency of the last item, or this default when there are no items.
                JSONObject moneyTypes = PriceUtil.getDefaultMoneyType("head_merchant");

                targetMoneyTypeName = moneyTypes.optString("code");
                targetMoneyTypeId = moneyTypes.optString("id");

                moneyTypeName = targetMoneyTypeName;
                moneyTypeId = targetMoneyTypeId;

        // 积分兑换比例
        String sRate = OrderHelper.getRateOfRMB2INTEGRAL();
        OrderUtil.setRMB2INTEGRALRateInfo(jOrder, sRate);

        // 物品信息
        JSONArray items = new JSONArray();

        // Running sums across items. Only totalProductPrice grows from the sheet values;
        // singlePreferPrice, singleDelPreferPrice and totalProductGivePrice stay 0 in this method,
        // so the preference and give totals remain 0.
        long totalProductPrice = 0, totalProductSavedPrice = 0, totalProductSinglePreferPrice = 0, totalProductDelPreferPrice = 0;
        // Price context with two factories in order: MF as base price, then RPF. The price policy
        // returns one value per factory in the same order, which is why indexes 0 and 1 are used
        // below.
        String priceContext = "{factories:[{factory:MF,isBasePrice:true},{factory:RPF}]}";
        List<JSONObject> prices=null;
        JSONArray factories = null;
        Map cxt=null;
        long unitPrice = 0, totalPrice = 0, savedPrice = 0, totalSavedPrice = 0, singlePreferPrice = 0, singleDelPreferPrice = 0, totalProductGivePrice = 0, oneProductGivePrice = 0, oneProductTotalGivePrice = 0;
        long lAmount = 0;
        String priceId=null;
        String priceVersionId=null;
        String entityTypeId=null;
        String entityId=null;
        String productName=null;
        String productTitle=null;
        JSONObject jContext=null;
        JSONObject priceListObj=null;
        JSONObject jOrderItemPriceInfo=null;
        JSONObject realPayPriceValue=null;
        JSONObject item=null;
        JSONObject jProduct=null;
        JSONObject attrs = new JSONObject();
        String factory=null;
        JSONObject configs=null;
        JSONObject dynaAttrs = null;
        for(Map<String, String> itemMap:itemList){
        	item=new JSONObject();
        	
        	 // realSkuId is the code from the sheet. It is mapped per seller to the internal
        	 // product id and SKU id.
        	 String realSkuId=itemMap.get("skuId");
         try {
             
                // The amount is parsed as a double and truncated, so 2.0 and 2.9 both become 2.
                // Unit and total prices are taken from the sheet through PriceUtil.multiply100,
                // not from the price policy.
                String amount = String.valueOf((int) Double.parseDouble(itemMap.get("amount")));
                unitPrice = PriceUtil.multiply100(itemMap.get("unitPrice"));
        		totalPrice = PriceUtil.multiply100(itemMap.get("totalPrice"));
                
        		JSONObject realSkuId2ProductIdObject = IsoneModulesEngine.pskuService.getRealSkuId2ProductIdObject(sellerMerId,realSkuId);
    			String productId=realSkuId2ProductIdObject.optString("productId");
    			String skuId=realSkuId2ProductIdObject.optString("skuId");
                 jProduct = IsoneModulesEngine.productService.getProduct(productId);
                
                JSONObject jProductSku = IsoneModulesEngine.pskuService.getProductSku(productId);
                JSONObject jSku = IsoneModulesEngine.pskuService.getSku(jProductSku, skuId);
                // A SKU code that maps to no SKU of the product stops the item with a not-found
                // error, which the catch below wraps with the SKU code.
                if (jSku!=null) {
                    attrs= jSku.optJSONObject("attrs");
                }else {
                	 throw new Exception("物料"+realSkuId+"没有找到sku");
                }
               
                productName = jProduct.optString("name");
                productTitle = jProduct.optString("title");
                
                // A fresh context is parsed for each item, so one item's attrs never carry into
                // the next. The factories array is read back from the map handed to the price
                // policy.
                jContext = new JSONObject(priceContext);
                jContext.put("attrs", attrs);
                cxt = jContext.getObjectMap();
                 prices = PricePolicyHelper.getPriceValueList(productId, buyerUserId, sellerMerId, Integer.parseInt(amount), cxt, "normalPricePolicy");
                 factories = (JSONArray) cxt.get("factories");
                 
                
                priceListObj = new JSONObject();
                // priceListObj maps each factory name to its price value by position, so MF takes
                // prices[0] and RPF takes prices[1]. Null entries are skipped.
                for (int x = 0; x < factories.length(); x++) {
                    configs = factories.optJSONObject(x);
                    if (configs != null) {
                        JSONObject priceValueTemp = prices.get(x);
                        if (priceValueTemp != null) {
                            factory = configs.optString("factory");
                            priceListObj.put(factory, priceValueTemp);
                        }
                    }
                }
                // The second value, the RPF one, supplies the price id, version, currency and
                // entity written on the item. prices.get(1) throws when the policy returns fewer
                // than two values, which fails the item.
                realPayPriceValue = prices.get(1);
                savedPrice=0;
                totalSavedPrice=0;
                priceId = realPayPriceValue.optString("priceId");
                 priceVersionId = realPayPriceValue.optString("priceVersionId");
                moneyTypeId = realPayPriceValue.optString("moneyTypeId");
                 moneyTypeName = realPayPriceValue.optString("moneyTypeName");
                 entityTypeId = realPayPriceValue.optString("entityTypeId");
                 entityId = realPayPriceValue.optString("entityId");
                // The product is put into the SKU object before SkuUtil.getAttrsValueBySku is
                // called on it.
                jSku.put("jProduct", jProduct);
                item.put("merchantId", jProduct.optString("merchantId"));
                item.put("cartType", CartType.common.name());
                item.put("productVersionId", jProduct.optString("_v"));
                item.put("attrsValue", SkuUtil.getAttrsValueBySku(jSku));
                item.put("amount", amount);
                item.put("productId", productId);
                item.put("skuId", skuId);
                item.put("realSkuId", realSkuId);
                item.put("attrs", attrs);

                item.put("name", productName);
                item.put("title", productTitle);

                item.put("moneyTypeId", moneyTypeId);
                item.put("moneyTypeName", moneyTypeName);
                OrderItemUtil.setItemBrand(item, jProduct.optString("brandColumnId"));
                OrderItemUtil.setItemCategory(item, jProduct.optString("columnId"));
                item.put("isPresent", "0");
                item.put("parentItemId", "");
                item.put("isProductPresent", 0);
                item.put("isCategoryPresent", 0);
                item.put("isOrderPresent", 0);
                
                // The sell unit comes from the product's dynamic attribute attr_1501 when present;
                // otherwise the item has none.
                dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                if (dynaAttrs != null) {
                    JSONObject jSellUnit = dynaAttrs.optJSONObject("attr_1501");
                    if (jSellUnit != null) {
                        item.put("sellUnit", jSellUnit.optString("value"));
                    }
                }
                // combiType 1 marks the item as a combined, virtual object. Any other value makes
                // it a common object whose object amount is the SKU's once-must-buy count.
                String combType = jProduct.optString("combiType");
                if (StringUtils.isNotBlank(combType) && combType.equals("1")) {
                    OrderItemUtil.setItemObjectType(item, OrderItemObjectType.combine);
                    OrderItemUtil.setItemVirtualFlag(item, true);
                } else {
                    OrderItemUtil.setItemObjectType(item, OrderItemObjectType.common);
                    OrderItemUtil.setItemObjectAmount(item, IsoneModulesEngine.pskuService.getOnceMustBuyCount(productId, item.optString("skuId")));
                }
                jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(item);
                jOrderItemPriceInfo.put("priceId", priceId);
                jOrderItemPriceInfo.put("priceVersionId", priceVersionId);
                jOrderItemPriceInfo.put("entityTypeId", entityTypeId);
                jOrderItemPriceInfo.put("entityId", entityId);

                // Original and current unit price are both the sheet's unit price, and both saved
                // prices are 0. The market price is the MF unit price from prices[0].
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.originalUnitPrice, unitPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, unitPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, totalPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.savedPrice, savedPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalSavedPrice, totalSavedPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.marketPrice, prices.get(0).optLong("unitPrice"));

                item.put("curPrices", priceListObj);

                // The product total is the sum of the sheet's item totals; items of 3000 and 4500
                // give 7500 in the scaled units. The sheet's order total is read separately below
                // and is not compared with this sum.
                totalProductPrice = totalProductPrice + totalPrice;
                totalProductSavedPrice += totalSavedPrice;
                totalProductSinglePreferPrice += singlePreferPrice;
                totalProductDelPreferPrice += singleDelPreferPrice;
                items.put(item);
			} catch (Exception e) {
				// Any failure for an item, parsing and lookups included, ends the whole order with
				// the SKU code in the message, and no later items are processed.
				e.printStackTrace();
				 throw new Exception("物料编码"+realSkuId+"验证失败，失败原因："+e.getMessage());
			}
        }
        // The item list is attached first so that OrderUtil.getOrderItems can read it back for the
        // weight computation below.
        OrderUtil.setItemsInfo(jOrder, items);
        jOrder.put("moneyTypeId", moneyTypeId);
        jOrder.put("moneyTypeName", moneyTypeName);
        jOrder.put("tarMoneyTypeId", moneyTypeId);
        jOrder.put("tarMoneyTypeName", moneyTypeName);

        // 物流信息
        JSONObject deliveryInfo = new JSONObject();
        // Delivery info uses the receiver fields from the row and the region found by getRegionId.
        // The delivery charge is the sheet's total delivery price, not a computed one.
        String regionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(regionId, "col_region", "-");
        deliveryInfo.put("userName", name);
        deliveryInfo.put("regionId", regionId);
        deliveryInfo.put("regionPath", regionPath);
        deliveryInfo.put("mobile", mobile);
        deliveryInfo.put("phone", phone);
        deliveryInfo.put("address", address);
        // Order total and delivery price come straight from the sheet's totals, scaled by
        // PriceUtil.multiply100 like the item prices.
        long totalOrderPrice=PriceUtil.multiply100(totalOrderPriceStr);
        long totalDeliveryPrice=PriceUtil.multiply100(totalDeliveryPriceStr);
        	JSONObject jCxt = new JSONObject();
        	long weights = OrderItemHelper.getProductWeight(OrderUtil.getOrderItems(jOrder));;
        	jCxt.put("totalWeight", weights);
        	jCxt.put("totalProductPrice", totalProductPrice);
            jOrder.put("isDeliveryPoint", "0");
        
            deliveryInfo.put("totalDeliveryPrice", totalDeliveryPrice);
        
        OrderUtil.setDeliveryInfo(jOrder, deliveryInfo, userId);
        
        // An invoice is added only when the invoice type cell is filled. The exact text 普通发票 gives
        // an ordinary invoice with key com, and any other non-blank text gives a VAT invoice with
        // key vat. The post address is the delivery address.
        if (StringUtils.isNotBlank(invoiceTypeKey)) {
            // 发票信息
            JSONObject invoiceInfo = new JSONObject();
            invoiceInfo.put("needInvoice", "需要");
            invoiceInfo.put("needInvoiceKey", "yes");
            if (invoiceTypeKey.equals("普通发票")) {
                invoiceInfo.put("invoiceType", "普通");
                invoiceInfo.put("needInvoiceKey", "com");
            } else {
                invoiceInfo.put("invoiceType", "增值");
                invoiceInfo.put("needInvoiceKey", "vat");
            }
            invoiceInfo.put("invoiceTitle", invoiceTitle);
            invoiceInfo.put("invoiceContent", invoiceContent);
            invoiceInfo.put("invoicePostAddress", address);
            OrderUtil.setInvoiceInfo(jOrder, invoiceInfo, userId);
        }
        

        // 优惠信息
        JSONObject jOrderPriceInfo = new JSONObject();

        long deliveryProductPreferPrice = totalProductDelPreferPrice;
        long deliveryCategoryPreferPrice = 0;
        long productPreferPrice = totalProductSinglePreferPrice;
        long categoryPreferPrice = 0;
        long orderPreferPrice = 0;
        long cardPayPrice = 0;
        long ticketPayPrice = 0;
        long integralPayPrice = 0;
        long cardGivePrice = 0;
        long ticketGivePrice = 0;

      

        // The delivery preference is capped at the delivery price. With the product delivery
        // preference at 0 and a delivery price of 800, it stays 0.
        deliveryProductPreferPrice = totalDeliveryPrice >= deliveryProductPreferPrice ? deliveryProductPreferPrice : totalDeliveryPrice;

        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalProductPrice, totalProductPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDeliveryPrice, totalDeliveryPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.productPreferPrice, productPreferPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.categoryPreferPrice, categoryPreferPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.orderPreferPrice, orderPreferPrice);
        
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryProductPreferPrice, deliveryProductPreferPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryCategoryPreferPrice, deliveryCategoryPreferPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardPayPrice, cardPayPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketPayPrice, ticketPayPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralPayPrice, integralPayPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardGivePrice, cardGivePrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketGivePrice, ticketGivePrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice, totalProductGivePrice);


        // With every preference part at 0 and a non-negative delivery price, an order total of
        // 12000 gives a real price of 12000, a paid amount of 12000 and a need-pay of 0.
        long totalOrderPreferPrice = categoryPreferPrice + orderPreferPrice + totalProductSinglePreferPrice + deliveryCategoryPreferPrice + deliveryProductPreferPrice;

        long totalOrderRealPrice = totalOrderPrice - totalOrderPreferPrice;
        long totalOrderPayPrice = totalOrderPrice;
        long totalOrderNeedPayPrice = totalOrderRealPrice - totalOrderPayPrice;

        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPrice, totalOrderPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice, totalOrderRealPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderSavedPrice, totalProductSavedPrice);
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPreferPrice, totalOrderPreferPrice);
        

        OrderUtil.setPriceInfo(jOrder, jOrderPriceInfo);
        

        // Millisecond timestamp used as the pay record's last modify time.
        String currentTime = String.valueOf(System.currentTimeMillis());
       
        	payType = "300";
            jOrder.put("payType", payType);

            JSONArray jPayRecArray = new JSONArray();
        
            	 payType="300";
                String paymentId = "";
                // The payment is the seller's first payment whose pay interface id equals the
                // sheet's payId. No match throws the invalid-payment error.
                List<JSONObject> payments = IsoneModulesEngine.merchantPaymentService.getMerchantPayments(sellerMerId);
                for (JSONObject payment : payments) {
                    if (payment.optString("payInterfaceId").equals(payId)) {
                        paymentId = payment.optString("id");
                        break;
                    }
                }
                if (StringUtils.isBlank(paymentId)) {
                    throw new Exception("支付方式不正确");
                }
                JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
                String payInterfaceId = jPayment.optString("payInterfaceId");
                // For interfaces payi_2, payi_4 and payi_5, the payment record is swapped for the
                // seller's payi_1 payment, or for payi_0 when payi_1 is absent. payInterfaceId
                // keeps the matched value.
                if (payInterfaceId.equals("payi_2") || payInterfaceId.equals("payi_4") || payInterfaceId.equals("payi_5")) {
                    if (payments == null || payments.size() == 0) {
                        payments = IsoneModulesEngine.merchantPaymentService.getMerchantSimplePayments(sellerMerId);
                    }
                    jPayment = OrderHelper.getTargetPayment(payments, "payi_1");
                    if (jPayment == null || jPayment.length() == 0) {
                        jPayment = OrderHelper.getTargetPayment(payments, "payi_0");
                    }
                }
                // The pay interface decides payType: isPayOnLine N gives 301 and any other value
                // gives 300. An unknown interface throws the invalid-payment error.
                if(StringUtils.isNotBlank(payInterfaceId)){
               JSONObject jPayInterface= IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
               if (jPayInterface==null) {
            	   throw new Exception("支付方式不正确");
               }
               if (jPayInterface.optString("isPayOnLine").equals("N")) {
				payType="301";
                jOrder.put("payType", payType);
			}else {
				 payType="300";
	             jOrder.put("payType", payType);
			}
               
                }    
        
            // A single pay record with state 1 books the whole order total as both the money
            // amount and the paid amount and leaves 0 to pay.
            JSONObject jPayInfo_two = new JSONObject();
            jPayInfo_two.put("paymentId", jPayment.optString("id"));
            jPayInfo_two.put("paymentName", jPayment.optString("paymentName"));
            jPayInfo_two.put("payInterfaceId", payInterfaceId);
            jPayInfo_two.put("state", "1");
            jPayInfo_two.put("stateName", OrderHelper.getPayRecStateName("1"));
            jPayInfo_two.put("lastModifyTime", currentTime);
            jPayInfo_two.put("lastModifyUserId", userId);
            OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.moneyAmount, totalOrderPrice);
            OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.payMoneyAmount, totalOrderPrice);
            OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.needPayMoneyAmount, 0);
            jPayRecArray.put(jPayInfo_two);

        // The channel text is matched against the names of the attr_order_001 standard values
        // loaded by loadOrderAttr, and the first match's id is stored. A blank channel leaves the
        // attributes empty, while a non-blank channel with no match throws the channel error.
        JSONObject DynaAttrs=new JSONObject();
        for(int i=0;i<orderAttr.length();i++){
        	JSONObject attr = orderAttr.optJSONObject(i);
            if(channelSource.equals(attr.optString("name"))){
            	JSONObject jAttrs = new JSONObject();
            	jAttrs.put("valueId", attr.optString("id"));
            	DynaAttrs.put("attr_order_001", jAttrs);
            	break;
            }
        }
        if (StringUtils.isNotBlank(channelSource)&&DynaAttrs.length()==0) throw new Exception("渠道错误");
        
        OrderUtil.setDynaAttrs(jOrder, DynaAttrs);

        // Pay records are attached and redoOrderPayType runs only after prices and payType are
        // already on the order.
        OrderUtil.setPayRecArrayInfo(jOrder, jPayRecArray);
        OrderHelper.redoOrderPayType(jOrder);
        

        String orderId = "";
        // When an order service error's message is JSON, it is parsed: type OERT300 becomes the
        // insufficient-stock message, and every other error is rethrown unchanged.
        try {
            orderId = IsoneOrderEngine.orderService.addOrder(jOrder, orderType, userId);
            //下单成功      
        } catch (Exception e) {

            String msg = e.getMessage();
            if (StringUtils.isNotBlank(msg) && msg.startsWith("{")) {
                JSONObject jExceptionResult = OrderExceptionInfoHelper.getExceptionInfo(msg);
                if ("OERT300".equals(jExceptionResult.optString("type"))) {
                    throw new Exception("库存不足");
                }
                throw e;
            } else {
                throw e;
            }
        }

        return orderId;
    }

    /**
     * Turns any cell into text and never returns null. Strings come back as they are, numbers in
     * plain decimal form, booleans as true or false, and blank, formula, error or missing cells as
     * an empty string. readExcelContent relies on the non-null result when it calls trim.
     */
    private String getStringCellValue(Cell cell) {
        String strCell = "";
        if (cell != null) {
            switch (cell.getCellType()) {
                case Cell.CELL_TYPE_STRING:
                    strCell = cell.getStringCellValue();
                    break;
                case Cell.CELL_TYPE_NUMERIC:
                    // Decimals are kept and trailing zeros dropped, so a numeric cell holding
                    // 19.9 comes back as "19.9" and 5.0 as "5". Long numbers such as
                    // mobile numbers come back without exponent notation.
                    strCell = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
                    break;
                case Cell.CELL_TYPE_BOOLEAN:
                    strCell = String.valueOf(cell.getBooleanCellValue());
                    break;
                case Cell.CELL_TYPE_BLANK:
                    strCell = "";
                    break;
                default:
                    strCell = "";
                    break;

            }
        }
        if (strCell == null) {
            return "";
        }
        return strCell;
    }

    /**
     * Reads a date cell as year-month-day text without zero padding, so a date in March gives a
     * month part of 3. Type 0 (numeric) uses the cell's date. Type 1 (string) replaces 年 and 月
     * with - and drops 日, so Y年M月D日 becomes Y-M-D. Type 3 (blank) and any other type give empty
     * text. Errors, a null cell included, are printed and leave the empty result.
     */
    private String getDateCellValue(HSSFCell cell) {
        String result = "";
        try {
            int cellType = cell.getCellType();
            if (cellType == 0) {
                Date date = cell.getDateCellValue();
                result = (date.getYear() + 1900) + "-" + (date.getMonth() + 1) + "-" + date.getDate();
            } else if (cellType == 1) {
                String date = getStringCellValue(cell);
                result = date.replaceAll("[年月]", "-").replace("日", "").trim();
            } else if (cellType == 3) {
                result = "";
            }
        } catch (Exception e) {
            System.out.println("日期格式不正确!");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * <p>
     * 解决excel类型问题，获得数值
     * </p>
     */
    private String getCellFormatValue(HSSFCell cell) {
        // Numeric and formula cells with a date format come back as yyyy-MM-dd, and other numbers
        // as Double text, such as 5.0 for 5. Strings come back as their text, any other type as a
        // single space, and a null cell as empty text.
        String cellvalue = "";
        if (cell != null) {
            // 判断当前Cell的Type
            switch (cell.getCellType()) {
                // 如果当前Cell的Type为NUMERIC
                case HSSFCell.CELL_TYPE_NUMERIC:
                case HSSFCell.CELL_TYPE_FORMULA: {
                    // 判断当前的cell是否为Date
                    if (HSSFDateUtil.isCellDateFormatted(cell)) {
                        cellvalue = cell.getDateCellValue().toLocaleString();
                        Date date = cell.getDateCellValue();

                        // 如果是Date类型则，转化为Data格式
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        cellvalue = sdf.format(date);
                    }
                    // 如果是纯数字
                    else {
                        // 取得当前Cell的数值
                        cellvalue = String.valueOf(cell.getNumericCellValue());
                    }
                    break;
                }
                // 如果当前Cell的Type为STRING
                case HSSFCell.CELL_TYPE_STRING:
                    // 取得当前的Cell字符串
                    cellvalue = cell.getRichStringCellValue().getString();
                    break;
                // 默认的Cell值
                default:
                    cellvalue = " ";
            }
        } else {
            cellvalue = "";
        }
        return cellvalue;

    }


    /**
     * Loads the column map and the channel values. config is replaced only when the
     * order_excel_config content parses. orderAttr is taken from the first attr with id
     * attr_order_001 in any group of template attrTemplate_order_001, and the search returns as
     * soon as that attr is found. Any exception is printed and leaves whatever was loaded so far,
     * so readExcelContent sees a failure only as an empty config.
     */
    private void loadOrderAttr() {
        try {
        	String order_excel_config=StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("order_excel_config");
        	config=new JSONObject(order_excel_config);
            JSONObject jTemplate = DynaAttrUtil.getCompleteAttrTemplate("attrTemplate_order_001");
            JSONArray jGroups = jTemplate.optJSONArray("groups");

            for (int i = 0; i < jGroups.length(); i++) {
                JSONObject group = jGroups.optJSONObject(i);
                JSONArray attrs = group.optJSONArray("attrs");
                for (int j = 0; j < attrs.length(); j++) {
                    JSONObject jattr = attrs.optJSONObject(j);
                    String attrId = jattr.optString("id");
                    if ("attr_order_001".equals(attrId)) {
                        JSONArray slValues = jattr.optJSONArray("standardValues");
                        this.orderAttr = slValues;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves province, city and district names to one region id by searching each level under
     * the matches of the level above; the result comes from the district-level match list. More
     * than one match, or none, throws. A blank level yields no ids, so a blank district always
     * ends in no match, while a blank province or city makes the next level search all regions;
     * only city and district filled still resolves when that pair is unique.
     */
    private String getRegionId(String sheng, String shi, String qu) throws Exception {
            // 返回三个中最小的地区ID
            List<String> regionIds=getquId(qu, getquId(shi, getquId(sheng, new ArrayList<String>())));
            if (regionIds.size()>1)  throw new Exception("该地区有多个匹配");
            if (regionIds.size()==0) throw new Exception("该地区没有匹配");
            
            return regionIds.get(0);
    }

    /**
     * Searches region columns by name: once per parent id when parents are given, or once across
     * all regions when the list is empty. Results from all parents are appended in order, and the
     * fetch count of Integer.MAX_VALUE returns every match. A blank name returns an empty list
     * without searching.
     */
    private List<String> getquId(String name, List<String> parentIds) throws Exception {
        List<String> ids=new ArrayList<String>();
        SearchResults searchResult = null;
        ColumnSearchArgs searchArgs = new ColumnSearchArgs();

        searchArgs.setColumnType("coltype_RegionMgt");

        if (StringUtils.isNotBlank(name)) {
            searchArgs.setName(name);
            searchArgs.setFetchCount(Integer.MAX_VALUE);
            searchArgs.setFromPath(0);

            // 是否有父地区ID
            if (parentIds.size()>0) {
            	for(String parentId:parentIds){
            		searchArgs.setParentId(parentId);
                    searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);          
                    ids.addAll(searchResult.getLists());
            	}
            } else {
                searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
                ids.addAll(searchResult.getLists());
            }
        }
        return ids;

    }
    
    /**
     * Opens the stored file through its full path from the file service. Returns null when the
     * record has no fileId.
     */
    public InputStream getInputStream(JSONObject file) throws Exception {
        String fileId = file.optString("fileId");
        if (StringUtils.isNotBlank(fileId)) {
            return this.getInputStream(IsoneBaseEngine.fileService.getFullPath(fileId));
        }
        return null;
    }

    /**
     * Opens the text as a URL and returns the HTTP response stream, which the caller must close. A
     * blank URL or an IOException, a malformed URL included, gives null. A URL whose connection is
     * not an HttpURLConnection fails the cast, and that exception reaches the caller.
     */
    public InputStream getInputStream(String httpUrl) throws Exception {
        InputStream is = null;
        try {
            if (StringUtils.isNotBlank(httpUrl)) {
                URL url = new URL(httpUrl);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                if (httpConnection != null) {
                    is = httpConnection.getInputStream();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }

}
