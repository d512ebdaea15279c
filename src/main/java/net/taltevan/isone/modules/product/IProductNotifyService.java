/*
 * Declares product notifications with a normal and an SMS queue. addProductNotify creates one from
 * a productId, userId and contact type/value and returns its id; the add*NotifyQue calls then
 * enqueue that id. Notifications are read back singly by id or as a sorted list per product.
 */
package net.taltevan.isone.modules.product;

import java.util.List;

import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IProductNotifyService {
	
	public IQueueService getNormalNotifyQueService();

	public IQueueService getSmsNotifyQueService();

	public void addNotifyQue(String notifyId) throws Exception;
	
	public void addSmsNotifyQue(String notifyId) throws Exception;

	public String addProductNotify(String productId,String userId,String contactType,String contactValue,JSONObject jnotify) throws Exception;

	public void updateProductNotify(JSONObject joNotify) throws Exception;

	public JSONObject getProductNotify(String notifyId) throws Exception;

	/**
	 * Deletion reports its outcome as a boolean, unlike updateProductNotify, which returns
	 * nothing.
	 */
	public boolean deleteProductNotify(String notifyId) throws Exception;
	
	public ISortList getList(String productId) throws Exception;
	
	/**
	 * slos are the sorted-list entries, for example from getList(productId); withDetail is passed
	 * through.
	 */
	public List<JSONObject> getListData(List<SortListObject> slos, boolean withDetail) throws Exception;
}
