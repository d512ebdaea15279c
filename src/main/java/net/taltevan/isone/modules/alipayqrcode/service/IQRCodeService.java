/*
 * Declares operations to add, update, delete and look up QR-code argument records, and to add and
 * read a per-seller value field; every method may throw Exception.
 */
package net.taltevan.isone.modules.alipayqrcode.service;

import java.util.List;

import net.taltevan.isone.modules.alipayqrcode.bean.QRCodeArgBean;
import net.taltevan.pigeon.list.ISortList;

public interface IQRCodeService {

	public String addQRCodeInfo(QRCodeArgBean args) throws Exception;

	public void updateQRCodeInfo(QRCodeArgBean args) throws Exception;

	public String deleteQRCodeInfo(String sellerAr) throws Exception;

	public QRCodeArgBean getQRCodeArg(String id) throws Exception;

	public List<QRCodeArgBean> getQRCodeArgByIds(List<String> ids)
			throws Exception;

	/**
	 * Per-user listing returns the sorted list type rather than a List of beans.
	 */
	public ISortList getQRCodeArgList(String userid) throws Exception;

	public String addQRCodeValueField(String sellerid, String time)
			throws Exception;

	public String getQRCodeValueField(String sellerid) throws Exception;
}
