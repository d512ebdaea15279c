/*
 * Exercises merchants, organisations, regions, business ranges, page SEO, shop pages, merchant
 * scripts, sub-domains, rights rules, print templates and deposits through the open API classes,
 * the engines' services and the request filters. The class start creates one category under the
 * product root, and newMerchant uses it as the main column of each merchant it adds. The call
 * helper sets the head merchant as the calling app when the params give no appMerchantId. Names
 * and ids carry System.nanoTime so repeated runs do not clash, and each test that switches a
 * system argument on switches it off again in a finally block.
 */
package net.taltevan.isone.modules.merchant;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.filter.DomainFilter;
import net.taltevan.isone.functions.dynatmpl.ShopFunction;
import net.taltevan.isone.functions.organization.OrganizationFunction;
import net.taltevan.isone.lucene.task.MerchantIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessrange.BusinessRangeConstants;
import net.taltevan.isone.modules.businessrange.BusinessRangeHelper;
import net.taltevan.isone.modules.merchant.impl.NormalMerchantRightsService;
import net.taltevan.isone.modules.merchant.process.MerchantOpenQueProcess;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.ordereventbus.event.EventConstants;
import net.taltevan.isone.modules.pageseo.PageSEOUtil;
import net.taltevan.isone.modules.product.IProductService;
import net.taltevan.isone.modules.region.RegionImportUtil;
import net.taltevan.isone.modules.region.RegionUtil;
import net.taltevan.isone.modules.script.IScriptServer;
import net.taltevan.isone.modules.script.bean.Script;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.merchant.*;
import net.taltevan.isone.open.product.CategoryAdd;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Merchants, organisations and sites, through the open API, the engines' services and the filters. */
public class MerchantJobsTest {

