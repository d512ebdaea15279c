/*
 * Holds one shared ThreadPoolExecutor for asynchronous work and runs batches of tasks on it,
 * blocking until each batch ends. init builds the pool once, using double-checked locking on a
 * volatile field. doExecute submits the runnables in order and stops at the first rejection. It
 * then polls the futures until all submitted tasks are done, printing pool statistics before and
 * after. init must run before doExecute or printInfo, since both read executorService directly.
 */
package net.taltevan.isone.modules.order.ordereventbus.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.taltevan.isone.modules.order.ordereventbus.bean.ASYNThreadParam;

public class ASYNThreadManager {
    /**
     * Volatile, so a thread passing the unlocked check in init sees a fully built pool.
     */
    public static volatile ThreadPoolExecutor executorService;

    private ASYNThreadManager() {
    }

    public static void init(final ASYNThreadParam param) {
        // The outer check avoids locking once the pool exists; the inner one, under the class
        // lock, stops two threads from each creating a pool.
        if (null == executorService) {
            synchronized (ASYNThreadManager.class) {
                if (null == executorService) {
                    initThreadPool(param.getCoreThreadNum(),param.getMaxThreadNum(),param.getThreadKeepAliveTime());
                }
            }
        }
    }

    public static void doExecute(List<Runnable> runnableList) throws Exception {
        List<Future> futureList = new ArrayList<Future>(runnableList.size());
        for (Runnable runnable : runnableList) {
            try {
                // The queue holds maxThreadNum tasks, so with all max threads busy and the queue
                // full, submit throws RejectedExecutionException. Example: with max 4, eight tasks
                // fit and a ninth is rejected if none has finished.
                futureList.add(executorService.submit(runnable));
            } catch (RejectedExecutionException ree) {
                printInfo("rejectedException fire");
                // Runnables after the rejected one are not submitted, and the wait below covers
                // only the accepted ones.
                break;
            }
        }

        printInfo("doing task");
        // The calling thread spins here until every accepted future reports done.
        while (true) {
            if (checkFutureAllDone(futureList)) {
                break;
            }
        }
        printInfo("done task");
    }

    private static void printInfo(String infoRemark) {
        StringBuilder sb = new StringBuilder(512);
        sb.append(infoRemark).append("：");
        sb.append("ActiveCount == ").append(executorService.getActiveCount());
        sb.append(",CorePoolSize == ").append(executorService.getCorePoolSize());
        sb.append(",MaxPoolSize == ").append(executorService.getMaximumPoolSize());
        sb.append(",CurrentPoolSize == ").append(executorService.getPoolSize());
        sb.append(",TaskCount == ").append(executorService.getTaskCount());
        sb.append(",CompletedTaskCount == ").append(executorService.getCompletedTaskCount());
        System.out.println(sb.toString());
    }

    private static boolean checkFutureAllDone(List<Future> futureList) {
        for (Future future : futureList) {
            // A cancelled future counts as finished, so it cannot hold up the batch.
            if (!future.isDone() && !future.isCancelled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化异步处理的线程池
     *
     * @param coreThreadNum 核心线程数
     * @param maxThreadNum 最大线程数
     * @param threadKeepAliveTime 线程空闲存活时间（秒）
     */
    private static void initThreadPool(int coreThreadNum,int maxThreadNum,int threadKeepAliveTime) {
        if (null == executorService) {
            // Keep-alive is in seconds, and the bounded queue is created fair, so blocked threads
            // get access in FIFO order.
            executorService = new ThreadPoolExecutor(coreThreadNum,maxThreadNum,threadKeepAliveTime, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(maxThreadNum, true));
            System.out.println(" init threadPool params (coreThreadNum=" +coreThreadNum+",maxThreadNum="+maxThreadNum+",threadKeepAliveTime="+threadKeepAliveTime+")");
        }else {
            // When a pool already exists, its sizes and keep-alive are changed in place instead of
            // replacing it.
            executorService.setCorePoolSize(coreThreadNum);
            executorService.setMaximumPoolSize(maxThreadNum);
            executorService.setKeepAliveTime(threadKeepAliveTime,TimeUnit.SECONDS);
            System.out.println(" update threadPool params (coreThreadNum=" +coreThreadNum+",maxThreadNum="+maxThreadNum+",threadKeepAliveTime="+threadKeepAliveTime+")");
        }
    }
}
