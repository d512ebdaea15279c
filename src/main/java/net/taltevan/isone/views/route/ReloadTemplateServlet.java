/*
 * An HTTP endpoint that rebuilds the template routes. On GET or POST it scans the merchant,
 * platform, shop and city template roots with TemplateScanHelper and gathers each result under its
 * type key. It then merges that map into the RouteTable singleton. Progress goes to the response
 * as HTML text, and a scan failure is logged to the servlet context and rethrown.
 */
package net.taltevan.isone.views.route;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.views.Common;

/**
 * @class ReloadTemplateServlet
 *
 */
public class ReloadTemplateServlet extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException,
			IOException {
		doGet(request, response);
	}


	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException,
			IOException {
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("开始刷新路由表......</br>");

		// getSession() creates a session if the request has none, only so the ServletContext can
		// be reached.
		ServletContext context = request.getSession().getServletContext();
		TemplateScanHelper scanHelper = new TemplateScanHelper(context);

		// The results are collected in a local map first, so the shared table changes only after
		// all four scans succeed and a failure leaves it as it was.
		Map<String, Map> allTemplate = new ConcurrentHashMap<String, Map>();
                
                String strEnable = context.getInitParameter("enable_OneMerchant");
                
                // parseBoolean treats a missing init parameter, or any value other than a
                // case-insensitive "true", as false.
                boolean enable_OneMerchant = Boolean.parseBoolean(strEnable);

		try
		{
			Map merchant = scanHelper.findAllTemplate(Common.MERCHANT_ROOT);
			allTemplate.put("merchant", merchant);
			//以下是平台
				Map platform = scanHelper.findAllTemplate(Common.PLATFORM_ROOT);
			    allTemplate.put("platform", platform);
			
				Map shop=scanHelper.findAllTemplate(Common.SHOP_ROOT);
				allTemplate.put("shop",shop);	
                        
			//增加city的路由
			Map city=scanHelper.findAllTemplate(Common.CITY_ROOT);
			allTemplate.put("city", city);		
	      
	        RouteTable table = RouteTable.getInstance();
	        // Each of the four keys is present here, so each one replaces its old entry in the
	        // table.
	        table.updateTables(allTemplate);
	        out.println("刷新路由表成功！");
		}
		catch (Exception ex)
		{
			out.println("刷新路由表出错");
			context.log(ex.getMessage());
			// The exception is wrapped as unchecked and thrown after the error text has already
			// been written to the response.
			throw new RuntimeException(ex);
		}


	}





}
