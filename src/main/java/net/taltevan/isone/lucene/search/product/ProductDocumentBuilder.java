/*
 * Builds product search-index documents as JSON objects, one per id given to the constructor.
 * getDoc calls getDocument for each id and keeps the non-null results. getDocument loads the
 * product and its merchant, then fills the document from credit, sales, price, SKU, brand, column,
 * tag, stock, buyer, supplier, shop and delivery-template data, much of it through the private
 * build helpers. Two StringBuilders, keyword and spellCheck, gather "|"-separated search text as
 * the steps run and are written into the document near the end. Some helpers catch and print their
 * own exceptions, while the rest throw up to getDocument's catch.
 */
package net.taltevan.isone.lucene.search.product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.bom.IBomService;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.isone.modules.credit.ProductCreditUtil;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.product.inventory.ProductInventoryHelper;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance indexes one fixed batch of ids and reports SearchTypes.PRODUCT as its search type.
 */
public class ProductDocumentBuilder extends AbstractDocumentBuilder {

	/**
	 * The batch of ids to index. getKeys returns this same collection and getDoc iterates it, so
	 * it has to be set to a non-null collection before getDoc runs.
	 */
	private Collection<String> ids = null;

	@Override
	public SearchType getSearchType() {
		return SearchTypes.PRODUCT;
	}

	public ProductDocumentBuilder( Collection<String> ids ) {
		this.ids = ids;
	}

	@Override
	public List<JSONObject> getDoc() throws Exception {
		// Documents follow the iteration order of ids. Ids that getDocument rejects (a wrong
		// prefix, or a missing product or merchant) give null and are left out, so the result can
		// be shorter than ids.
		List<JSONObject> docs = new ArrayList<JSONObject>();
		for ( String id : ids ) {
			JSONObject doc = getDocument( id );
			if ( doc != null ) {
				docs.add( doc );
			}
		}
		return docs;
	}

	@Override
	public Collection<String> getKeys() throws Exception {
		return ids;
	}

