/*
 * Runs scheduled tasks kept in three pigeon lists named from runnerName (main, _running, _error).
 * Each list entry pairs a key built from the task's due time with its id, while each TaskBean is
 * stored as JSON under that id. submit and submitTask store a bean and add its main-list entry.
 * run() repeatedly takes up to 300 head entries, keeps the due ones and drops duplicates. It then
 * moves each survivor from main to running and hands it to a thread pool, whose worker builds the
 * task by class name, runs it, then deletes its running entry or moves it back to main or to the
 * error list.
 */
package net.taltevan.isone.modules.jobs.impl;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.taltevan.discovery.search.client.util.MidThreadLocal;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.ITaskRunner;
import net.taltevan.isone.modules.jobs.bean.TaskBean;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.saas.SaasPigeonEngine;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;

public class NormalTaskRunner implements ITaskRunner {
    /**
     * This registry is private to this runner. The meter counts submissions, and the timer
     * measures every worker execution, including failed ones.
     */
    final MetricRegistry metrics = new MetricRegistry();
    private final Meter submitTasksMeter = metrics.meter(MetricRegistry.name("submitTasksMeter"));
    private final Timer runTaskTimer = metrics.timer("runTaskTimer");
    GraphiteReporter reporter = null;
    boolean metricsInitialized = false;

    /**
     * This is the store for the task beans and the three lists. It must be set before submitting,
     * deleting, listing or running.
     */
    IPigeonEngine pigeon;

    /**
     * 注册各任务列表长度的gauge；设置了GRAPHITE_HOST和GRAPHITE_PORT时，每分钟上报到graphite
     */

    void initMetrics() {
        if (metricsInitialized) {
            return;
        }

        // The flag is set before registration, so a later failure here, such as an unparsable
        // GRAPHITE_PORT, never leads to a second call that would register the same gauge names
        // again; MetricRegistry.register throws on a duplicate name.
        metricsInitialized = true;

        // Each gauge reads the live list size when polled and reports 0 if the store call throws,
        // so a reporting cycle does not fail on a store error.
        metrics.register("mainListLength", new Gauge<Long>() {
            @Override
            public Long getValue() {
                try {
                    return getMainList().getSize();
                } catch (Exception e) {
                    return 0L;
                }
            }
        });

        metrics.register("runningListLength", new Gauge<Long>() {
            @Override
            public Long getValue() {
                try {
                    return getRunningList().getSize();
                } catch (Exception e) {
                    return 0L;
                }
            }
        });

        metrics.register("errorListLength", new Gauge<Long>() {
            @Override
            public Long getValue() {
                try {
                    return getErrorList().getSize();
                } catch (Exception e) {
                    return 0L;
                }
            }
        });

        String appServerName = System.getenv("APP_SERVERNAME");
        String graphiteHost = System.getenv("GRAPHITE_HOST");
        String graphitePort = System.getenv("GRAPHITE_PORT");

        String prefix = "visits";

        if (appServerName == null) {
            appServerName = "UnnamedServer";
        }

        // The prefix takes runnerName at this moment, so setRunnerName must be called before the
        // first run(). With no APP_SERVERNAME and the default name, the prefix is
        // UnnamedServer.tasks.tasks.
        prefix = appServerName + "." + "tasks." + runnerName;

        // Reporting starts only when both variables are set. A non-numeric port makes parseInt
        // throw NumberFormatException out of init().
        if (graphiteHost != null && graphitePort != null) {
            final int port;
            port = Integer.parseInt(graphitePort);
            Graphite graphite = new Graphite(new InetSocketAddress(graphiteHost, port));
            reporter = GraphiteReporter.forRegistry(metrics).prefixedWith(prefix).convertRatesTo(TimeUnit.SECONDS).convertDurationsTo(TimeUnit.MILLISECONDS).filter(MetricFilter.ALL).build(graphite);
            reporter.start(1, TimeUnit.MINUTES);
        }
    }

    /**
     * This is the base name of the three lists and part of the metrics prefix. Two runners with
     * the same name share all pending, running and failed entries.
     */
    String runnerName = "tasks";
    /**
     * This becomes true only after the running list has been drained back into main.
     */
    boolean initialized = false;

    /**
     * The value is read only when init() builds the pool, so changing it after the first
     * successful run() has no effect.
     */
    int threadNumber = 10;

    public int getThreadNumber() {
        return threadNumber;
    }

    public void setThreadNumber(int threadNumber) {
        this.threadNumber = threadNumber;
    }

    Executor executor;
    /**
     * This is a zero-capacity queue: a submission is either handed straight to a waiting worker or
     * starts a new thread, and otherwise goes to the rejection handler.
     */
    final SynchronousQueue taskQue = new SynchronousQueue();

