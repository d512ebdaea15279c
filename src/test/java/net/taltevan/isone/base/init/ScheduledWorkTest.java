/*
 * Starts the program once, then runs background work through fresh ProcessScheduler instances fed
 * with schedule lines held in memory. Each test polls the search index until the expected result
 * appears. Every scheduler is stopped in a finally block so its threads do not run into later
 * tests. One test reads the shipped WEB-INF/schedule.txt without starting anything. Another
 * replaces the static search service with a proxy that always fails, then puts the real one back.
 */
package net.taltevan.isone.base.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.im.IsoneIMEngine;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.process.ServiceIndexingProcess;
import net.taltevan.isone.lucene.search.info.InfoSearchArgs;
import net.taltevan.isone.lucene.search.product.ProductSearchArgs;
import net.taltevan.isone.lucene.search.service.ServiceSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.logreport.task.AddLogReportTask;
import net.taltevan.isone.modules.jobs.ITaskRunner;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.jobs.bean.TaskBean;
import net.taltevan.isone.modules.payment.process.OneCardAccountingTask;
import net.taltevan.isone.modules.product.tasks.ProductNotifyTask;
import net.taltevan.isone.modules.product.tasks.ProductSMSNotifyTask;
import net.taltevan.isone.modules.queue.IDateQueueService;
import net.taltevan.isone.session.process.AutoDeleteTempSessionProcess;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;

/** Background work as WEB-INF/schedule.txt runs it: queued work ends in the search index or in an action. */
public class ScheduledWorkTest {

    /**
     * Returns the ids of products whose name matches, as reported by the full-text search service.
     */
    private static List<String> searchProductName(String name) throws Exception {
        ProductSearchArgs args = new ProductSearchArgs();
        args.setName(name);
        return IsoneFulltextSearchEngine.searchServices.search(args).getLists();
    }

    /**
     * Each line is one schedule entry: a number, a process class name, then optional arguments.
     * The lines are joined with newlines and end in one, and the caller must stop the returned
     * scheduler. With no lines the schedule is a lone newline, so it runs nothing.
     */
    private static ProcessScheduler startSchedule(String... lines) throws Exception {
        ProcessScheduler scheduler = new ProcessScheduler();
        scheduler.setSchedule(new ByteArrayResource((String.join("\n", lines) + "\n").getBytes("UTF-8")));
        scheduler.start();
        return scheduler;
    }

    /** (a) a product change queues indexing; the scheduled task runner indexes it and search finds it. */
    @Test
    public void productChangeIsFoundAfterScheduledIndexing() throws Exception {
        ProgramContext.get();
        // A unique name makes the search match only the product added here.
        String name = "sched" + System.nanoTime();
        JSONObject jProduct = new JSONObject();
        jProduct.put("name", name);
        jProduct.put("columnId", "c_product");
        jProduct.put("merchantId", "head_merchant");
        String id = IsoneModulesEngine.productService.addProduct(jProduct, "u_1", "c_product", "head_merchant");

        // Runs NormalTaskProcess on the "productTasks" queue, where the product change above has
        // queued its indexing.
        ProcessScheduler scheduler = startSchedule("1 net.taltevan.isone.modules.jobs.process.NormalTaskProcess productTasks");
        try {
            List<String> found = Collections.emptyList();
            // Polls at most 50 times, 200 ms apart (about 10 seconds), and stops as soon as any id
            // is found; the assertion then requires exactly this one id.
            for (int i = 0; i < 50 && found.isEmpty(); i++) {
                Thread.sleep(200);
                found = searchProductName(name);
            }
            assertEquals(Collections.singletonList(id), found);
        } finally {
            scheduler.stop();
        }
    }

    /**
     * (b) an article whose publish time ended yesterday is filed in today's date queue; the scheduled
     * InfoPublishQueueProcess takes the entry and re-indexes the article as no longer publishable.
     */
    @Test
    public void endedPublishTimeIsActedOnByDateQueue() throws Exception {
        ProgramContext.get();
        String title = "ended" + System.nanoTime();
        JSONObject jInfo = new JSONObject();
        jInfo.put("title", title);
        jInfo.put("columnId", "c_info_1");
        jInfo.put("merchantId", "head_merchant");
        String id = IsoneModulesEngine.infoService.addInfo(jInfo, "u_1", "c_info_1", "head_merchant");
        // The article is marked published ("1") before its publish times are set.
        IsoneModulesEngine.infoService.noversionUpdatePublishState(id, "1", "u_1");
        // One day is 86,400,000 ms, so the publish window runs from two days ago until one day ago
        // and has already ended.
        long day = 24L * 60 * 60 * 1000;
        JSONObject times = new JSONObject();
        times.put("beginPublishTime", System.currentTimeMillis() - 2 * day);
        times.put("endPublishTime", System.currentTimeMillis() - day);
        IsoneModulesEngine.infoService.noversionUpdatePublishTime(id, times, "u_1");

        // The queue key is today's date as yyyyMMdd, in the default time zone.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        ISortList queue = IsoneModulesEngine.dateQueueService.getList(IDateQueueService.QUEUE_TYPE_INFOPUBLISH, today);
        // This is checked before any scheduler starts, so the entry must have been filed by the
        // publish-time update itself; getRange(0, -1) reads the whole list.
        assertEquals(id, ((SortListObject) queue.getRange(0, -1).get(0)).getObjid());

        // Both processes are scheduled, and the test passes only when the queue entry has been
        // taken and the re-indexed article is found.
        ProcessScheduler scheduler = startSchedule(
                "1 net.taltevan.isone.modules.info.process.InfoPublishQueueProcess",
                "1 net.taltevan.isone.modules.jobs.process.NormalTaskProcess slow");
        try {
            InfoSearchArgs args = new InfoSearchArgs();
            args.setTitle(title);
            // canPublish "N" matches the article only after it has been re-indexed as no longer
            // publishable.
            args.setCanPublish("N");
            List<String> found = Collections.emptyList();
            // The loop goes on while the article is not yet found or the queue still holds
            // entries, since these two results come from separate processes.
            for (int i = 0; i < 50 && (found.isEmpty() || queue.getSize() > 0); i++) {
                Thread.sleep(200);
                found = IsoneFulltextSearchEngine.searchServices.search(args).getLists();
            }
            assertEquals(0, queue.getSize());
            assertEquals(Collections.singletonList(id), found);
        } finally {
            scheduler.stop();
        }
    }

