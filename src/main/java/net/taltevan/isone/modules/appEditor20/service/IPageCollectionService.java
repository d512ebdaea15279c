/*
 * Declares storage of pages inside page collections, and of page collections per merchant. The add
 * methods return the new id, and the list methods page their results by a start offset and a
 * count.
 */
package net.taltevan.isone.modules.appEditor20.service;

import java.util.List;

import net.taltevan.isone.modules.appEditor.bean.Page;
import net.taltevan.isone.modules.appEditor20.bean.PageCollection;

public interface IPageCollectionService {
	
	/**
	 * Takes the collection id because a page is listed under the collection it joins. updatePage,
	 * by contrast, needs only the page's own id.
	 */
	String addPage( String pageCollectionId , Page page ) throws Exception;
	
	void removePage( String pageCollectionId , String pageId ) throws Exception;
	
	void updatePage( Page page ) throws Exception;
	
	List<Page> getPages( String pageCollectionId , int from , int number ) throws Exception;
	
	String addCollection( String merchantId , PageCollection collection ) throws Exception;
	
	void updateCollection( PageCollection collection ) throws Exception;
	
	void deleteCollection( String pageCollectionId ) throws Exception;
	
	PageCollection getPageCollection( String pageCollectionId ) throws Exception;
	
	List<PageCollection> getCollections( String merchantId , int from , int number ) throws Exception;
}