    void init() throws Exception {
        if (initialized) {
            return;
        }

        initMetrics();

        // 线程池满时，提交线程阻塞等待空闲线程
        if (executor instanceof ThreadPoolExecutor) {
            ((ThreadPoolExecutor) executor).shutdown();
        }
        // A pool left by an earlier failed init() is shut down first. Core size is
        // threadNumber/10+2, max size is the larger of threadNumber and that core, and extra idle
        // threads end after 10 s. For example, threadNumber 10 gives core 3 and max 10, and
        // threadNumber 1 gives 2 and 2.
        executor = new ThreadPoolExecutor(threadNumber / 10 + 2,
                threadNumber > threadNumber / 10 + 2 ? threadNumber : threadNumber / 10 + 2, 10, TimeUnit.SECONDS,
                taskQue,
                Executors.defaultThreadFactory(),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        try {
                            // If interrupted, the runnable is rejected and run() puts its id
                            // back in the main list.
                            taskQue.put(r);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new RejectedExecutionException(e);
                        }
                    }
                });


        System.out.println("NormalTaskRunner,before init runner:" + runnerName);
        /**
         * 将正在执行的任务，从running列表放回到main列表
         */
        long size = getRunningList().getSize();

        System.out.println("NormalTaskRunner,init runner:" + runnerName + ",running size:" + size);
        try {
            // Entries are moved in pages of 1000, and the size is re-read after each page until
            // the running list is empty. Each entry is added to main before it is deleted from
            // running, so a failure part-way loses none.
            int every = 1000;
            while (size > 0) {
                List<SortListObject> runningObjects = getRunningList().getRange(0, every);
                for (SortListObject obj : runningObjects) {
                    getMainList().add(obj);
                    getRunningList().delete(obj);
                }
                size = getRunningList().getSize();
            }

            initialized = true;
        } catch (Exception e) {
            // A failure is only logged, and initialized stays false, so the next run() rebuilds
            // the executor and retries the drain.
            System.out.println("NormalTaskRunner error init,runnerName=" + runnerName);
            e.printStackTrace();
        }


    }

    private ISortList getRunningList() throws Exception {
        return pigeon.getListFactory().getList(runnerName + "_running", true);
    }

    private ISortList getErrorList() throws Exception {
        return pigeon.getListFactory().getList(runnerName + "_error", true);
    }

    private ISortList getMainList() throws Exception {
        return pigeon.getListFactory().getList(runnerName, true);
    }

    public String getRunnerName() {
        return runnerName;
    }

    public void setRunnerName(String runnerName) {
        this.runnerName = runnerName;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String submit(ITask task, long when) throws Exception {
        // The meter is marked before any store call, so a failing submission is still counted.
        submitTasksMeter.mark();

        // Only the class name and params are stored, so run() later creates a fresh instance
        // through the no-arg constructor and calls init(params). Any state that getParams() does
        // not return is lost.
        String className = task.getClass().getName();
        String params = task.getParams();
        String saasAccountId = Util.getSaasId();

        TaskBean taskBean = new TaskBean();
        taskBean.setClassName(className);
        taskBean.setParams(params);
        taskBean.setWhen(when);
        taskBean.setSaasId(saasAccountId);
        // The id comes from the store's "task" counter with a task_ prefix, and the same id is
        // both the content key and the list entry value.
        taskBean.setId("task_" + pigeon.getIdGenerator().getId("task"));

        // The bean is saved before its list entry is added, so a main-list entry is never added
        // for content that failed to save.
        pigeon.getFlexObjectFactory().saveBytes(taskBean.getId(), CommonTools.beanToJson(taskBean));

        // Every later lookup rebuilds this key from the bean's stored when, so the stored when and
        // the list entry must stay in step.
        pigeon.getListFactory().getList(runnerName, true).add(new SortListObject(CommonTools.
                getComparableString(taskBean.getWhen(), 13)
                , taskBean.getId()));

        return taskBean.getId();
    }

    @Override
    public String submitTask(String className, String params, long when) throws Exception {
        String saasAccountId = Util.getSaasId();

        // A blank class name stores nothing, returns an empty string and is not counted by the
        // meter.
        if (StringUtils.isBlank(className)) {
            return "";
        }

        submitTasksMeter.mark();

        TaskBean taskBean = new TaskBean();
        // The name is trimmed because run() passes it straight to Class.forName.
        taskBean.setClassName(className.trim());
        // Blank params are not stored, and compareTask later treats missing params as an empty
        // string.
        if (StringUtils.isNotBlank(params)) {
            taskBean.setParams(params);
        }

        taskBean.setWhen(when);
        taskBean.setSaasId(saasAccountId);
        taskBean.setId("task_" + pigeon.getIdGenerator().getId("task"));

        pigeon.getFlexObjectFactory().saveBytes(taskBean.getId(), CommonTools.beanToJson(taskBean));

        pigeon.getListFactory().getList(runnerName, true).add(new SortListObject(CommonTools.
                getComparableString(taskBean.getWhen(), 13)
                , taskBean.getId()));

        return taskBean.getId();
    }

    /**
     * 从待执行列表中删除任务，并删除任务内容。
     *
     * @param taskId
     * @throws Exception
     */
    @Override
    public void deleteTask(String taskId) throws Exception {
        TaskBean taskBean = (TaskBean) Util.getObject(taskId, TaskBean.class, pigeon.getFlexObjectFactory());
        if (taskBean == null) {
            return;
        }

        // Only the main-list entry is removed, with its key rebuilt from the stored when. Running
        // and error entries are left in place.
        pigeon.getListFactory().getList(runnerName, true).delete(new SortListObject(CommonTools.
                getComparableString(taskBean.getWhen(), 13)
                , taskBean.getId()));

        pigeon.getFlexObjectFactory().deleteContent(taskId);

    }

    @Override
    public List<TaskBean> getTasks(int number) throws Exception {
        // This passes 0 and number as the range of the main list and loads each bean from the
        // store.
        return Util.getObjects(pigeon.getListFactory().getList(runnerName, true), 0, number, TaskBean.class, pigeon.getFlexObjectFactory());
    }

    @Override
    public List<TaskBean> getRunningTasks(int number) throws Exception {
        return Util.getObjects(getRunningList(), 0, number, TaskBean.class, pigeon.getFlexObjectFactory());
    }

    @Override
    public List<TaskBean> getErrorTasks(int number) throws Exception {
        return Util.getObjects(getErrorList(), 0, number, TaskBean.class, pigeon.getFlexObjectFactory());
    }

    /**
     * Orders tasks by saasId, then className, then params, ignoring when and id, so zero means the
     * same work for the same tenant. saasId is compared only when both values are set, a null
     * className throws NullPointerException, and null params are replaced in the bean itself by
     * "". For example, (s1, A, "x") against (s1, A, null) compares "x" with "" and gives a
     * positive result.
     */
    int compareTask(final TaskBean o1, final TaskBean o2) {
        int ret = 0;
        if (o1.getSaasId() != null && o2.getSaasId() != null) {

            ret = o1.getSaasId().compareTo(o2.getSaasId());
            if (ret != 0) {
                return ret;
            }
        }

        ret = o1.getClassName().compareTo(o2.getClassName());

        if (ret != 0) {
            return ret;
        }

        if (o1.getParams() == null) {
            o1.setParams("");
        }

        if (o2.getParams() == null) {
            o2.setParams("");
        }

        ret = o1.getParams().compareTo(o2.getParams());

        return ret;
    }

    class PurgeResult {
        List<TaskBean> effectiveTasks;
        List<TaskBean> repeatedTasks;
    }

    /**
     * This expects tasks in due order, because scanning stops at the first task whose when is
     * after now. For example, with now 100 and whens 90, 95, 120, 99, only 90 and 95 are kept, and
     * 99 waits for another call.
     */
    PurgeResult purge(List<TaskBean> tasks) {
        long now = System.currentTimeMillis();

        List<TaskBean> executableTasks = new ArrayList<TaskBean>();
        List<TaskBean> repeatedTasks = new ArrayList<TaskBean>();
        for (TaskBean task : tasks) {
            if (task.getWhen() > now) {
                // 后面的任务未到达执行的时间点
                break;
            }

            executableTasks.add(task);
        }

        // Collections.sort is stable, so among equal tasks the one earlier in due order stays
        // first and is the one kept below.
        Collections.sort(executableTasks, new Comparator<TaskBean>() {
            @Override
            public int compare(TaskBean o1, TaskBean o2) {
                return compareTask(o1, o2);
            }
        });

        List<TaskBean> effectiveTasks = new ArrayList<TaskBean>();

        TaskBean old = null;
        // Equal tasks are adjacent after sorting, so comparing each task with the last kept one
        // finds every duplicate. For example, A, A, B gives effective A, B and repeated A.
        for (TaskBean taskBean : executableTasks) {
            if (old == null) {
                old = taskBean;
                effectiveTasks.add(old);
                continue;
            }

            if (compareTask(old, taskBean) == 0) {
                repeatedTasks.add(taskBean);
                continue;
            }

            old = taskBean;
            effectiveTasks.add(old);
        }

        PurgeResult result = new PurgeResult();
        result.effectiveTasks = effectiveTasks;
        result.repeatedTasks = repeatedTasks;

        return result;
    }

    @Override
    public void run() throws Exception {
        // init() does its work only until it first succeeds.
        init();
        while (true) {
            // Each pass reads up to 300 pending entries. The loop ends when none are left or none
            // of them is due, so run() must be called again to pick up later tasks.
            List<TaskBean> tasks = getTasks(300);
            if (tasks.size() == 0) {
                return;
            }

            PurgeResult result = purge(tasks);

            if (result.effectiveTasks.size() == 0) {
                return;
            }

            // 删除重复的任务
            for (TaskBean tb : result.repeatedTasks) {
                // Duplicates are dropped without running, by deleting their main-list entry.
                getMainList().delete(new SortListObject(CommonTools.getComparableString(tb.getWhen(), 13), tb.getId()));
            }

            for (TaskBean tb : result.effectiveTasks) {

                // The entry is added to running before it is removed from main, so a failure
                // between the two leaves the task listed twice rather than in neither list.
                getRunningList().add(new SortListObject(CommonTools.getComparableString(tb.getWhen(), 13), tb.getId()));
                getRunningList().getSize();
                getMainList().getSize();


                getMainList().delete(new SortListObject(CommonTools.getComparableString(tb.getWhen(), 13), tb.getId()));

                try {
                // With the pool at its maximum, execute blocks in the rejection handler until a
                // worker is free, which throttles this loop.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {

                        // The worker uses the shared StaticPigeonEngine.pigeon for tenant and TLS
                        // settings, but this runner's pigeon for the lists.
                        final Timer.Context timerContext = runTaskTimer.time();
                        try {
                            if (StaticPigeonEngine.pigeon instanceof SaasPigeonEngine) {
                                ((SaasPigeonEngine) StaticPigeonEngine.pigeon)
                                        .setCurrentMerchantId(tb.getSaasId());
                                MidThreadLocal.set(tb.getSaasId());
                            }

                            StaticPigeonEngine.pigeon.getFlexObjectFactory().setTlsMode(false);
                            // Turning TLS mode off and then on leaves it enabled while the task
                            // runs.
                            StaticPigeonEngine.pigeon.getFlexObjectFactory().setTlsMode(true);

                            // The class needs an accessible no-arg constructor and must implement
                            // ITask. A missing class, a failed construction or a failed cast is
                            // caught below and moves the task to the error list.
                            Class clazz = Class.forName(tb.getClassName());
                            ITask task = (ITask) clazz.newInstance();
                            task.init(tb.getParams());

                            task.exec();

                            // On success, only the running entry is removed.
                            getRunningList().delete(new SortListObject(CommonTools.getComparableString(tb.getWhen(), 13), tb.getId()));

                        } catch (IOException ioe) {
                            ioe.printStackTrace();

                            // IO异常时，推迟一段时间后放回待执行列表重试
                            try {
                                // oldWhen is kept because the running entry's key was built from
                                // the original when, and it must be deleted with that key after
                                // the task is moved 250000 ms later. The updated bean is saved
                                // first, so the new main-list entry and the stored when agree.
                                long oldWhen = tb.getWhen();
                                tb.setWhen(System.currentTimeMillis() + 250000);
                                pigeon.getFlexObjectFactory().saveBytes(tb.getId(), Util.beanToJson(tb));

                                getMainList().add(new SortListObject(CommonTools.getComparableString(tb.getWhen(), 13), tb.getId()));
                                getRunningList().delete(new SortListObject(CommonTools.getComparableString(oldWhen, 13), tb.getId()));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                long oldWhen = tb.getWhen();


                                // 有异常时，任务要从running列表中去除，保存到出错列表。
                                getErrorList().add(new SortListObject(CommonTools.getComparableString(tb.getWhen(), 13), tb.getId()));
                                getRunningList().delete(new SortListObject(CommonTools.getComparableString(oldWhen, 13), tb.getId()));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } finally {
                            timerContext.stop();
                        }
                    }
                });
                } catch (RejectedExecutionException ree) {
                    // If execute rejects the task (interrupted while waiting), it goes back to
                    // main before its running entry is cleared. The rethrow ends run(), so the
                    // later effective tasks of this batch simply remain in main.
                    getMainList().add(new SortListObject(CommonTools.getComparableString(tb.getWhen(), 13), tb.getId()));
                    getRunningList().delete(new SortListObject(CommonTools.getComparableString(tb.getWhen(), 13), tb.getId()));
                    throw ree;
                }
            }
        }

    }
}