    /**
     * Counts the tasks, among those getTasks(-1) returns, whose class name is that of taskClass.
     */
    private static int queued(ITaskRunner runner, Class<?> taskClass) throws Exception {
        int n = 0;
        for (TaskBean task : runner.getTasks(-1)) {
            n += taskClass.getName().equals(task.getClassName()) ? 1 : 0;
        }
        return n;
    }

    /**
     * (c) the task chains that nothing else submits are queued from the program's start (the
     * back-in-stock mail for 03:00 tomorrow), and a later start queues none while one is queued.
     */
    @Test
    public void taskChainsAreQueuedFromStartAndNotAgain() throws Exception {
        ProgramContext.get();
        // runners and chains pair up by index: the two product notify tasks are checked on the
        // slow runner, and the log report and one-card accounting tasks on the normal runner.
        ITaskRunner[] runners = {IsoneJobsEngine.slowTaskRunner, IsoneJobsEngine.slowTaskRunner, IsoneJobsEngine.taskRunner, IsoneJobsEngine.taskRunner};
        Class<?>[] chains = {ProductNotifyTask.class, ProductSMSNotifyTask.class, AddLogReportTask.class, OneCardAccountingTask.class};
        int[] before = new int[chains.length];
        for (int i = 0; i < chains.length; i++) {
            before[i] = queued(runners[i], chains[i]);
            // Each chain must already be queued at least once just from starting the program.
            assertTrue(chains[i].getName(), before[i] > 0);
        }
        // Starting and stopping an empty schedule must leave each count unchanged; this is the
        // "not again" half.
        startSchedule().stop();
        for (int i = 0; i < chains.length; i++) {
            assertEquals(chains[i].getName(), before[i], queued(runners[i], chains[i]));
        }
        // Tomorrow is now plus 24 hours, formatted yyyy-MM-dd, and every queued ProductNotifyTask
        // must fall at 03:00 on that day.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
        for (TaskBean task : IsoneJobsEngine.slowTaskRunner.getTasks(-1)) {
            if (ProductNotifyTask.class.getName().equals(task.getClassName())) {
                assertEquals(tomorrow + " 03:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(task.getWhen())));
            }
        }
    }

    /**
     * (d) the shipped schedule runs the session store's clean-up, which ends every login, no more
     * often than a login is kept (60 minutes), so logins last across minutes of requests.
     */
    @Test
    public void sessionCleanupRunsNoMoreOftenThanLoginsLast() throws Exception {
        for (String line : Files.readAllLines(Paths.get("src/main/webapp/WEB-INF/schedule.txt"))) {
            // Strips any "#" comment, trims and splits on whitespace, so "3600
            // ...AutoDeleteTempSessionProcess # hourly" gives the number and the class name; a
            // blank line gives one empty part and is skipped.
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            if (parts.length > 1 && parts[1].equals(AutoDeleteTempSessionProcess.class.getName())) {
                // The first field must be at least 3600 (60 × 60), i.e. 60 minutes counted in
                // seconds; only the first matching line is checked.
                assertTrue(line, Long.parseLong(parts[0]) >= 60 * 60);
                return;
            }
        }
        fail("the session clean-up is not scheduled");
    }

    /**
     * (e) a customer-service change queued for indexing while the search service is down stays
     * queued, and the next ServiceIndexingProcess run indexes it.
     */
    @Test
    public void serviceQueuedWhileSearchIsDownIsIndexedByTheNextRun() throws Exception {
        ProgramContext.get();
        // A unique merchant id keeps this service apart from those added by earlier runs.
        String id = IsoneIMEngine.serviceSservice.addService(new JSONObject().put("name", "Cy").put("gender", "f").put("merchantId", "m_" + System.nanoTime()));
        SearchServices search = IsoneFulltextSearchEngine.searchServices;
        // Every method of the proxy throws IOException, so the next indexing run cannot reach
        // search.
        IsoneFulltextSearchEngine.searchServices = (SearchServices) Proxy.newProxyInstance(SearchServices.class.getClassLoader(),
                new Class<?>[] {SearchServices.class}, (proxy, method, args) -> {
                    throw new IOException("search service unavailable");
                });
        try {
            ServiceIndexingProcess.run(new String[0]);
        } finally {
            // The real service is put back in finally, so the second run and later tests use it.
            IsoneFulltextSearchEngine.searchServices = search;
        }
        ServiceIndexingProcess.run(new String[0]);
        ServiceSearchArgs args = new ServiceSearchArgs();
        args.setId(id);
        // Searches through the saved real service; exactly this id is expected, which requires the
        // entry kept from the failed run.
        assertEquals(Collections.singletonList(id), search.search(args).getLists());
    }
}
