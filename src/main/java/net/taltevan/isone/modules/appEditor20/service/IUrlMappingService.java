/*
 * Declares which publication is live for each merchant and how a URL under that merchant resolves
 * to one of its pages. getPage relies on setCurrentPublication having run first.
 */
package net.taltevan.isone.modules.appEditor20.service;

import net.taltevan.isone.modules.appEditor.bean.Page;
import net.taltevan.isone.modules.appEditor20.bean.Publication;

public interface IUrlMappingService {
	/*
	 * 用于实现 url到page的映射。
	 */
	
	void setCurrentPublication( String merchantId , String publicationId ) throws Exception;
	
	Publication getCurrentPublication( String merchantId ) throws Exception;
	
	Page getPage( String merchantId , String url ) throws Exception;
}
