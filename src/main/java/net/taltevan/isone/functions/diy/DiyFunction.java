/*
 * Page-model builders for DIY (custom) products: a paged slice of the sorted list from diyService,
 * a cookie-based history of recently viewed ids, and a filtered, paged search through
 * DiySearchHelper. The paging, history and search methods put their results into a
 * ConcurrentHashMapExt; on an exception they print it and return the model as filled so far.
 * AddDiyAndHistoryView writes and getViewHistoryDiy reads the same "diy_viewhistorys" cookie,
 * whose value putString keeps as ids joined by "--", newest first.
 */
package net.taltevan.isone.functions.diy;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.lucene.frontend.diy.DiySearchHelper;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.cookie.CookieService;
import net.taltevan.pigeon.list.ISortList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DiyFunction {

	/**
	 * 为页面显示获得用户自己定制的产品列表
	 */
	public static ConcurrentHashMapExt getDiyList(HttpServletRequest request) {

		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		List contents = new Vector();
		ISortList isortList = null;

		try {
			// Defaults are page 1 and 10 per page. Both parses share one try, so if page fails to
			// parse, number is never read and stays 10.
			int page = 1;
			int number = 10;
			String strPage = request.getParameter("page");
			String strnumber = request.getParameter("number");
			try {
				page = Integer.parseInt(strPage);
				number = Integer.parseInt(strnumber);

			} catch (Exception ex) {

			}
			isortList = IsoneModulesEngine.diyService.getDiyList();
			if (isortList != null) {
				int count = (int) isortList.getSize();
				// Ceiling division, e.g. 23 items at 10 per page gives (23 + 9) / 10 = 3 pages; a
				// number of 0 throws here and leaves the model empty.
				int pageCount = (count + number - 1) / number;
				// Example: page 3 of 23 items gives start 20, last clamped to 23, and a range
				// length of 23 - 20 = 3.
				int start = (page - 1) * number;
				long last;
				if (start + number > count) {
					last = count;
				} else {
					last = start + number;
				}
				last = last - start;
				List list = isortList.getRange(start, (int) last);

				model.put("lists", list);
				model.put("count", count);
				model.put("page", page);
				model.put("pageCount", pageCount);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return model;
	}

	/**
	 * 记录浏览过的自己定制产品Id(浏览历史)
	 * */
	public static String AddDiyAndHistoryView(HttpServletRequest request,
			HttpServletResponse response) {
		String strdiyId = request.getParameter("curDiyID");
		String value = null;
		int maxAge = 0;
		try {
			// The cookie is only written when curDiyID is present and not blank; the method
			// returns "" in every case.
			if (StringUtils.isNotBlank(strdiyId)) {
				String cookieName = "diy_viewhistorys";
				value = CookieService.getCookieValueByName(request, cookieName);
				value = putString(value, strdiyId);
				// 180 days in seconds, 15,552,000.
				maxAge = 180 * 24 * 60 * 60;
				CookieService.addCookie(cookieName, value, maxAge, response);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 判断s里面是否包含objId,如果不包含则加到最前面(最多保留5个)；如果有,直接返回；
	 * */
	public static String putString(String s, String objId) throws Exception {
		// Example: s "a--b--c--d--e" with objId "f" has size 5, becomes "f--a--b--c--d--e", and
		// the cut at the last "--" gives "f--a--b--c--d". An id already present is not moved to
		// the front, and only one oldest id is dropped per call.
		if (!StringUtils.isBlank(s)) {
			boolean isExist = false;
			String[] objIds = s.split("--");
			int size = objIds.length;
			// 判断该值是否已经在串中
			for (int i = 0; i < size; i++) {
				if (objId.equals(objIds[i])) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				s = objId + "--" + s;
				// 如果超过了5个
				if (size >= 5) {
					int index = s.lastIndexOf("--");
					s = s.substring(0, index);
				}
			}
		} else {
			// A blank or null history starts over with the new id alone.
			s = objId;
		}
		return s;
	}

	/**
	 * 获取cookies里存的浏览历史定制浏览的定制类型；
	 */
	public static ConcurrentHashMapExt getViewHistoryDiy(
			HttpServletRequest request, int number) {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		List diyList = new Vector();
		Collection coll = new LinkedList();
		try {
			// diy_viewhistorys 使用放入浏览记录时用到的一样
			String cookieName = "diy_viewhistorys";
			String value = CookieService.getCookieValueByName(request,
					cookieName);
			if (StringUtils.isNotBlank(value)) {
				String[] objIds = value.split("--");
				int intCookiesCount = 0;
				// Ids are read newest first and blank ones are skipped. Only ids that diyService
				// resolves count toward number, so stale ids do not use up slots; a number of 0 or
				// less yields an empty list.
				for (String id : objIds) {
					if (!StringUtils.isBlank(id)) {
						// 判断条数
						if (intCookiesCount >= number) {
							break;
						}
						JSONObject diyJ = IsoneModulesEngine.diyService
								.getDiyTravel(id);

						if (diyJ != null) {
							coll.add(diyJ);
							intCookiesCount++;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		model.put("diyHistory", coll);
		model.put("count", coll.size());
		return model;
	}

	/**
	 * 分页查询定制商品
	 */
	public static ConcurrentHashMapExt getSearchDiyList(
			HttpServletRequest request) {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();

		String pathString = "";
		int count = 0;
		int page = 1;
		SearchResults searchResults = null;
		String userId = null;
		String isCertify = "1";
		try {
			pathString = request.getParameter("ppath");
			userId = request.getParameter("userId");

			// Without ppath, the path is built from the advanced-search filter in the request; a
			// supplied ppath has its spaces turned back into '+'.
			if (pathString == null || pathString.trim().length() == 0) {
				pathString = DiySearchHelper.getStockParamString(DiySearchHelper.getAdvanceSearchFilter(request));
			} else {
				pathString = pathString.replace(" ", "+");
			}
			List<DiySearchHelper.Param> params = DiySearchHelper.getSelectedConditions(pathString);

			model.put("params", params);

			DiySearchHelper.SearchInfo searchInfo = DiySearchHelper.getSearchInfo(pathString, true);
			model.put("info", searchInfo);

			String strprice = request.getParameter("price");
			String beginPrice = null;
			String endPrice = null;

			if (strprice != null) {
				// The price is expected as "begin;end". Without text after the ';', endPrice
				// stays null.
				String[] price = strprice.split(";");
				if (price != null) {
					beginPrice = price[0].toString();
					endPrice = price.length > 1 ? price[1].toString() : null;
				}
			}
			String DepartureId = request.getParameter("DepartureId");
			String DestinationId = request.getParameter("DestinationId");

			String orderByField = "PublishTime";
			String orderType = "string";
			String orderByStrs = request.getParameter("orderBy");
			String[] orderByStr = new String[3];
			orderByStr[0] = orderByField;
			orderByStr[1] = orderType;
			orderByStr[2] = "true";

			// orderBy is read as three "---"-separated parts; index 0 is the sort field and index
			// 2 is parsed as the boolean passed to search. A value with fewer than three parts
			// throws later and leaves only params and info in the model.
			if (orderByStrs != null) {
				orderByStr = orderByStrs.split("---");
			} else {
				orderByStrs = orderByField + "---" + orderType + "---" + "true";
			}

			// A missing orderBy is replaced by the default string above, so this condition fails
			// only when orderBy is sent empty and every other filter is empty too.
			if ((request.getParameter("ppath") != null && request.getParameter(
					"ppath").trim().length() != 0)
					|| StringUtils.isNotEmpty(beginPrice)
					|| StringUtils.isNotEmpty(endPrice)
					|| StringUtils.isNotEmpty(DepartureId)
					|| StringUtils.isNotEmpty(DestinationId)
					|| StringUtils.isNotEmpty(orderByStrs)) {

				String strPageSize = request.getParameter("pageSize");
				int intPageSize = 10;
				try {
					intPageSize = Integer.parseInt(strPageSize);
				} catch (Exception ex3) {

				}
				String strPage = request.getParameter("page");
				try {
					page = Integer.parseInt(strPage);
				} catch (Exception ex3) {

				}
				// Zero-based offset, e.g. page 3 with pageSize 10 gives begin 20.
				int begin = (page - 1) * intPageSize;

				Collection crs = new Vector();
				crs.add("0");
				crs.add("1");

				searchResults = DiySearchHelper.search(pathString, userId,
						beginPrice, endPrice, DepartureId, DestinationId,
						orderByStr[0], crs, Boolean
								.valueOf(orderByStr[2]).booleanValue(), begin,
						intPageSize, isCertify);

				// Page count rounds up, e.g. 25 results at 10 per page give 2 + 1 = 3; a pageSize
				// of 0 throws here.
				count = searchResults.getTotal();
				// 总页数
				int pageCount = count / intPageSize
						+ (count % intPageSize > 0 ? 1 : 0);

				List<String> list = searchResults.getLists();
				Vector lists = new Vector();

				// Each result id is turned into its DIY JSON; an id diyService cannot resolve adds
				// whatever getDiyTravel returns.
				for (String id : list) {
					lists.add(IsoneModulesEngine.diyService.getDiyTravel(id));
				}

				// Departure and destination names fall back to "" when no column is found for the
				// id.
				JSONObject departJ = IsoneBaseEngine.columnService
						.getColumn(DepartureId);
				String departureName = "";
				if (departJ != null) {
					departureName = departJ.optString("name");
				}
				JSONObject destJ = IsoneBaseEngine.columnService
						.getColumn(DestinationId);
				String destinationName = "";
				if (destJ != null) {
					destinationName = destJ.optString("name");
				}
				model.put("page", page);
				model.put("pageCount", pageCount);
				model.put("count", count);
				model.put("pageSize", intPageSize);
				model.put("strOrderBy", orderByStrs);
				model.put("lists", lists);
				model.put("price", strprice);
				model.put("departureId", DepartureId);
				model.put("departureName", departureName);
				model.put("destinationId", DestinationId);
				model.put("destinationName", destinationName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * 获取指定用户的定制产品列表
	 */
	public static ConcurrentHashMapExt getUserDiyList(HttpServletRequest request) {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		// Returns an empty model; no user data is read.
		return model;
	}

	// 格式化价格
	public static String getFormatSpendValue(String priceValue)
			throws Exception {
		// Integer division drops any remainder below 100, e.g. "12345" gives 123 and "123.00";
		// non-numeric input throws NumberFormatException.
		long value = Long.parseLong(priceValue) / 100;
		String price = value + ".00";
		return price;
	}

}
