/*
 * Builds a per-merchant sales summary spreadsheet: for each selected merchant, the order count and
 * paid, product and delivery sums for each merchant-enabled pay interface, plus merchant and
 * platform voucher sums, followed by a count row, a subtotal row and a delivery row across all
 * merchants. createFile first builds a template of pay-interface counters and gives each selected
 * merchant its own copy. It then pages through sales-report search results and adds each
 * successful pay record to both that merchant's copy and the shared totals. After every page it
 * rebuilds the rows and column titles and writes them through ExcelUtils. The counters are never
 * reset between pages, so each write carries running totals.
 */
package net.taltevan.isone.modules.financials.sales.financialsettlement.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.ExcelUtils;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.merchant.MerchantSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.financials.sales.financialsettlement.AbstractExportFinancialSettlementFile;
import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportSearchArgs;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getFsId and creteExcelTitle are not declared here, so they come from
 * AbstractExportFinancialSettlementFile.
 */
public class ExportSalesReportCollectFile extends AbstractExportFinancialSettlementFile {

    /**
     * Returns "ok" only when every page's write reports "ok", and "error" otherwise. The caller's
     * salesReportSearchArgs is changed in place, since its fromPath, fetchCount and sortFields are
     * overwritten on every page.
     */
    @Override
    public String createFile(String merchantId, String export_fileName, SalesReportSearchArgs salesReportSearchArgs) {
        int start = 0;
        int limit = 30000;
        int total = 0;
        int index = 1;
        int stateCount = 1;
        getFsId();
        try {
            List<String> merchantIds = new Vector<String>();
            int rowsCount = 0;
            List<SortListObject> midSortListObject;
            List<JSONObject> allPayInterfaces = null;
    		// When there is no pay-interface list, nothing is written and "error" is returned at
    		// once.
    		allPayInterfaces = IsoneModulesEngine.payInterfaceService.getAllPayInterfaces();
            if (allPayInterfaces == null || allPayInterfaces.size() == 0) {
                return "error";
            }
            JSONObject payInterfaceMap = new JSONObject();
            for (JSONObject payInterface : allPayInterfaces) {
            	// The template skips "payi_0" and any interface whose isMerApp is not "Y". Pay
            	// records on those interfaces later find no counter and are not counted.
            	if(!StringUtils.equals("payi_0", payInterface.optString("id") )) {
            		if (payInterface == null || payInterface.length() == 0)
    				{
    					continue;
    				}
    				if (!StringUtils.equals(payInterface.optString("isMerApp"), "Y"))
    				{
    					continue;
    				}
    				
    				// Counters start at zero. payMoneyAmount is not seeded, but optLong returns 0
    				// while the key is absent, so the first addition starts from zero.
    				JSONObject payInterfaceObj = new JSONObject();
    				payInterfaceObj.put("id", payInterface.optString("id"));
					payInterfaceObj.put("payInterfaceName", payInterface.optString("payInterfaceName"));
					payInterfaceObj.put("amount", 0L);
					payInterfaceObj.put("productAmount", 0L);
					payInterfaceObj.put("deliveryAmount", 0L);
					payInterfaceMap.put(payInterface.optString("id"), payInterfaceObj);
            		
            	}
            	
            }
            
            // The two voucher entries carry only productAmount. They get no per-interface columns
            // and feed only the two voucher total columns.
            JSONObject productAmountObj = new JSONObject();
			productAmountObj.put("id", "productAmount_ot");
			productAmountObj.put("payInterfaceName", "商家卡券");
			productAmountObj.put("productAmount", 0L);
			payInterfaceMap.put("productAmount_ot", productAmountObj);
			
			productAmountObj = new JSONObject();
			productAmountObj.put("id", "productAmount_hd");
			productAmountObj.put("payInterfaceName", "平台卡券");
			productAmountObj.put("productAmount", 0L);
			payInterfaceMap.put("productAmount_hd", productAmountObj);
            
            // This branch selects every merchant, from the "col_merchant_all" list, only when the
            // caller is head_merchant and no specific seller is given (blank or "-1").
            if (StringUtils.equals(merchantId, "head_merchant") && (!StringUtils.isNotBlank(salesReportSearchArgs.getSellerId()) || 
            		StringUtils.equals(salesReportSearchArgs.getSellerId(), "-1"))) {
                ISortList isortlist = IsoneModulesEngine.merchantService.getList("col_merchant_all");
                rowsCount = (int) isortlist.getSize();
                midSortListObject = isortlist.getRange(0, rowsCount);
                merchantIds = Util.getIds(midSortListObject);
            } else {
                // Here either the caller is not head_merchant, so its own id is used, or the
                // caller is head_merchant with a real seller id, which is then used.
                String mid = (!StringUtils.equals(merchantId, "head_merchant")) ? merchantId : (StringUtils.isNotBlank(salesReportSearchArgs.getSellerId()) && !StringUtils.equals(salesReportSearchArgs.getSellerId(), "-1")) ? salesReportSearchArgs.getSellerId() : "";

                MerchantSearchArgs merSearchArgs = new MerchantSearchArgs();
                merSearchArgs.setId(mid);
                // The search returns at most 1000 merchant ids, starting at offset 0.
                merSearchArgs.setFetchCount(1000);
                merSearchArgs.setFromPath(0);
                SortField[] sortFields = new SortField[1];
                sortFields[0] = new SortField("createTime",
                        SortField.Type.STRING, true);
                merSearchArgs.setSortFields(sortFields);

                SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(merSearchArgs);
                merchantIds = searchResult.getLists();
            }

            // Blank merchant records are dropped. Each kept record is keyed by objId, the same
            // value later read from an order's sellerInfo.merId.
            List<JSONObject> merchants = IsoneModulesEngine.merchantService.getListDataByIds(merchantIds, false);
            JSONObject merchantMap = new JSONObject();
			for (JSONObject merchant : merchants) {
				if (merchant == null || merchant.length() == 0)
					continue;
				JSONObject merchantRec = new JSONObject();
				String merchantRecId = merchant.optString("objId");
				String merchantRecName = merchant.optString("name_cn");
				merchantRec.put("id", merchantRecId);
				merchantRec.put("name", merchantRecName);
				// The toString round trip gives each merchant its own nested counter objects.
				// Putting payInterfaceMap's own objects here would make every merchant share one
				// set of counters.
				merchantRec.put("payInterface", new JSONObject(payInterfaceMap.toString()));
				merchantMap.put(merchantRecId, merchantRec);
			}
            new StringBuffer();
            // index and stateCount start equal. Each page adds one to index and, only on a
            // successful write, one to stateCount, so they still match at the end only if no write
            // failed.
            index = 1;
            total = 0;
            stateCount = 1;
            limit = 30000;
            start = 0;
            do {
                salesReportSearchArgs.setFromPath(start);
                salesReportSearchArgs.setFetchCount(limit);
                boolean reverse = true;
                SortField[] sortFields = new SortField[2];
                // Both sort fields are passed with the reverse flag set, so paging runs over one
                // fixed ordering of orders.
                sortFields[0] = new SortField("orderAliasCode", SortField.Type.STRING, reverse);
                sortFields[1] = new SortField("payTime", SortField.Type.STRING, reverse);
                salesReportSearchArgs.setSortFields(sortFields);
                SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(salesReportSearchArgs);
                // start grows by the number of order ids fetched. While a pass fetches a full
                // page, total is set one past the new start so that the next page is fetched;
                // a shorter page ends the loop.
                List<String> ids = searchResult.getLists();
                total = (ids.size() < limit) ? start + ids.size() : start + ids.size() + 1;
                // Order records are loaded for the ids of this page only.
                List<JSONObject> listData = IsoneOrderEngine.salesReportService.getListDataByIds(ids, false);
                String symbol = "";
                List<JSONObject> recordList = new ArrayList<JSONObject>();
                JSONObject salesReportMap = new JSONObject();
                for (JSONObject jSalesReport : listData) {
                    if (jSalesReport == null || jSalesReport.length() == 0) 
                    	continue;
                    symbol = "";
                    String id = jSalesReport.optString("id");
                    JSONObject jPayRecsInfo = OrderUtil.getPayRecsInfo(jSalesReport);
                    JSONObject jPriceInfo = OrderUtil.getPriceInfo(jSalesReport);

                    if (StringUtils.isNotBlank(symbol)) {
                        String excludeKey = "state";
                        SalesReportHelper.setPriceSymbol(jPayRecsInfo, symbol, excludeKey);
                        SalesReportHelper.setPriceSymbol(jPriceInfo, symbol, excludeKey);
                    }
                    // The order is attributed through sellerInfo.merId. Orders whose merchant is
                    // not in merchantMap, including those with no sellerInfo, are skipped
                    // entirely.
                    String merId = jSalesReport.optJSONObject("sellerInfo") != null ? jSalesReport.optJSONObject("sellerInfo").optString("merId") : "";
                    JSONObject merchantRec = merchantMap.optJSONObject(merId);
                    if (merchantRec == null || merchantRec.length() == 0) {
                    	continue;
                    }
                    JSONObject subPayInterfaceMap = merchantRec.optJSONObject("payInterface");
					
                    JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jSalesReport);
                    String state;
                    // Orders without pay records add nothing, not even voucher amounts.
                    if (jPayRecs == null || jPayRecs.length() <= 0) {
                    	continue;
                    }
                    for (int i = 0; i < jPayRecs.length(); i++) {
                    	JSONObject jPayRec = jPayRecs.optJSONObject(i);
						if (jPayRec == null) {
							continue;
						}
						state = jPayRec.optString("state");
						// Only pay records whose state is "1" are counted. All others are ignored,
						// together with their cards.
						if (!StringUtils.equals(state, "1")) {
							continue;
						}
						String resultPayInterfaceId = jPayRec.optString("payInterfaceId");
						// Both maps hold the same keys because each merchant's map is a copy of
						// the template. So when payInterfaceRec is found, totalPayInterfaceRec is
						// found too. Interfaces left out of the template give null here.
						JSONObject payInterfaceRec = subPayInterfaceMap.optJSONObject(resultPayInterfaceId);
						JSONObject totalPayInterfaceRec = payInterfaceMap.optJSONObject(resultPayInterfaceId);
						long payMoneyAmount = jPayRec.optLong("payMoneyAmount");
						long deliveryAmount = jPayRec.optLong("deliveryAmount");
						// The product amount is the paid amount minus delivery. For example,
						// payMoneyAmount 1500 with deliveryAmount 500 gives productAmount 1000.
						long productAmount = new BigDecimal(payMoneyAmount).subtract(new BigDecimal(deliveryAmount)).setScale( 0, BigDecimal.ROUND_HALF_UP ).longValue() ;
						
						// A record whose payment equals its delivery gives productAmount 0. It is
						// then not counted, and its delivery is not added either.
						if(productAmount != 0 && payInterfaceRec!=null) {
							// each order is counted once per pay interface
							if (StringUtils.isBlank(salesReportMap.optString(id+"_" + resultPayInterfaceId))) {
								// The merchant's and the overall order counts rise together. The
								// value stored in salesReportMap only marks the order and
								// interface pair as already counted for this page.
								payInterfaceRec.put("amount", new BigDecimal(payInterfaceRec.optInt("amount")).add(new BigDecimal(1)).intValue());
								totalPayInterfaceRec.put("amount", new BigDecimal(totalPayInterfaceRec.optInt("amount")).add(new BigDecimal(1)).intValue());
								salesReportMap.put(id+"_" + resultPayInterfaceId, payInterfaceRec.optString("amount"));
							}
							// The merchant's sums and the overall sums below get identical
							// additions, so each overall sum equals the sum over all merchants.
							payInterfaceRec.put("payMoneyAmount",
									new BigDecimal(payInterfaceRec.optLong("payMoneyAmount")).add(new BigDecimal(payMoneyAmount))
											.longValue());
							payInterfaceRec.put("productAmount",
									new BigDecimal(payInterfaceRec.optLong("productAmount")).add(new BigDecimal(productAmount))
											.longValue());
							payInterfaceRec.put("deliveryAmount",
									new BigDecimal(payInterfaceRec.optLong("deliveryAmount")).add(new BigDecimal(deliveryAmount))
											.longValue());

							totalPayInterfaceRec.put("payMoneyAmount",
									new BigDecimal(totalPayInterfaceRec.optLong("payMoneyAmount")).add(new BigDecimal(payMoneyAmount))
											.longValue());
							totalPayInterfaceRec.put("productAmount",
									new BigDecimal(totalPayInterfaceRec.optLong("productAmount")).add(new BigDecimal(productAmount))
											.longValue());
							totalPayInterfaceRec.put("deliveryAmount",
									new BigDecimal(totalPayInterfaceRec.optLong("deliveryAmount")).add(new BigDecimal(deliveryAmount))
											.longValue());	
						}
						// Cards are read for every pay record in state "1", even when the payment
						// itself was not counted above.
						JSONArray cards = SalesReportHelper.getCardsByPayRec(jPayRec);
						if(cards != null && cards.length() > 0) {
							for (int j = 0; j < cards.length(); j++)
							{
								JSONObject card = cards.optJSONObject(j);
								if(card == null || card.length() == 0) {
									continue;
								}
								String cardMerId = card.optString("merchantId");
								long productAmount_ = card.optLong("productAmount");
								// platform cards go to the platform voucher column, all others to the merchant voucher column
								String cardPayInterFaceId = "productAmount_hd";
								// Any merchant id other than "head_merchant", including a blank
								// one, is treated as a merchant voucher.
								if (!StringUtils.equals(cardMerId, "head_merchant")) {
									cardPayInterFaceId = "productAmount_ot";
								}
								JSONObject subCardInterfaceAmount = subPayInterfaceMap.optJSONObject(cardPayInterFaceId);
								JSONObject totalCardInterfaceAmount = payInterfaceMap.optJSONObject(cardPayInterFaceId);
								// Both voucher entries exist in every copy, so this guard only
								// matters if the template changes.
								if (subCardInterfaceAmount == null || totalCardInterfaceAmount == null) {
						           continue;
								} 
								subCardInterfaceAmount.put("productAmount",
										new BigDecimal(subCardInterfaceAmount.optLong("productAmount")).add(
												new BigDecimal(productAmount_)).longValue());
								totalCardInterfaceAmount.put("productAmount",
										new BigDecimal(totalCardInterfaceAmount.optLong("productAmount")).add(
												new BigDecimal(productAmount_)).longValue());		   
							}
							
						}
					}
                }
                JSONObject record = null;
                JSONObject deliveryRecord = null;
                JSONObject amountRecord = null;
                // Merchant rows are rebuilt after every page from the running counters, so a later
                // page's rows include all earlier pages.
                Iterator<?> merchantIt = merchantMap.keys();
				while (merchantIt.hasNext()) {
					String merchantKey = (String) merchantIt.next();
					JSONObject merchantRec = merchantMap.optJSONObject(merchantKey);
					
					record = new JSONObject();
					int totalMerchantAmount = 0;
					long totalMerchantRealProductAmount = 0;
					long totalMerchantProductAmount = 0;
					long totalMerchantDeliveryAmount = 0;
					long totalMerchantProductAmount_ot = 0;
					long totalMerchantProductAmount_hd = 0;

					record.put("merchantName", merchantRec.optString("name"));
					JSONObject subPayInterfaceMap = merchantRec.optJSONObject("payInterface");
					Iterator<?> subPayInterfaceIt = subPayInterfaceMap.keys();
					while (subPayInterfaceIt.hasNext()) {
						String subPayInterfaceKey = (String) subPayInterfaceIt.next();
						JSONObject subPayInterfaceRec = subPayInterfaceMap.optJSONObject(subPayInterfaceKey);
						// Cell keys are the interface id followed by a suffix. They match the
						// column keys built from payInterfaceMap below, so each value lands under
						// its interface's column.
						record.put(subPayInterfaceKey + "amount", subPayInterfaceRec.optInt("amount"));
						record.put(subPayInterfaceKey + "productAmount",
								subPayInterfaceRec.optLong("productAmount") != 0 ? PriceUtil.divide100(subPayInterfaceRec
										.optLong("productAmount")) : "0.00");
						record.put(subPayInterfaceKey + "deliveryAmount",
								subPayInterfaceRec.optLong("deliveryAmount") != 0 ? PriceUtil.divide100(subPayInterfaceRec
										.optLong("deliveryAmount")) : "0.00");

						totalMerchantAmount = new BigDecimal(totalMerchantAmount).add(
								new BigDecimal(subPayInterfaceRec.optInt("amount"))).intValue();

						// Voucher entries are kept out of the order totals.
						// totalMerchantProductAmount sums what was paid, including delivery, while
						// totalMerchantRealProductAmount sums the payment minus delivery. With
						// 1500 paid and 500 delivery, these give 15.00 and 10.00, and the delivery
						// total gives 5.00.
						if (!StringUtils.equals(subPayInterfaceKey, "productAmount_ot")
								&& !StringUtils.equals(subPayInterfaceKey, "productAmount_hd")) {
							totalMerchantProductAmount = new BigDecimal(totalMerchantProductAmount).add(
									new BigDecimal(subPayInterfaceRec.optLong("payMoneyAmount"))).longValue();
							totalMerchantDeliveryAmount = new BigDecimal(totalMerchantDeliveryAmount).add(
									new BigDecimal(subPayInterfaceRec.optLong("deliveryAmount"))).longValue();
							totalMerchantRealProductAmount = new BigDecimal(totalMerchantRealProductAmount).add(
									new BigDecimal(subPayInterfaceRec.optLong("productAmount"))).longValue();
						}

						if (StringUtils.equals(subPayInterfaceKey, "productAmount_ot")) {
							totalMerchantProductAmount_ot = new BigDecimal(totalMerchantProductAmount_ot).add(
									new BigDecimal(subPayInterfaceRec.optLong("productAmount"))).longValue();
						}
						if (StringUtils.equals(subPayInterfaceKey, "productAmount_hd")) {
							totalMerchantProductAmount_hd = new BigDecimal(totalMerchantProductAmount_hd).add(
									new BigDecimal(subPayInterfaceRec.optLong("productAmount"))).longValue();
						}
					}
					// Money totals are passed through PriceUtil.divide100, and a zero is written
					// as the literal "0.00".
					record.put("totalMerchantAmount", totalMerchantAmount);
					record.put("totalMerchantProductAmount",
							totalMerchantProductAmount != 0 ? PriceUtil
									.divide100(totalMerchantProductAmount) : "0.00");
					record.put("totalMerchantDeliveryAmount",
							totalMerchantDeliveryAmount != 0 ? PriceUtil
									.divide100(totalMerchantDeliveryAmount) : "0.00");
					record.put("totalMerchantRealProductAmount",
							totalMerchantRealProductAmount != 0 ? PriceUtil
									.divide100(totalMerchantRealProductAmount) : "0.00");
					record.put("totalProductAmount_ot",
							totalMerchantProductAmount_ot != 0 ? PriceUtil
									.divide100(totalMerchantProductAmount_ot) : "0.00");
					record.put("totalProductAmount_hd",
							totalMerchantProductAmount_hd != 0 ? PriceUtil
									.divide100(totalMerchantProductAmount_hd) : "0.00");

					recordList.add(record);
				}
				// Three summary rows follow the merchant rows in this order: order counts, money
				// subtotals and delivery sums.
				record = new JSONObject();
				amountRecord = new JSONObject();
				deliveryRecord = new JSONObject();
				amountRecord.put("merchantName", "合计数量");
				record.put("merchantName", "小计");
				deliveryRecord.put("merchantName", "运费");

				List<JSONObject> titleList = new ArrayList<JSONObject>();
				
				int count = 0;
				int totalAmount = 0;
				long totalProductAmount = 0;
				long totalRealProductAmount = 0;
				long totalDeliveryAmount = 0;
				long totalProductAmount_ot = 0;
				long totalProductAmount_hd = 0;
				
				// Column indexes come from count, which rises with each title, so the merchant
				// name is column 0.
				titleList.add(creteExcelTitle((count++) + "", "16", "merchantName", "商家"));
				
				Iterator<?> payInterfaceIt = payInterfaceMap.keys();
				while (payInterfaceIt.hasNext()) {
					String payInterfaceKey = (String) payInterfaceIt.next();
					JSONObject totalPayInterfaceRec = payInterfaceMap.optJSONObject(payInterfaceKey);
					String payInterfaceRecTitle = totalPayInterfaceRec.optString("payInterfaceName");
					String payInterfaceRecId = totalPayInterfaceRec.optString("id");
					amountRecord.put(payInterfaceRecId + "amount", totalPayInterfaceRec.optInt("amount"));
					record.put(payInterfaceRecId + "productAmount",
							totalPayInterfaceRec.optLong("productAmount") != 0 ? PriceUtil.divide100(totalPayInterfaceRec
									.optLong("productAmount")) : "0.00");
					// Each interface's delivery sum is stored under its productAmount key. The
					// delivery row therefore shows it in that interface's money column, since no
					// delivery column exists per interface.
					deliveryRecord.put(payInterfaceRecId + "productAmount",
							totalPayInterfaceRec.optLong("deliveryAmount") != 0 ? PriceUtil.divide100(totalPayInterfaceRec
									.optLong("deliveryAmount")) : "0.00");

					// Only real pay interfaces add to the count and order totals. The voucher sums
					// are kept apart in the two voucher totals.
					if (!StringUtils.equals(payInterfaceKey, "productAmount_ot")
							&& !StringUtils.equals(payInterfaceKey, "productAmount_hd")) {
						totalAmount = new BigDecimal(totalAmount).add(
								new BigDecimal(totalPayInterfaceRec.optInt("amount"))).intValue();
						totalProductAmount = new BigDecimal(totalProductAmount).add(
								new BigDecimal(totalPayInterfaceRec.optLong("payMoneyAmount"))).longValue();
						totalDeliveryAmount = new BigDecimal(totalDeliveryAmount).add(
								new BigDecimal(totalPayInterfaceRec.optLong("deliveryAmount"))).longValue();
						totalRealProductAmount = new BigDecimal(totalRealProductAmount).add(
								new BigDecimal(totalPayInterfaceRec.optLong("productAmount"))).longValue();
					}
					if (StringUtils.equals(payInterfaceKey, "productAmount_ot")) {
						totalProductAmount_ot = new BigDecimal(totalProductAmount_ot).add(
								new BigDecimal(totalPayInterfaceRec.optLong("productAmount"))).longValue();
					}

					if (StringUtils.equals(payInterfaceRecId, "productAmount_hd")) {
						totalProductAmount_hd = new BigDecimal(totalProductAmount_hd).add(
								new BigDecimal(totalPayInterfaceRec.optLong("productAmount"))).longValue();
					}
					// Voucher entries still feed the summary rows above, but they get no
					// per-interface columns, only the voucher total columns added after the loop.
					if(StringUtils.equals(payInterfaceRecId, "productAmount_ot") || StringUtils.equals(payInterfaceRecId, "productAmount_hd")) {
						continue;
					}
					// Every remaining interface gets two adjacent columns: its order count, then
					// its product amount.
					titleList.add(creteExcelTitle((count++) + "", "16", payInterfaceRecId + "amount",
							payInterfaceRecTitle+"订单量"));
					titleList.add(creteExcelTitle((count++) + "", "16", payInterfaceRecId + "productAmount",
							payInterfaceRecTitle+"金额"));
				}
				amountRecord.put("totalMerchantAmount", totalAmount);
				record.put("totalProductAmount_ot",
						totalProductAmount_ot != 0 ? PriceUtil.divide100(totalProductAmount_ot) : "0.00");
				record.put("totalProductAmount_hd",
						totalProductAmount_hd != 0 ? PriceUtil.divide100(totalProductAmount_hd) : "0.00");
				record.put("totalMerchantProductAmount",
						totalProductAmount != 0 ? PriceUtil.divide100(totalProductAmount) : "0.00");
				record.put("totalMerchantRealProductAmount",
						totalRealProductAmount != 0 ? PriceUtil.divide100(totalRealProductAmount) : "0.00");
				deliveryRecord.put("totalMerchantDeliveryAmount",
						totalDeliveryAmount != 0 ? PriceUtil.divide100(totalDeliveryAmount) : "0.00");


				// The six total columns always follow the per-interface columns, in this fixed
				// order.
				titleList.add(creteExcelTitle((count++) + "", "16", "totalMerchantAmount", "合计订单量"));
				titleList.add(creteExcelTitle((count++) + "", "16", "totalProductAmount_ot", "合计商家卡券金额"));
				titleList.add(creteExcelTitle((count++) + "", "16", "totalProductAmount_hd", "合计平台卡券金额"));
				titleList.add(creteExcelTitle((count++) + "", "16", "totalMerchantDeliveryAmount", "合计订单运费"));
				titleList.add(creteExcelTitle((count++) + "", "16", "totalMerchantRealProductAmount", "合计订单商品金额"));
				titleList.add(creteExcelTitle((count++) + "", "16", "totalMerchantProductAmount", "合计订单金额"));
				
				recordList.add(amountRecord);
				recordList.add(record);
				recordList.add(deliveryRecord);
				
                String export_file_type = "ExportSalesReportCollect_xls";
                // The output is filed under getFsId() when it is set, and under merchantId
                // otherwise. Every page writes the same export_fileName.
                String isOk = ExcelUtils.createExcelList(StringUtils.isBlank(getFsId()) ? merchantId : getFsId(), export_fileName, export_file_type, titleList, recordList);
                if(StringUtils.equals(isOk, "ok")) {
                	stateCount++;
                }
                // For example, with a limit of 30000, a first page of 30000 ids sets total to
                // 30001 and start to 30000, so a second page is fetched. A second page of 1200 ids
                // sets both total and start to 31200, which ends the loop.
                start += ids.size();
                index++;
            } while (start < total);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception makes stateCount 0. Since index is at least 1, the result is then
            // "error".
            stateCount = 0;
        }
        // For example, two pages that both write "ok" leave stateCount and index at 3, so the
        // result is "ok".
        return (stateCount == index) ? "ok" : "error";
    }
}