    /**
     * Set once in start and shared by the tests as main column of new merchants and as parent of
     * the business-range categories.
     */
    static String categoryId;

    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
        // Runs once per class; the nanoTime suffix keeps the category name new on each run.
        categoryId = call(new CategoryAdd(), new JSONObject().put("parentId", IProductService.COLUMNID_CATEGORY_ROOT)
                .put("name", "mcat" + System.nanoTime())).getString("cid");
    }

    /**
     * The default is put into the given object itself, so the caller's params gain appMerchantId;
     * params that already name one, such as m_other, keep it.
     */
    static JSONObject call(IOpenService api, JSONObject params) throws Exception {
        return api.exec(params.has("appMerchantId") ? params : params.put("appMerchantId", "head_merchant"));
    }

    static String newMerchant(JSONObject extra) throws Exception {
        // The extras are copied in after these defaults, so an extra name_cn or mainColumnId
        // replaces them.
        JSONObject p = new JSONObject().put("name_cn", "m" + System.nanoTime()).put("mainColumnId", categoryId);
        // getNames gives null for an object without keys, so an empty extra adds nothing.
        if (JSONObject.getNames(extra) != null) {
            for (String k : JSONObject.getNames(extra)) {
                p.put(k, extra.get(k));
            }
        }
        JSONObject r = call(new MerchantAdd(), p);
        // Any code but 0 fails the test with the full response as message.
        assertEquals(r.toString(), "0", r.getString("code"));
        return r.getString("merchantId");
    }

    // A merchant is added, updated, read and found by search; names are unique and apps
    // read only their own merchant.
    @Test
    public void merchantOnboarding() throws Exception {
        String name = "shop" + System.nanoTime();
        String id = newMerchant(new JSONObject().put("name_cn", name));
        // The same name a second time is refused with code 102.
        assertEquals("102", call(new MerchantAdd(), new JSONObject().put("name_cn", name).put("mainColumnId", categoryId)).getString("code"));
        // A fresh name with a main column that does not exist is refused with code 104.
        assertEquals("104", call(new MerchantAdd(), new JSONObject().put("name_cn", name + "x").put("mainColumnId", "c_none")).getString("code"));

        // Updating with the merchant's own name must pass, so the unique-name check may not count
        // the merchant itself.
        JSONObject u = call(new MerchantUpdate(), new JSONObject().put("merchantId", id).put("name_cn", name).put("tel", "010-1234"));
        assertEquals(u.toString(), "0", u.getString("code"));
        // Only the listed fields are asked for; tel must come back as updated.
        JSONObject m = call(new MerchantGet(), new JSONObject().put("merchantId", id).put("fields", "merchantId,name_cn,tel")).getJSONObject("merchant");
        assertEquals("010-1234", m.getString("tel"));
        // An app acting as another merchant gets code 100 instead of the record.
        assertEquals("100", call(new MerchantGet(), new JSONObject().put("merchantId", id).put("appMerchantId", "m_other")).getString("code"));

        // The merchant is indexed here directly, so the search below does not depend on background
        // indexing.
        MerchantIndexingTask index = new MerchantIndexingTask();
        index.init(id);
        index.exec();
        JSONObject found = call(new MerchantSearch(), new JSONObject().put("keyword", name).put("page", "1").put("page_size", "10"));
        // The nanoTime name is unique, so exactly one hit is expected.
        assertEquals(1, found.getInt("total"));
        assertEquals(id, found.getJSONArray("merchants").getJSONObject(0).getString("merchantId"));
    }

    // The grade of a merchant follows its open logs when the opening queue is processed.
    @Test
    public void merchantGradeFromOpenLogs() throws Exception {
        String id = newMerchant(new JSONObject());
        long now = System.currentTimeMillis();
        // A log in force now: it began a second ago, ends a day from now and carries grade 200.
        IsoneModulesEngine.merchantOpenLogsService.addMerchantOpenLog(new JSONObject().put("mid", id).put("state", "1")
                .put("merchantGradeId", "col_merGrade_200").put("beginTime", String.valueOf(now - 1000))
                .put("endTime", String.valueOf(now + 86400000L)).put("createTime", String.valueOf(now)));
        // A log that ended a day ago but was created later; its grade 300 must not win, and
        // processing must set its state to 0.
        String expired = IsoneModulesEngine.merchantOpenLogsService.addMerchantOpenLog(new JSONObject().put("mid", id).put("state", "1")
                .put("merchantGradeId", "col_merGrade_300").put("beginTime", String.valueOf(now - 3 * 86400000L))
                .put("endTime", String.valueOf(now - 86400000L)).put("createTime", String.valueOf(now + 1)));
        // The merchant is queued under today's date in yyyyMMdd form, where the opening-queue
        // process run next is expected to pick it up.
        IsoneModulesEngine.dateQueueService.addQueue("MerchantOpenQue", DateUtil.getStringDate(new Timestamp(now), "yyyyMMdd"), id);
        MerchantOpenQueProcess.run(new String[0]);

        JSONObject merchant = IsoneModulesEngine.merchantService.getMerchant(id);
        assertEquals("col_merGrade_200", MerchantUtil.getMerchantGrade(merchant).getString("merchantGradeId"));
        assertEquals("0", IsoneModulesEngine.merchantOpenLogsService.getMerchantOpenLog(expired).getString("state"));
    }

    // Organisations take merchants; the visitor's city and area live in one cookie.
    @Test
    public void organisationsAndCity() throws Exception {
        // A new organisation under col_organization; its id serves both as merchant column and as
        // the city below.
        String org = IsoneModulesEngine.organizationService.addToOrganization("col_organization",
                new JSONObject().put("name", "city" + System.nanoTime()), "u_sys");
        newMerchant(new JSONObject().put("columnId", org));
        // An organisation id that does not exist is refused with code 105.
        assertEquals("105", call(new MerchantAdd(), new JSONObject().put("name_cn", "m" + System.nanoTime())
                .put("mainColumnId", categoryId).put("columnId", "og_none")).getString("code"));

        MockHttpServletRequest request = new MockHttpServletRequest();
        // The cookie holds the city and then the area, comma separated.
        request.setCookies(new Cookie("cur_org_id", "og_old,og_area"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The new city is written into the response's cookies.
        OrganizationFunction.setCurCityId(org, request, response);
        MockHttpServletRequest next = new MockHttpServletRequest();
        // The next request carries those cookies, as a browser would.
        next.setCookies(response.getCookies());
        // The city is replaced while the area from the old cookie is kept.
        assertEquals(org, OrganizationFunction.getCurCityId(next));
        assertEquals("og_area", OrganizationFunction.getCookieAreaId(next));
    }

    // Regions imported by path; city and province are read back from the tree.
    @Test
    public void regions() throws Exception {
        String n = String.valueOf(System.nanoTime());
        // The path lists province, city and district separated by |; the id returned is the
        // district's.
        JSONObject r = RegionImportUtil.doImportRegion("P" + n + "|C" + n + "|D" + n, new JSONObject());
        assertEquals(r.toString(), "0", r.getString("code"));
        String district = r.getString("regionId");
        assertEquals("C" + n, RegionUtil.getRegionCity(district));
        assertEquals("P" + n, RegionUtil.getRegionProvince(district));
        // the same path again reuses the nodes
        assertEquals(district, RegionImportUtil.doImportRegion("P" + n + "|C" + n + "|D" + n, new JSONObject()).getString("regionId"));
    }

    // With business ranges on, a merchant sees only the categories its range allows.
    @Test
    public void businessRangeFiltersCategories() throws Exception {
        String id = newMerchant(new JSONObject());
        // allowed and other are children of the class category, and child sits under allowed.
        String allowed = call(new CategoryAdd(), new JSONObject().put("parentId", categoryId).put("name", "ok" + System.nanoTime())).getString("cid");
        String child = call(new CategoryAdd(), new JSONObject().put("parentId", allowed).put("name", "sub")).getString("cid");
        String other = call(new CategoryAdd(), new JSONObject().put("parentId", categoryId).put("name", "no" + System.nanoTime())).getString("cid");
        // A product-tree range set owned by the head merchant, given one item in state 1 that
        // allows the allowed column.
        String setId = IsoneModulesEngine.businessRangeSetService.addBusinessRangeSet(new JSONObject().put("name", "r")
                .put("rangeType", BusinessRangeConstants.RANGE_TYPE_PRODUCT_TREE), "head_merchant");
        IsoneModulesEngine.businessRangeItemService.addBusinessRangeItem(new JSONObject()
                .put("businessRangeSetId", setId).put("columnId", allowed).put("state", "1"));
        // The set is assigned to the merchant.
        IsoneModulesEngine.merchantService.noversionUpdateBusinessRange(id, setId);

        List<JSONObject> children = new ArrayList<JSONObject>();
        for (String c : new String[]{allowed, child, other}) {
            children.add(IsoneBaseEngine.columnService.getColumn(c));
        }
        // The filter applies only while this argument is true; the finally block turns it off for
        // the other tests.
        setSysArg("c_argument_product", "isEnableBusinessRange", "true");
        try {
            List<JSONObject> seen = BusinessRangeHelper.filterByBusinessRange(id, children, BusinessRangeConstants.RANGE_TYPE_PRODUCT_TREE);
            // allowed and its child pass and other is dropped; child keeps its place after
            // allowed.
            assertEquals(2, seen.size());
            assertEquals(child, seen.get(1).getString("id"));
        } finally {
            setSysArg("c_argument_product", "isEnableBusinessRange", "false");
        }
    }

    public static void setSysArg(String group, String key, String value) throws Exception {
        // Reads the head merchant's whole argument group, adds the key's entry as key and value,
        // and writes the group back.
        JSONObject arg = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", group, true);
        SysArgumentUtil.addValue(arg, key, new JSONObject().put("key", key).put("value", value));
        IsoneModulesEngine.sysArgumentService.updateSysArgument(arg, "head_merchant", group);
    }

    // SEO data is found by the page's full URL, or by the URI the visitor first asked for.
    @Test
    public void pageSeo() throws Exception {
        String page = "/p/" + System.nanoTime() + ".html";
        // The SEO entry is keyed by the full URL with scheme, host, port, path and query.
        IsoneModulesEngine.pageSEOService.addPageSEO("http://localhost:8080" + page + "?a=1", new JSONObject().put("title", "T"), "u_sys");
        // This request's host, port, path and query rebuild that URL.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", page);
        request.setServerName("localhost");
        request.setServerPort(8080);
        request.setQueryString("a=1");
        assertEquals("T", PageSEOUtil.getPageSEO(request).getString("title"));

        // A forwarded request's own URI is the template; origin_request_uri carries the page first
        // asked for, and the lookup must use it.
        MockHttpServletRequest forwarded = new MockHttpServletRequest("GET", "/templates/x.jsp");
        forwarded.setServerName("localhost");
        forwarded.setServerPort(8080);
        forwarded.setQueryString("a=1");
        forwarded.setAttribute("origin_request_uri", page);
        assertEquals("T", PageSEOUtil.getPageSEO(forwarded).getString("title"));
    }

    // Shop pages edited in the back office reach the storefront only when the shop is released.
    @Test
    public void shopPagesRelease() throws Exception {
        String id = newMerchant(new JSONObject());
        // addPage is expected to set the id on this object, which the next line reads.
        JSONObject page = new JSONObject().put("pageType", new JSONObject().put("type", "basePage")).put("name", "home");
        assertTrue(IsoneModulesEngine.shopService.addPage(id, page));
        String pageId = page.getString("id");
        assertTrue(IsoneModulesEngine.shopService.savePageLayout(id, pageId, new JSONArray().put(new JSONObject()
                .put("layoutType", "L1").put("items", new JSONArray().put(new JSONObject().put("columns", "col1"))))));
        // Before release the storefront has no page with that id.
        assertFalse(ShopFunction.getShopPage(id, pageId).has("id"));

        // The configuration is saved only when absent, so one already present is kept.
        if (StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("shop_sys_global_config") == null) {
            // the shop builder's system configuration, as the seed would hold it
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("shop_sys_global_config",
                    new JSONObject().put("config", new JSONObject().put("pageExColumn", new JSONObject())).toString());
        }
        // After release the storefront reads both the page and its layout.
        assertTrue(IsoneModulesEngine.shopService.shopRelease(id));
        assertEquals(pageId, ShopFunction.getShopPage(id, pageId).getString("id"));
        // The layout type comes back under layoutTypeSort.
        assertEquals("L1", ShopFunction.getShopPageLayout(id, pageId).get("layoutTypeSort"));
    }

    // A shop's info block read for one column and saved under another is read back there.
    @Test
    public void simpleInfoSavedUnderAnotherColumn() throws Exception {
        String id = newMerchant(new JSONObject());
        IsoneModulesEngine.simpleInfoService.saveSimpleInfo(new JSONObject().put("text", "hello"), "col_a", id, "u_sys");
        // The info read for col_a is saved unchanged under col_b and must read back there.
        JSONObject info = IsoneModulesEngine.simpleInfoService.getSimpleInfo("col_a", id);
        IsoneModulesEngine.simpleInfoService.saveSimpleInfo(info, "col_b", id, "u_sys");
        assertEquals("hello", IsoneModulesEngine.simpleInfoService.getSimpleInfo("col_b", id).optString("text"));
    }

    // An enabled merchant script runs on its order event; a disabled one does not.
    @Test
    public void merchantScriptOnOrderEvent() throws Exception {
        String id = newMerchant(new JSONObject());
        // An order-server script for orderPaidAfter, entered through main; its body marks the
        // order object it is handed.
        Script script = new Script();
        script.setName("mark");
        script.setMerId(id);
        script.setServerType("order");
        script.setEventTrigger("orderPaidAfter");
        script.setMainFunName("main");
        script.setContent("function main() { order.put('marked', 'yes'); }");
        IsoneModulesEngine.scriptServer.addScript(script);

        // The handler bean is taken from the program context by name.
        EventHandler handler = (EventHandler) ProgramContext.get().getBean("evt_doScript");
        // The seller's merId ties the order to this merchant's scripts.
        JSONObject order = new JSONObject().put("sellerInfo", new JSONObject().put("merId", id));
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put(EventConstants.ORDER_ID, "o_" + System.nanoTime());
        ctx.put(EventConstants.ORDER_OBJECT, order);
        handler.onEvent("orderPaidAfter", ctx);
        // A newly added script is not enabled, so the event leaves the order unmarked.
        assertFalse(order.has("marked"));

        // Once enabled and stored, the same event with the same context runs it.
        script.setState(IScriptServer.ENABLE_STATE);
        IsoneModulesEngine.scriptServer.updateScript(script);
        handler.onEvent("orderPaidAfter", ctx);
        assertEquals("yes", order.getString("marked"));
    }

    // A merchant's sub-domain of the wired web domain (localhost) forwards its home page to
    // the merchant's shop folder; an unknown sub-domain is sent to the main site.
    @Test
    public void merchantSubDomain() throws Exception {
        String id = newMerchant(new JSONObject());
        String sub = "s" + System.nanoTime();
        // The sub-domain is registered as a merchant domain pointing at the new merchant.
        IsoneModulesEngine.domainService.addDomain(sub, new JSONObject().put("domainType", "merchant").put("merchantId", id), "u_sys");

        DomainFilter filter = new DomainFilter();
        MockFilterConfig config = new MockFilterConfig();
        // The bare hosts listed here are let through, while a sub-domain of localhost is looked
        // up.
        config.addInitParameter("excludeDomains", "localhost;127.0.0.1");
        config.addInitParameter("excludeUrls", "/openapi/*, /services/*, /order/*, /upload/*, /OurHome/*, /tools/*");
        filter.init(config);

        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        // A known sub-domain's home page must be forwarded to the shop index with m set to the
        // merchant id.
        request.setServerName(sub + ".localhost");
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        assertEquals("/shop/index.jsp?m=" + id, response.getForwardedUrl());

        request = new MockHttpServletRequest("GET", "/");
        // An unknown sub-domain must be redirected to the error page on the www host.
        request.setServerName("unknown" + sub + ".localhost");
        response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        assertEquals("http://www.localhost/error.jsp", response.getRedirectedUrl());
    }

    // With business ranges on, a merchant with no range set of its own or of its grade sees the whole tree.
    @Test
    public void merchantWithoutBusinessRangeSeesAllCategories() throws Exception {
        String id = newMerchant(new JSONObject());
        List<JSONObject> children = new ArrayList<JSONObject>();
        // Only the class category, for a merchant with no range set of its own or of its grade.
        children.add(IsoneBaseEngine.columnService.getColumn(categoryId));
        setSysArg("c_argument_product", "isEnableBusinessRange", "true");
        try {
            // Nothing is filtered out when no range applies.
            assertEquals(1, BusinessRangeHelper.filterByBusinessRange(id, children, BusinessRangeConstants.RANGE_TYPE_PRODUCT_TREE).size());
        } finally {
            setSysArg("c_argument_product", "isEnableBusinessRange", "false");
        }
    }

    // A rights rule that names only an organisation grants its apps to the merchants of that organisation alone.
    @Test
    public void rightsRuleOfOneOrganisation() throws Exception {
        // Two organisations; the rule below names only the first.
        String org = IsoneModulesEngine.organizationService.addToOrganization("col_organization",
                new JSONObject().put("name", "rights" + System.nanoTime()), "u_sys");
        String other = IsoneModulesEngine.organizationService.addToOrganization("col_organization",
                new JSONObject().put("name", "rights" + System.nanoTime()), "u_sys");
        String inOrg = newMerchant(new JSONObject().put("columnId", org));
        String outside = newMerchant(new JSONObject().put("columnId", other));
        String appId = "app" + System.nanoTime();
        String ruleId = "rule" + System.nanoTime();
        // The template saved under appId_tmpl lists the app; the rule points at that template and
        // at the first organisation only.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(appId + "_tmpl",
                new JSONObject().put("apps", new JSONArray().put(new JSONObject().put("appId", appId))).toString());
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(ruleId,
                new JSONObject().put("id", ruleId).put("orgId", org).put("templateId", appId + "_tmpl").toString());
        ISortList rules = StaticPigeonEngine.pigeon.getListFactory().getList("allRightsDispatchRules", true);
        // Adding the rule id to allRightsDispatchRules puts the rule in force.
        rules.add(new SortListObject(ruleId, ruleId));
        try {
            assertTrue(NormalMerchantRightsService.isAppAvailable(inOrg, appId));
            assertFalse(NormalMerchantRightsService.isAppAvailable(outside, appId));
        } finally {
            // The rule is removed in finally so merchants in later tests are not granted the app.
            rules.delete(new SortListObject(ruleId, ruleId));
        }
    }

    // A merchant added in full starts with the platform's print templates, each of its own type.
    @Test
    public void addedMerchantPrintsWithTemplatesOfEachType() throws Exception {
        // Added through the merchant service instead of the open API, with the class category as
        // main column.
        String id = IsoneModulesEngine.merchantService.addMerchant(new JSONObject().put("name_cn", "m" + System.nanoTime()), categoryId, "u_sys");
        // One current template is expected for each of the three bill types, each carrying its own
        // type.
        for (String type : new String[] {"OrderDeliveryBill", "OrderLogisticTagBill", "OrderReimburseBill"}) {
            assertEquals(type, IsoneModulesEngine.printTemplateService.getCurrentPrintTemplate(id, type).optString("printTemplateType"));
        }
    }

    // A merchant's deposit, as saved, is read back with its cordon.
    @Test
    public void savedDepositIsReadBack() throws Exception {
        String id = newMerchant(new JSONObject());
        // Saved without a version check; the cordon is read back as a long.
        IsoneModulesEngine.merchantService.noversionUpdateDeposit(id, new JSONObject().put("totalDeposit", 5000).put("depositCordon", 1000));
        assertEquals(1000, IsoneModulesEngine.merchantService.getDepositCordonAndLowerLimit(id).optLong("depositCordon"));
    }
}
