/*
 * Drains the "synMerGeneralTask" queue, whose outer list holds sub-list ids; each sub-list holds
 * merchant ids. Each merchant id is passed to MerGeneralSysArgumentUtil.doSynMerGeneralSysArg and
 * deleted from its sub-list once that call returns true. A static isRunning flag, set and cleared
 * under a lock, lets only one run proceed at a time in this class loader. Nothing happens unless
 * the application is multi-merchant, and the batch sizes can be overridden through run's
 * arguments.
 */
package net.taltevan.isone.modules.sysargument.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.sysargument.MerGeneralSysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 此类执行时，将队列“synMerGeneralTask” 取出来，然后分批循环(每批数量默认10，可由参数指定)；
 * 每个数据，通过MerGeneralSysArgumentUtil.doSynMerGeneralSysArg()方法进行处理
 * 遇到空的子队列时，将其删除并结束本次执行
 * </p>
 */
public class SynMerGeneralSysArgumentProcess {
    /**
     * Read and written only inside synchronized (LOCK_KEY); cleared in run's finally block so a
     * failed run does not block later ones.
     */
    public  static boolean isRunning = false;
    public static final String LOCK_KEY = "SynMerGeneralSysArgumentProcess";
    private static Log log = LogFactory
            .getLog(SynMerGeneralSysArgumentProcess.class);

    /**
     * Both limits are static, so values set by setLimitInfo persist into later runs that pass null
     * args.
     */
    private static int parentListLimit = 10;
    private static int subListLimit = 10;

    /**
     * A second caller that arrives while a run is active returns at once instead of waiting.
     */
    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }

        try {
            boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!isAppMulMerchant) {
                return;
            }

            ISortList allList = IsoneModulesEngine.dateQueueService.getQueueRecordList("synMerGeneralTask");

            if (allList == null) {
                return;
            }
            long allListSize = allList.getSize();
            if (allListSize == 0) {
                return;
            }

            //设置当前Load的最大数据量
            setLimitInfo(args);

            int start = 0;
            int limit = parentListLimit;

            // Example: with 3 queued sub-lists and parentListLimit 10, each window asks for 3
            // entries.
            if (allListSize < limit) {
                limit = (int) allListSize;
            }
            int lstSize = 0;
            while (true) {
                List<SortListObject> alst = allList.getRange(start, limit);
                lstSize = alst.size();
                // start advances past the window just read; each later deletion steps it back one,
                // because the remaining entries shift down.
                start = start + lstSize;
                for (SortListObject allQueObj : alst) {
                    try {
                        ISortList sList = null;
                        sList = IsoneModulesEngine.dateQueueService.getList("synMerGeneralTask", allQueObj.getObjid());
                        // The first missing or empty sub-list is deleted and the whole run ends,
                        // leaving any later sub-lists for the next run.
                        if (sList == null || sList.getSize() == 0) {
                            allList.delete(allQueObj);
                            start--;
                            return;
                        }
                        doSubList(sList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The loop ends only when a window comes back empty.
                if (lstSize <= 0) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            try {
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Missing, short or non-numeric args throw inside the try; the exception is printed and any
     * limit not yet set keeps its earlier value.
     */
    private static void setLimitInfo(String[] args) {
        try {
            if (args == null) {
                return;
            }
            if (args[0] != null) {
                parentListLimit = Integer.valueOf(args[0]);
            }
            if (args[1] != null) {
                subListLimit = Integer.valueOf(args[1]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Merchants that fail to sync stay in the sub-list, and start moves past them. For example,
     * with limit 10, a first window of 10 with 4 synced leaves start at 6, so the next window
     * begins at the first unsynced survivor.
     */
    public static void doSubList(ISortList sList) {

        try {

            long allSize = sList.getSize();
            int start = 0;
            int limit = subListLimit;

            if (allSize < limit) {
                limit = (int) allSize;
            }

            int lstSize = 0;
            do {
                List<SortListObject> lst = sList.getRange(start, limit);
                lstSize = lst.size();

                start = start + lstSize;
                String merId = null;
                boolean doSynResult = Boolean.FALSE;
                for (SortListObject sObj : lst) {
                    merId = sObj.getObjid();
                    // Blank ids are removed without syncing, and start is stepped back one like
                    // any other deletion.
                    if (StringUtils.isBlank(merId)) {
                        sList.delete(sObj);
                        start--;
                        continue;
                    }

                    doSynResult = MerGeneralSysArgumentUtil.doSynMerGeneralSysArg(merId);
                    // Only a successful sync removes the entry, so an unsynced merchant stays
                    // queued for a later run.
                    if (doSynResult) {
                        sList.delete(sObj);
                        start--;
                    }

                }

            } while (lstSize > 0);

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
}