	/**
	 * Returns null before any document exists when the id is rejected or the product or merchant
	 * is missing. doc is created before the later steps, so an exception in any of them is printed
	 * and the partly filled doc is still returned and kept by getDoc.
	 */
	private JSONObject getDocument( String id ) {
		System.out.println( "indexing product : " + id );
		JSONObject doc = null;
		try {
			// Only ids with the "p_" prefix are indexed. For example "s_12" or a blank id returns
			// null here and produces no document.
			if ( StringUtils.isBlank( id ) || !id.startsWith( "p_" ) ) {
				return null;
			}
			JSONObject headProduct = IsoneModulesEngine.productService.getProduct( id );
			if ( headProduct == null ) {
				return null;
			}
			String merchantId = headProduct.optString( "merchantId" );
			JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant( merchantId );
			// A document is only built when the merchant exists, because its names, region and
			// columns feed several fields below.
			if ( jMerchant == null ) {
				return null;
			}
			doc = new JSONObject();
			doc.put( "id", id );
			doc.put( "merchantId", headProduct.optString( "merchantId" ) );
			doc.put( "name_text", headProduct.optString( "name" ) );
			doc.put( "name_highlight", headProduct.optString( "name" ) );
			StringBuilder keyword = new StringBuilder();
			StringBuilder spellCheck = new StringBuilder();
			// keyword collects the id, names, SKU ids, barcodes, brand, category path and product
			// number. spellCheck receives only the readable parts and skips the id, SKU ids and
			// barcodes. Each piece is followed by "|".
			keyword.append( id ).append( "|" );
			keyword.append( headProduct.optString( "name" ) ).append( "|" );
			spellCheck.append( headProduct.optString( "name" ) ).append( "|" );
			keyword.append( jMerchant.optString( "name_cn" ) ).append( "|" );
			spellCheck.append( jMerchant.optString( "name_cn" ) ).append( "|" );
			keyword.append( jMerchant.optString( "name_en" ) ).append( "|" );
			spellCheck.append( jMerchant.optString( "name_en" ) ).append( "|" );
			String productCategoryId = headProduct.optString( "columnId" );
			doc.put( "columnId", productCategoryId );
			doc.put( "certifyState", ProductUtil.getCertifyState( headProduct ) );
			String regionId = jMerchant.optString( "region" );
			doc.put( "region_multiValued", regionId );
			JSONObject jProductCredit = ProductCreditUtil.getCredit( id );
			Double averageTotalDescStore = ProductCreditUtil.getAverageTotalDescStore( jProductCredit );
			// The average credit score is scaled by 100 and any fraction is cut off by longValue,
			// so an average of 4.5 is stored as 450.
			long score = new BigDecimal( averageTotalDescStore * 100 ).longValue();
			doc.put( "product.score", FullIndexUtils.padInteger( score ) );
			// Counts only sales recorded under the "confirm" state.
			long salesAmount = IsoneModulesEngine.productSalesService.getProductTotalSalesAmount( id, "confirm" );
			doc.put( "salesCount", FullIndexUtils.padInteger( salesAmount ) );
			String publishState = ProductUtil.getPublishState( headProduct );
			doc.put( "publishState", publishState );
			long lastPublishTime = ProductUtil.getLastPublishTime( headProduct );
			// The publish time is written only when it is positive, so products that have never
			// been published get no lastPublishTime field.
			if ( lastPublishTime > 0 ) {
				doc.put( "lastPublishTime", DateUtil.getLongDate( lastPublishTime ) );
			}
			buildCreateAndModifyInfo( doc, headProduct );

			// jPrice is declared outside the block so buildSkuAttr can use it later. It stays null
			// when there is no priceId or no price record, and buildSkuAttr then returns without
			// adding attribute fields.
			JSONObject jPrice = null;
			String priceId = headProduct.optString( "priceId" );
			if ( StringUtils.isNotBlank( priceId ) ) {
				jPrice = IsoneModulesEngine.priceService.getPrice( priceId );
				if ( jPrice != null ) {
					String priceContext = "{attrs:{},factories:[{factory:RPF},{factory:INPF},{factory:SUPF},{factory:MF}]}";
					JSONObject cxt = new JSONObject( priceContext );
					// The parsed context map and the "normalPricePolicy" name select the price
					// list. Index 0 supplies price, price_tl and the integral price, index 1 the
					// integral buy and cash prices, and indices 2 and 3 the profit.
					List<JSONObject> prices = PricePolicyHelper.getPriceValueList( id, "-1", merchantId, 1, cxt.getObjectMap(), "normalPricePolicy" );
					if ( prices != null && prices.size() > 0 ) {
						JSONObject realPayPriceValue = prices.get( 0 );
						JSONObject supplyPriceValue = prices.get( 2 );
						JSONObject marketPriceValue = prices.get( 3 );
						if ( realPayPriceValue != null ) {
							long price = realPayPriceValue.optLong( "unitPrice" );
							doc.put( "price", FullIndexUtils.padInteger( price ) );
							doc.put( "price_tl", price );
							buildIntegralPrice( doc, price );
						}
						// The integral fields come from the second list entry: its integralPrice
						// goes to integral_buyPrice and its unitPrice to integral_cashPrice.
						if ( prices.size() > 1 && prices.get( 1 ) != null ) {
							long price = prices.get( 1 ).optLong( "integralPrice" );
							doc.put( "integral_buyPrice", FullIndexUtils.padInteger( price ) );
							price = prices.get( 1 ).optLong( "unitPrice" );
							doc.put( "integral_cashPrice", FullIndexUtils.padInteger( price ) );
						}
						// The profit is the unitPrice at index 3 minus the unitPrice at index 2,
						// floored at zero. For example 1200 and 900 give 300, and 900 and 1200
						// give 0. It is also 0 when either entry is null.
						long productProfits = 0;
						if ( marketPriceValue != null && supplyPriceValue != null ) {
							long marketPrice = marketPriceValue.optLong( "unitPrice" );
							long supplyPrice = supplyPriceValue.optLong( "unitPrice" );
							productProfits = marketPrice - supplyPrice;
						}
						if ( productProfits < 0 ) {
							productProfits = 0;
						}
						doc.put( "priceProfits", FullIndexUtils.padInteger( productProfits ) );
					}
					// The special-price check runs whenever the price record exists, even when the
					// policy returned no price list.
					buildSpecialPrice( doc, jPrice, id );
				}
			}
			// Each SKU adds its skuId and barcode both to the multivalued fields, in SKU order,
			// and to keyword. When the list is null neither field is written.
			List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList( id );
			if ( skus != null ) {
				JSONArray jsonArray = new JSONArray();
				JSONArray barcodeArray = new JSONArray();
				for ( JSONObject jSku : skus ) {
					String realSkuId = jSku.optString( "skuId" );
					jsonArray.put( realSkuId );
					keyword.append( realSkuId ).append( "|" );
					String barcode = jSku.optString( "barcode" );
					barcodeArray.put( barcode );
					keyword.append( barcode ).append( "|" );
				}
				doc.put( "erpCode_multiValued", jsonArray );
				doc.put( "barcode_multiValued", barcodeArray );
			}
			// "m" is added when the product can be published, and "s" is added only when the
			// merchant also passes its check, so "s" never appears without "m". If neither is
			// added, the field is omitted.
			JSONArray jShowState = new JSONArray();
			boolean isCanPublish = ProductUtil.isCanPublish( id, headProduct );
			if ( isCanPublish ) {
				jShowState.put( "m" );
				boolean isCanBeShow = MerchantUtil.isCanBePublish( jMerchant );
				if ( isCanBeShow ) {
					jShowState.put( "s" );
				}
			}
			if ( jShowState.length() > 0 ) {
				doc.put( "show_state_multiValued", jShowState );
			}
			// combiType here comes from BomUtil. setStockoutState instead reads the product's own
			// "combiType" value of "1" to decide how to count stock.
			boolean isCombiProduct = BomUtil.isCombiProduct( id );
			if ( isCombiProduct ) {
				doc.put( "combiType", "y" );
			} else {
				doc.put( "combiType", "n" );
			}
			String brandId = headProduct.optString( "brandColumnId" );
			if ( StringUtils.isNotBlank( brandId ) ) {
				doc.put( "brandId", brandId );
				String brandName = "";
				// The placeholder brand id "c_brand_other" takes its name from the product's
				// free-text otherBrandName instead of looking up a brand column.
				if ( brandId.equals( "c_brand_other" ) ) {
					brandName = headProduct.optString( "otherBrandName" );
				} else {
					JSONObject jBrand = IsoneBaseEngine.columnService.getColumn( brandId );
					if ( null != jBrand ) {
						brandName = jBrand.optString( "name" );
					}
				}
				if ( StringUtils.isNotBlank( brandName ) ) {
					spellCheck.append( brandName ).append( "|" );
					doc.put( "brand", brandName );
					keyword.append( brandName ).append( "|" );
				}
			}
			// The category name path from "rootcolumn" is joined with "|", so it adds every level
			// name to both search texts at once.
			String categoryNamePath = IsoneBaseEngine.columnService.getColumnNamePath( productCategoryId, "rootcolumn", "|" );
			if ( null != categoryNamePath && categoryNamePath.length() > 0 ) {
				spellCheck.append( categoryNamePath ).append( "|" );
				keyword.append( categoryNamePath ).append( "|" );
			}
			String productNumber = ProductValueUtil.getProductNumber( headProduct );
			if ( StringUtils.isNotBlank( productNumber ) ) {
				doc.put( "productNumber", productNumber );
				keyword.append( productNumber ).append( "|" );
				spellCheck.append( productNumber ).append( "|" );
			}
			// keyword_text is written here, so the tags built later go only into spellcheck and
			// never into keyword.
			doc.put( "keyword_text", keyword.toString() );
			String isVirtual = headProduct.optString( "isVirtual" );
			if ( StringUtils.isBlank( isVirtual ) ) {
				doc.put( "isVirtual", "0" );
			} else {
				doc.put( "isVirtual", isVirtual );
			}
			// buildMultiColumnAll, buildOrganization, buildMerchantMainColumn,
			// buildMerchantOtherColumn and buildTag can throw. Any failure jumps to the catch
			// below and skips every later field, including spellcheck and the stock state.
			this.buildMultiColumnAll( doc, id, headProduct );
			buildOrganization( doc, jMerchant );
			buildMerchantMainColumn( doc, jMerchant );
			buildMerchantOtherColumn( doc, jMerchant );
			String tags_spellcheck = this.buildTag( doc, headProduct, jMerchant );
			setStockoutState( doc, headProduct );
			// spellcheck is written only for publishState "1". spellCheck already ends in "|", so
			// the extra "|" leaves an empty slot before the tags, for example
			// "Name|Shop|...||red|big|".
			if ( null != publishState && publishState.equals( "1" ) ) {
				if ( tags_spellcheck != null ) {
					spellCheck.append( "|" );
					spellCheck.append( tags_spellcheck );
				}
				doc.put( "spellcheck", spellCheck.toString() );
			}
			ISortList buyerISortList = IsoneModulesEngine.productService.getAlreadyBuyUsers( id );
			// Only the range 0 to 100 of the already-bought user list is read into
			// users.purchased_multiValued.
			List<SortListObject> buyerSorObjList = buyerISortList.getRange( 0, 100 );
			if ( buyerSorObjList != null && buyerSorObjList.size() > 0 ) {
				JSONArray jsonArray = new JSONArray();
				for ( SortListObject sObj : buyerSorObjList ) {
					String buyerId = sObj.getObjid();
					jsonArray.put( buyerId );
				}
				doc.put( "users.purchased_multiValued", jsonArray );
			}
			String supplierId = headProduct.optString( "supplierId" );
			// A blank supplierId is indexed as "0". A supplierId whose supplier record cannot be
			// found leaves the field out entirely.
			if ( StringUtils.isNotBlank( supplierId ) ) {
				JSONObject jSupplier = IsoneModulesEngine.supplierService.getSupplier( supplierId );
				if ( jSupplier != null ) {
					doc.put( "supplierId", supplierId );
				}
			} else {
				doc.put( "supplierId", "0" );
			}
			boolean isExistPic = ProductUtil.isExistProductPic( headProduct );
			if ( isExistPic ) {
				doc.put( "existPicState", "Y" );
			} else {
				doc.put( "existPicState", "N" );
			}
			String content = headProduct.optString( "content" );
			if ( StringUtils.isNotBlank( content ) ) {
				doc.put( "existContent", "Y" );
			} else {
				doc.put( "existContent", "N" );
			}
			String mobileContent = headProduct.optString( "mobileContent" );
			if ( StringUtils.isNotBlank( mobileContent ) ) {
				doc.put( "existMobileContent", "Y" );
			} else {
				doc.put( "existMobileContent", "N" );
			}
			String columnId = headProduct.optString( "columnId" );
			// "c_20000" is the same column id that buildMultiColumnAll treats as the recycle
			// column, where it also indexes the backed-up original column path.
			if ( columnId.equals( "c_20000" ) ) {
				doc.put( "isRecycleProduct", "Y" );
			} else {
				doc.put( "isRecycleProduct", "N" );
			}
			this.buildSalesShopList( doc, id );
			this.buildSkuAttr( doc, headProduct, jPrice, skus );
			this.buildDynaAttrs( doc, headProduct );
			this.buildDeliveryRegionId( doc, headProduct );
			String isIntegralBuy = headProduct.optString( "isIntegralBuy" );
			doc.put( "isIntegralBuy", isIntegralBuy );
			String isPreSale = headProduct.optString( "isPreSale" );
			doc.put( "isPreSale", isPreSale );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * Writes isStockout as "1" when the sellable count is zero or less and "0" otherwise. Errors
	 * are printed and leave the field out.
	 */
	private void setStockoutState( JSONObject jDoc, JSONObject jProduct ) {
		try {
			String productId = jProduct.optString( "objId" );
			String merchantId = jProduct.optString( "merchantId" );
			long sellableCount = 0;
			// For a combination product the sellable count is the smallest count among its BOM
			// components, because the bundle is limited by its scarcest part.
			if ( "1".equals( jProduct.optString( "combiType" ) ) ) {
				boolean isErp = InteractionSysArgumentUtils.getWorkWithERP( merchantId );
				IBomService bomService = IsoneModulesEngine.bomService;
				ISortList sortList = bomService.getBomList( productId, IBomService.OBJTYPE_COMBINATION );
				long size = sortList.getSize();
				// The whole BOM list is read by passing its full size as the end of the range.
				List<SortListObject> sList = sortList.getRange( 0, (int)size );
				List<JSONObject> boms = IsoneModulesEngine.bomService.getListData( sList, false );
				List listerp = new ArrayList();
				List listmall = new ArrayList();
				for ( JSONObject jBom : boms ) {
					String relObjId = jBom.optString( "relObjId" );
					String relSkuId = jBom.optString( "relSkuId" );
					// The merchant's ERP setting picks the stock source: the ERP lookup uses
					// relRealSkuId and the mall lookup uses relSkuId.
					if ( isErp ) {
						String relRealSkuId = jBom.optString( "relRealSkuId" );
						long sellableCountERP = IsoneModulesEngine.pskuService.getSellableCountFromERP( relObjId, relRealSkuId );
						listerp.add( sellableCountERP );
					} else {
						long sellableCountMall = IsoneModulesEngine.pskuService.getSellableCountFromMall( relObjId, relSkuId );
						listmall.add( sellableCountMall );
					}
				}
				// Only the list for the chosen source is filled. Component counts of 5, 0 and 3
				// give a minimum of 0, so the product is out of stock. An empty BOM leaves the
				// count at 0, which also counts as stockout.
				if ( isErp ) {
					if ( listerp.size() != 0 ) {
						sellableCount = (Long)Collections.min( listerp );
					}
				} else {
					if ( listmall.size() != 0 ) {
						sellableCount = (Long)Collections.min( listmall );
					}
				}
			} else {
				// Products that are not combinations take their count from ProductInventoryHelper.
				sellableCount = ProductInventoryHelper.getOneProductSellableCount( jProduct, merchantId );
			}
			if ( sellableCount <= 0 ) {
				jDoc.put( "isStockout", "1" );
			} else {
				jDoc.put( "isStockout", "0" );
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

	/**
	 * Collects tags from four sources into tag_multiValued: the product's own tags, category
	 * names, the merchant's region path and the paths of custom columns. Returns all tags joined,
	 * each followed by "|", for getDocument to add to spellcheck.
	 */
	private String buildTag( JSONObject doc, JSONObject headProduct, JSONObject jMerchant ) throws Exception {
		//tag
		String tagValue = headProduct.optString( "tag" );
		// Whitespace and "|" both act as separators and runs of them collapse. For example "red
		// big|sale" becomes "red|big|sale" and then the tags red, big and sale.
		String[] tags = tagValue.replaceAll( "\\s+", "|" ).split( "[|]+" );
		JSONArray jTagArray = new JSONArray();
		for ( String tag : tags ) {
			jTagArray.put( tag );
		}
		//category tag
		String columnId = headProduct.optString( "columnId" );
		// Category names are taken below "c_10000", with the first level dropped.
		String columnNamePath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst( columnId,
				"c_10000", "|" );
		String[] columnNames = columnNamePath.split( "[|]+" );
		for ( String columnName : columnNames ) {
			jTagArray.put( columnName );
		}
		//region tag
		String regionId = jMerchant.optString( "region" );
		// The region part uses getColumnIdPath under "c_region_1602", so it adds region column ids
		// rather than names.
		String regionNamePath = IsoneBaseEngine.columnService.getColumnIdPath( regionId, "c_region_1602", "|" );
		String[] regionNames = regionNamePath.split( "[|]+" );
		for ( String regionName : regionNames ) {
			jTagArray.put( regionName );
		}
		//custom column product tag
		String productId = headProduct.optString( "objId" );
		ISortList customColumnSortList = IsoneModulesEngine.productService.getMultiColumnList( productId );
		List<SortListObject> customColumnList = customColumnSortList.getRange( 0, -1 );
		for ( int j = 0; j < customColumnList.size(); ++j ) {
			String customColumnId = customColumnList.get( j ).getObjid();
			JSONObject jColumn = IsoneBaseEngine.columnService.getColumn( customColumnId );
			if ( jColumn != null ) {
				String columnType = jColumn.optString( "columntype" );
				String customColumnNamePath;
				// The root used to trim a custom column's name path depends on its columntype.
				// Product-list and combination-product columns have their own roots, and every
				// other type uses "c_9999".
				if ( columnType.equals( "coltype_m_productList" ) ) {
					customColumnNamePath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst( customColumnId,
							"c_30000", "|" );
				} else if ( columnType.equals( "coltype_m_combiProduct" ) ) {
					customColumnNamePath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst( customColumnId,
							"col_m_Promotional_004", "|" );
				} else {
					customColumnNamePath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst( customColumnId,
							"c_9999", "|" );
				}
				String[] customColumnNames = customColumnNamePath.split( "[|]+" );
				for ( String customColumnName : customColumnNames ) {
					jTagArray.put( customColumnName );
				}
			}
		}
		// The field is only written when there is at least one tag. The returned string is built
		// in every case.
		if ( jTagArray.length() > 0 ) {
			doc.put( "tag_multiValued", jTagArray );
		}
		StringBuilder tags_spellcheck = new StringBuilder();
		for ( int i = 0; i < jTagArray.length(); ++i ) {
			tags_spellcheck.append( jTagArray.getString( i ) );
			tags_spellcheck.append( "|" );
		}
		return tags_spellcheck.toString();
	}

	/**
	 * Adds one "<attrId>_multiValued" field for each inventory property attribute that has
	 * standard values. Nothing is added when the product, price or SKU list is null, or when the
	 * product has no inventoryPropertyAttrs.
	 */
	private void buildSkuAttr( JSONObject doc, JSONObject jProduct, JSONObject jPrice, List<JSONObject> skus ) throws Exception {
		if ( jProduct == null || jPrice == null || skus == null ) {
			return;
		}
		JSONArray jInventoryPropertyAttrs = jProduct.optJSONArray( "inventoryPropertyAttrs" );
		if ( jInventoryPropertyAttrs == null ) {
			return;
		}
		int length = jInventoryPropertyAttrs.length();
		for ( int i = 0; i < length; ++i ) {
			String attrId = jInventoryPropertyAttrs.optString( i );
			String svIds = SkuUtil.getSkuAttrStandardValueIds( skus, jPrice, attrId );
			if ( StringUtils.isNotBlank( svIds ) ) {
				JSONArray jsonArray = new JSONArray();
				// SkuUtil returns comma-separated standard value ids, and blank pieces are
				// dropped. For example "sv1,,sv2" becomes ["sv1","sv2"].
				String[] standardValueId = svIds.split( "," );
				for ( int j = 0; j < standardValueId.length; ++j ) {
					if ( StringUtils.isNotBlank( standardValueId[j] ) ) {
						jsonArray.put( standardValueId[j] );
					}
				}
				doc.put( attrId + "_multiValued", jsonArray );
			}
		}
	}

	/**
	 * Builds the column path fields and the sort-position fields for the product's main column,
	 * its multi columns and its virtual columns.
	 */
	private void buildMultiColumnAll( JSONObject doc, String objId, JSONObject headProduct ) throws Exception {
		JSONArray jPath = new JSONArray();
		String merchantId = headProduct.optString( "merchantId" );
		String columnId = headProduct.optString( "columnId" );
		String path = IsoneBaseEngine.columnService.getColumnIdPath( columnId, "rootcolumn", "/" );
		jPath.put( path );
		// 商品在回收站时，同时加入其原分类的路径
		if ( columnId.equals( "c_20000" ) ) {
			// For a recycled product the original column's path is indexed as well, so the product
			// can still be found under its old category.
			String bakOriColumnId = headProduct.optString( "bakOriColumnId" );
			String bakPath = IsoneBaseEngine.columnService.getColumnIdPath( bakOriColumnId, "rootcolumn", "/" );
			jPath.put( bakPath );
		}
		JSONObject jColumn = IsoneBaseEngine.columnService.getColumn( columnId );
		// Positions for the main column are filled first. buildMultiColumnOrder only writes keys
		// that are still blank, so the main column wins where its path shares columns with a multi
		// column.
		buildMultiColumnOrder( doc, jColumn, objId, merchantId );
		ISortList cList = IsoneModulesEngine.productService.getMultiColumnList( objId );
		List<SortListObject> list = cList.getRange( 0, -1 );
		for ( SortListObject sobj : list ) {
			String multiCid = sobj.getObjid();
			path = IsoneBaseEngine.columnService.getColumnIdPath( multiCid, "rootcolumn", "/" );
			jColumn = IsoneBaseEngine.columnService.getColumn( multiCid );
			buildMultiColumnOrder( doc, jColumn, objId, merchantId );
			jPath.put( path );
		}
		// column_facetColumn is a copy taken before buildVirtualColumn appends to jPath, so facets
		// exclude virtual column paths while column_path includes them.
		doc.put( "column_facetColumn", new JSONArray( jPath.toString() ) );
		buildVirtualColumn( jPath, objId );
		doc.put( "column_path", jPath );
		// Using the path segments as JSONObject keys removes duplicates. For example
		// "rootcolumn/a/b" and "rootcolumn/c" give rootcolumn, a, b and c, in no guaranteed order.
		JSONObject jcolumns = new JSONObject();
		for ( int i = 0; i < jPath.length(); ++i ) {
			String p = jPath.optString( i );
			String[] pathElems = p.split( "/" );
			for ( String pathElem : pathElems ) {
				jcolumns.put( pathElem, pathElem );
			}
		}
		JSONArray jcols = new JSONArray();
		String[] ids = JSONObject.getNames( jcolumns );
		for ( String id : ids ) {
			jcols.put( id );
		}
		doc.put( "columnId_multiValued", jcols );
	}

	/**
	 * Appends the id path of each virtual column to the caller's jPath. This changes the array
	 * that buildMultiColumnAll later writes as column_path.
	 */
	private void buildVirtualColumn( JSONArray jPath, String objId ) throws Exception {
		ISortList vcList = IsoneModulesEngine.productService.getVirtualColumnList( objId );
		List<SortListObject> list = vcList.getRange( 0, -1 );
		for ( SortListObject sobj : list ) {
			String multiCid = sobj.getObjid();
			String path = IsoneBaseEngine.columnService.getColumnIdPath( multiCid, "rootcolumn", "/" );
			jPath.put( path );
		}
	}

	/**
	 * Writes the product's sort position for every column on the path from jColumn up to the
	 * type's root, under a head_merchant key and a merchant-specific key built by
	 * ProductUtil.getSortPosKey.
	 */
	private void buildMultiColumnOrder( JSONObject doc, JSONObject jColumn, String objId, String merchantId ) throws Exception {
		if ( jColumn == null ) {
			return;
		}
		String columnId = jColumn.optString( "id" );
		String columnType = jColumn.optString( "columntype" );
		List<JSONObject> columnList = null;
		// Only product-list and standard-product columns produce positions. Any other columntype
		// leaves columnList null and nothing is written.
		if ( columnType.equals( "coltype_m_productList" ) ) {
			columnList = IsoneBaseEngine.columnService.getColumnPath( columnId, "c_9999" );
		} else if ( columnType.equals( "coltype_standardProduct" ) ) {
			columnList = IsoneBaseEngine.columnService.getColumnPath( columnId, "c_10000" );
		}
		if ( columnList != null ) {
			// All stored positions for the product are loaded once and then looked up for each
			// column on the path.
			JSONObject jPos = ObjectPosUtil.getAllPos( objId );
			for ( JSONObject c : columnList ) {
				if ( c == null ) {
					continue;
				}
				String tempColumnId = c.optString( "id" );
				//获取商品在头表中的排序位置
				String headMerchant_OrderKey = ProductUtil.getSortPosKey( "head_merchant", tempColumnId );
				String merchant_OrderKey = ProductUtil.getSortPosKey( merchantId, tempColumnId );
				// A key that is already set is kept, so the first column processed by
				// buildMultiColumnAll decides the position for a shared ancestor.
				if ( StringUtils.isBlank( doc.optString( headMerchant_OrderKey ) ) ) {
					int pos = ObjectPosUtil.getObjectPos( jPos, tempColumnId, "head_merchant" );
					doc.put( headMerchant_OrderKey, FullIndexUtils.padInteger( pos ) );
				}
				//获取商品在商家表中的排序位置
				if ( StringUtils.isBlank( doc.optString( merchant_OrderKey ) ) ) {
					int pos = ObjectPosUtil.getObjectPos( jPos, tempColumnId, merchantId );
					doc.put( merchant_OrderKey, FullIndexUtils.padInteger( pos ) );
				}
			}
		}
	}

	/**
	 * Stores the full path followed by each prefix that ends before a "/". For example
	 * "rootcolumn/a/b" gives ["rootcolumn/a/b","rootcolumn","rootcolumn/a"].
	 */
	private void addPathField( JSONObject doc, String fieldName, String path ) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		jsonArray.put( path );
		// indexOf returns the position of the next "/". The loop's increment then moves past it,
		// so each slash is found once, and the loop ends through the break when none is left.
		for ( int fromIndex = 0; fromIndex >= 0; fromIndex++ ) {
			fromIndex = path.indexOf( "/", fromIndex );
			if ( fromIndex < 0 ) {
				break;
			}
			String subpath = path.substring( 0, fromIndex );
			jsonArray.put( subpath );
		}
		doc.put( fieldName, jsonArray );
	}

	/**
	 * Sets isSpecialPrice to "Y" when any price entry is flagged "Y" and has not yet ended, and
	 * queues the product with specialPriceProductService for each such find. Otherwise the value
	 * is "N".
	 */
	private void buildSpecialPrice( JSONObject doc, JSONObject jPrice, String objId ) {
		try {
			String isSpecialPriceValue = "N";
			if ( jPrice != null ) {
				JSONObject values = jPrice.optJSONObject( "values" );
				if ( values != null ) {
					Map valuesMap = values.getObjectMap();
					Iterator valuesIt = valuesMap.entrySet().iterator();
					while ( valuesIt.hasNext() ) {
						Map.Entry vm = (Map.Entry)valuesIt.next();
						// The price record nests a values map whose entries are maps, and each of
						// those maps holds arrays of price entries.
						JSONObject prices = (JSONObject)vm.getValue();
						Map pricesMap = prices.getObjectMap();
						Iterator pricesIt = pricesMap.entrySet().iterator();
						while ( pricesIt.hasNext() ) {
							Map.Entry pm = (Map.Entry)pricesIt.next();
							JSONArray priceValues = (JSONArray)pm.getValue();
							for ( int i = 0; i < priceValues.length(); i++ ) {
								JSONObject entityPrice = priceValues.optJSONObject( i );
								if ( entityPrice != null && "Y".equals( entityPrice.optString( "isSpecialPrice" ) ) ) {
									long currTime = System.currentTimeMillis();
									long endTime = entityPrice.optLong( "endDateTime" );
									// An endDateTime of 0 means the special price has no end. For
									// example, an entry ending 1000 ms in the future still counts.
									if ( endTime == 0 || currTime < endTime ) {
										isSpecialPriceValue = "Y";
										IsoneModulesEngine.specialPriceProductService.addQueue( objId, objId );
										// break leaves only the innermost array, so other arrays
										// are still scanned and can queue the product again.
										break;
									}
								}
							}
						}
					}
				}
			}
			doc.put( "isSpecialPrice", isSpecialPriceValue );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Indexes the merchant's organization column path and each of its prefixes through
	 * addPathField.
	 */
	private void buildOrganization( JSONObject doc, JSONObject jMerchant ) throws Exception {
		String columnId = jMerchant.optString( "columnId" );
		addPathField( doc, "organization_multiValued", IsoneBaseEngine.columnService.getColumnIdPath( columnId, "rootcolumn", "/" ) );
	}

	private void buildMerchantMainColumn( JSONObject doc, JSONObject jMerchant ) throws Exception {
		String mainColumnId = jMerchant.optString( "mainColumnId" );
		if ( StringUtils.isBlank( mainColumnId ) ) {
			// Merchants without a main column are indexed under "col_merchant_sort".
			mainColumnId = "col_merchant_sort";
		}
		addPathField( doc, "merchant_mainColumn_multiValued", IsoneBaseEngine.columnService.getColumnIdPath( mainColumnId, "rootcolumn", "/" ) );
	}

	private void buildMerchantOtherColumn( JSONObject doc, JSONObject jMerchant ) throws Exception {
		String otherColumn = jMerchant.optString( "otherColumn" );
		if ( StringUtils.isNotBlank( otherColumn ) ) {
			JSONArray jPath = new JSONArray();
			// otherColumn is a comma-separated list of column ids. Blank ids and ids without a
			// path are skipped, and the field is omitted when none remain.
			String[] otherColumnIds = otherColumn.split( "," );
			for ( String id : otherColumnIds ) {
				if ( StringUtils.isNotBlank( id ) ) {
					String pathId = IsoneBaseEngine.columnService.getColumnIdPath( id, "rootcolumn", "/" );
					if ( StringUtils.isNotBlank( pathId ) ) {
						jPath.put( pathId );
					}
				}
			}
			if ( jPath.length() > 0 ) {
				doc.put( "merchant_otherColumn_multiValued", jPath );
			}
		}
	}

	/**
	 * Converts the unit price into integral points using the exchange rate. For example 1050 at a
	 * rate of 100 gives 10.50 after half-even rounding to two places, then 11 after half-up
	 * rounding to an integer. A zero rate makes divide throw, which is caught, and integralPrice
	 * is left out.
	 */
	private void buildIntegralPrice( JSONObject doc, long unitPrice ) {
		double integrationRate = 1;
		try {
			integrationRate = InteractionUtils.getRateOfRmb2IntegralExchange();
			BigDecimal integralBig = new BigDecimal( unitPrice ).divide( new BigDecimal( integrationRate ), 2, BigDecimal.ROUND_HALF_EVEN );
			long integral = integralBig.setScale( 0, BigDecimal.ROUND_HALF_UP ).longValue();
			doc.put( "integralPrice", FullIndexUtils.padInteger( integral ) );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds create, modify and certify times as DateUtil long dates when they are positive, plus
	 * user keyword arrays for the creating, last modifying and last certifying users.
	 */
	private void buildCreateAndModifyInfo( JSONObject doc, JSONObject jProduct ) throws Exception {
		long createTime = jProduct.optLong( "createTime" );
		if ( createTime > 0 ) {
			doc.put( "createTime", DateUtil.getLongDate( createTime ) );
		}
		String createUserId = ProductUtil.getCreateUserId( jProduct );
		if ( StringUtils.isNotBlank( createUserId ) ) {
			JSONArray createValues = getUserInfo( createUserId );
			doc.put( "createUserKeyword_multiValued", createValues );
		}
		long modifyTime = jProduct.optLong( "dateTime" );
		// The modify time comes from "dateTime" and falls back to "lastModifyTime" only when
		// dateTime is 0.
		if ( modifyTime == 0 ) {
			modifyTime = jProduct.optLong( "lastModifyTime" );
		}
		if ( modifyTime > 0 ) {
			doc.put( "lastModifyTime", DateUtil.getLongDate( modifyTime ) );
		}
		String modifyUserId = ProductUtil.getLastModifyUserId( jProduct );
		if ( StringUtils.isNotBlank( modifyUserId ) ) {
			JSONArray modifyValues = getUserInfo( modifyUserId );
			doc.put( "modifyUserKeyword_multiValued", modifyValues );
		}
		// The certify time and certify user are read from the object returned by
		// ProductUtil.getNoversion, not from the product itself.
		JSONObject jVersionValues = ProductUtil.getNoversion( jProduct );
		String lastCertifyUserId = jVersionValues.optString( "lastCertifyUserId" );
		long lastCertifyTime = jVersionValues.optLong( "lastCertifyTime" );
		if ( lastCertifyTime > 0 ) {
			doc.put( "lastCertifyTime", DateUtil.getLongDate( lastCertifyTime ) );
		}
		if ( StringUtils.isNotBlank( lastCertifyUserId ) ) {
			JSONArray modifyValues = getUserInfo( lastCertifyUserId );
			doc.put( "certifyUserKeyword_multiValued", modifyValues );
		}
	}

	/**
	 * Returns the user id, followed by the login id and real name when the user exists and they
	 * are not blank. This lets searches by any of the three match.
	 */
	private JSONArray getUserInfo( String userId ) throws Exception {
		JSONArray createValues = new JSONArray();
		createValues.put( userId );
		if ( StringUtils.isNotBlank( userId ) ) {
			JSONObject jCreateUser = IsoneModulesEngine.memberService.getUser( userId, false );
			if ( jCreateUser != null ) {
				String loginId = jCreateUser.optString( "loginId" );
				String realName = jCreateUser.optString( "realName" );
				if ( StringUtils.isNotBlank( loginId ) ) {
					createValues.put( loginId );
				}
				if ( StringUtils.isNotBlank( realName ) ) {
					createValues.put( realName );
				}
			}
		}
		return createValues;
	}

	/**
	 * Indexes the ids of the shops that sell the product. The field is omitted when the list is
	 * empty, and errors are printed without failing the document.
	 */
	private void buildSalesShopList( JSONObject doc, String productId ) {
		try {
			JSONArray shopIds = new JSONArray();
			ISortList salesShopList = IsoneModulesEngine.productService.getSalesShopList( productId );
			List<SortListObject> list = salesShopList.getRange( 0, -1 );
			for ( SortListObject obj : list ) {
				shopIds.put( obj.getObjid() );
			}
			if ( shopIds.length() > 0 ) {
				doc.put( "salesShop_multiValued", shopIds );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

    /**
     * Reads the product's delivery template through StaticPigeonEngine and indexes its id, name
     * and existence flag. When the template lists region ids, every region path and its prefixes
     * are indexed too.
     */
    private void buildDeliveryRegionId(JSONObject jDoc, JSONObject jProduct) throws Exception {
        if (jDoc == null || jProduct == null) {
            return;
        }
        try {
            String deliveryTemplateId = jProduct.optString("deliveryTemplateId");
            String deliveryTemplateKey = "";
            String isExistsDeliveryTemplate = "N";
            if (StringUtils.isNotBlank(deliveryTemplateId)) {
                String template = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(deliveryTemplateId);
                // Template content that is blank or the literal text "null" counts as missing. The
                // template id is then cleared, so the document records an empty id with flag "N".
                if (StringUtils.isNotBlank(template) && !StringUtils.equals(template, "null")) {
                    JSONObject  jTemplate = new JSONObject(template);
                    deliveryTemplateKey = jTemplate.optString("templateName");
                    isExistsDeliveryTemplate = "Y";

                    JSONArray regionIds = jTemplate.optJSONArray("AllId");
                    // A template without region ids still writes its id, name and "Y" flag, but
                    // returns before adding deliveryRegionId_multiValued.
                    if (regionIds == null || regionIds.length() == 0) {
                        jDoc.put("deliveryTemplateId", deliveryTemplateId);
                        jDoc.put("deliveryTemplateKey_text", deliveryTemplateKey);
                        jDoc.put("isExistsDeliveryTemplate", isExistsDeliveryTemplate);
                        return;
                    }

                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < regionIds.length(); i++) {
                        // Each region path under "col_region" is added once, followed by its
                        // prefixes that are not already present. For example "col_region/r1/r2"
                        // adds that path, "col_region" and "col_region/r1".
                        String path = IsoneBaseEngine.columnService.getColumnIdPath(regionIds.optString(i), "col_region", "/");
                        if (!StringUtils.isBlank(path) && !list.contains(path)) {
                            list.add(path);
                            for (int fromIndex = 0; fromIndex >= 0; fromIndex++) {
                                fromIndex = path.indexOf("/", fromIndex);
                                if (fromIndex < 0) {
                                    break;
                                }
                                String subpath = path.substring(0, fromIndex);
                                if (!list.contains(subpath)) {
                                    list.add(subpath);
                                }
                            }
                        }
                    }
                    jDoc.put("deliveryRegionId_multiValued", new JSONArray(list));

                } else {
                    deliveryTemplateId = "";
                }
            }
            // These fields are also written when the product has no template id, giving an empty
            // id, an empty name and "N".
            jDoc.put("deliveryTemplateId", deliveryTemplateId);
            jDoc.put("deliveryTemplateKey_text", deliveryTemplateKey);
            jDoc.put("isExistsDeliveryTemplate", isExistsDeliveryTemplate);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
