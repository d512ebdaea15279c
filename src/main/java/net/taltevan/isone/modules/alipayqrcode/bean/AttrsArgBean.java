/*
 * Carries one SKU attribute entry as plain string fields with getters and setters, doing no
 * validation or conversion.
 */
package net.taltevan.isone.modules.alipayqrcode.bean;

public class AttrsArgBean {
	private String skuId;
	private String realSkuId;
	private String attributeName;
	/**
	 * Count and price are kept as text, so any numeric parsing falls to callers, and an unset
	 * field reads back as null.
	 */
	private String sellableCount;
	private String unitPrice;
	/**
	 * Set and returned unchanged; nothing here compares or checks versions.
	 */
	private String priceVersion;
	
	public String getSkuId() {
		return skuId;
	}
	public void setSkuId(String skuId) {
		this.skuId = skuId;
	}
	public String getRealSkuId() {
		return realSkuId;
	}
	public void setRealSkuId(String realSkuId) {
		this.realSkuId = realSkuId;
	}
	public String getAttributeName() {
		return attributeName;
	}
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	public String getSellableCount() {
		return sellableCount;
	}
	public void setSellableCount(String sellableCount) {
		this.sellableCount = sellableCount;
	}
	public String getUnitPrice() {
		return unitPrice;
	}
	public void setUnitPrice(String unitPrice) {
		this.unitPrice = unitPrice;
	}
	public String getPriceVersion() {
		return priceVersion;
	}
	public void setPriceVersion(String priceVersion) {
		this.priceVersion = priceVersion;
	}
	
}
