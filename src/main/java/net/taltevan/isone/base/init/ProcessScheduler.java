/*
 * Reads a schedule of background processes and runs each one on a fixed delay in a shared pool of
 * four threads, then makes sure each task chain has a task waiting. start reads the schedule line
 * by line, finds each class's run(String[]) by reflection and hands the executor a runnable that
 * calls it. startTaskChains uses isQueued so that no chain gets a second first task. setSchedule
 * must be called before start, and stop shuts the pool down.
 */
package net.taltevan.isone.base.init;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.account.logreport.task.AddLogReportTask;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.ITaskRunner;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.jobs.bean.TaskBean;
import net.taltevan.isone.modules.openapi.task.ImportOrderFromJingdongTask;
import net.taltevan.isone.modules.openapi.task.UpdateQuantityToJingdongTask;
import net.taltevan.isone.modules.payment.process.OneCardAccountingTask;
import net.taltevan.isone.modules.product.tasks.ProductNotifyTask;
import net.taltevan.isone.modules.product.tasks.ProductSMSNotifyTask;

import org.json.JSONObject;
import org.springframework.core.io.Resource;

/**
 * Runs the background processes (classes with run(String[] args)) on their intervals. The schedule
 * is a text file, one entry a line: interval in seconds, class name, then the args; '#' starts a
 * comment. Started and stopped with the Spring context. At start it also starts the task chains
 * (tasks that re-submit themselves for a later time and that nothing else submits first).
 */
public class ProcessScheduler {

    private Resource schedule;
    private ScheduledExecutorService executor;

    public void setSchedule(Resource schedule) {
        this.schedule = schedule;
    }

    public void start() throws Exception {
        // Four threads serve every entry, so at most four processes run at once, and
        // scheduleWithFixedDelay never overlaps two runs of the same entry.
        executor = Executors.newScheduledThreadPool(4);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(schedule.getInputStream(), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null;) {
                // Text from '#' to the end of the line is dropped. A blank or comment-only line
                // splits to one empty part and fails the length check, as does a line with an
                // interval but no class name.
                String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
                if (parts.length < 2) {
                    continue;
                }
                long seconds = Long.parseLong(parts[0]);
                // Everything after the class name becomes args; with exactly two parts, args is an
                // empty array.
                String[] args = Arrays.copyOfRange(parts, 2, parts.length);
                Method run;
                Object target = null;
                try {
                    run = Class.forName(parts[1]).getMethod("run", String[].class);
                    // A static run is invoked with a null target; otherwise one instance, made
                    // with the public no-argument constructor, serves every run of this entry.
                    if (!Modifier.isStatic(run.getModifiers())) {
                        target = Class.forName(parts[1]).getDeclaredConstructor().newInstance();
                    }
                } catch (Exception e) {
                    // A class that cannot be loaded, has no public run(String[]) or cannot be
                    // instantiated is logged and left out, and the other entries are still
                    // scheduled.
                    System.out.println("schedule: skipped " + parts[1] + ": " + e);
                    continue;
                }
                System.out.println("schedule: every " + seconds + "s " + parts[1] + " " + String.join(" ", args));
                final Method method = run;
                final Object instance = target;
                // The first run comes one interval after start, and each later run one interval
                // after the previous run ends; for example, an interval of 60 with runs taking 5s
                // starts runs about 65s apart.
                executor.scheduleWithFixedDelay(() -> {
                    try {
                        // The cast passes the array as the single String[] argument instead of
                        // spreading it as varargs.
                        method.invoke(instance, (Object) args);
                    } catch (Throwable t) {
                        System.out.println("schedule: " + method.getDeclaringClass().getName() + " failed: " + t);
                    }
                }, seconds, seconds, TimeUnit.SECONDS);
            }
        }
        // This runs only after the whole schedule has been read, on the calling thread, and any
        // exception from it propagates out of start.
        startTaskChains();
    }

    /**
     * Submits each task chain's first task the way the chain submits its next one, unless a task of
     * its class is already waiting or running in its runner.
     */
    static void startTaskChains() throws Exception {
        // Each check reads both the waiting and the running tasks, so calling this again while a
        // chain is alive submits nothing.
        if (!isQueued(IsoneJobsEngine.slowTaskRunner, ProductNotifyTask.class)) {
            ProductNotifyTask.addTaskQueue();
        }
        if (!isQueued(IsoneJobsEngine.slowTaskRunner, ProductSMSNotifyTask.class)) {
            ProductSMSNotifyTask.addTaskQueue();
        }
        if (!isQueued(IsoneJobsEngine.taskRunner, AddLogReportTask.class)) {
            // The log report chain starts with next month as yyyy-MM; Calendar rolls the year, so
            // in December the value is January of the next year.
            Calendar nextMonth = Calendar.getInstance();
            nextMonth.add(Calendar.MONTH, 1);
            AddLogReportTask.addToReportTask(new JSONObject().put("date", DateUtil.getStringDate(nextMonth.getTime(), "yyyy-MM")).toString());
        }
        if (!isQueued(IsoneJobsEngine.taskRunner, OneCardAccountingTask.class)) {
            // Tomorrow's date as yyyy-MM-dd plus " 03:00:00" is parsed back to milliseconds, so
            // the first accounting run is at 3 a.m. local time the next day; text that fails to
            // parse gives 0.
            long day = 24 * 60 * 60 * 1000L;
            IsoneJobsEngine.taskRunner.submit(new OneCardAccountingTask(),
                    DateUtil.getLongTime(DateUtil.getShortDate(System.currentTimeMillis() + day) + " 03:00:00"));
        }
        // Both tasks in this array are submitted to run at once.
        for (ITask task : new ITask[] { new ImportOrderFromJingdongTask(), new UpdateQuantityToJingdongTask() }) {
            if (!isQueued(IsoneJobsEngine.taskRunner, task.getClass())) {
                IsoneJobsEngine.taskRunner.submit(task, System.currentTimeMillis());
            }
        }
    }

    static boolean isQueued(ITaskRunner runner, Class<? extends ITask> taskClass) throws Exception {
        // Only class names are compared, whatever the task data, so one waiting or running task of
        // a class counts as queued.
        List<TaskBean> tasks = runner.getTasks(-1);
        tasks.addAll(runner.getRunningTasks(-1));
        for (TaskBean task : tasks) {
            if (taskClass.getName().equals(task.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void stop() {
        if (executor != null) {
            // shutdownNow drops pending runs and interrupts running ones; executor is null when
            // start was never called, and then stop does nothing.
            executor.shutdownNow();
        }
    }
}
