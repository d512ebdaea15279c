/*
 * Runs a two-stage batch check over key category advertisements. First it pages through the
 * merchant list and finds every merchant whose total deposit is zero or less. For each such
 * merchant, it removes each effective ad from its product category's merchant list and ordered ad
 * list. Second, for each product category that holds ads, it sets kcaSelfDefPrice to 0 on product
 * objects listed under "head_merchant" and under each merchant in that category's merchant list. A
 * static isRunning flag guarded by LOCK_KEY makes an overlapping call return immediately, and any
 * exception ends the run after logging.
 */
package net.taltevan.isone.modules.keyctgradv.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class KeyCtgrAdvProcess {

    /**
     * Within run it is read and written only while holding LOCK_KEY, and it is cleared in the
     * finally block.
     */
    public static boolean isRunning = false;

    /**
     * Same literal as KCARemoveClickedIPsProcess.LOCK_KEY, so both classes synchronize on one
     * interned String while each guards its own flag.
     */
    public static final String LOCK_KEY = "KeyCtgrAdvProcess";

    private static Log log = LogFactory.getLog(KeyCtgrAdvProcess.class);

    public static void run(String[] args)throws Exception
    {

        // Checking and setting the flag in one synchronized block stops two concurrent callers
        // from both passing. The lock is released before the long work, so the other process is
        // blocked only briefly.
        synchronized (LOCK_KEY) {
            //先检查这一进程是否正在运行从而判断是否退出
            if (KeyCtgrAdvProcess.isRunning) {
                return;
            }
            KeyCtgrAdvProcess.isRunning = true;
        }

        try{


            /********* 商家以及商家下的产品 key category advertisement 较验 -- start *********/

            ISortList islist = IsoneModulesEngine.keyCtgrAdvService.getAllKCAMerList();
            if(islist != null){
                long islistSize = islist.getSize();

                if(islistSize > 0){
                    int retTimes = 1;
                    int rgStep = 100;
                    // The page count is size/100 + 1 with integer division. With 250 entries that
                    // gives 3 pages starting at 0, 100 and 200; with 200 entries it also gives 3,
                    // the last starting at index 200.
                    retTimes = (int)((islistSize / rgStep) + 1);
                    for(int i=0; i<retTimes; i++){
                        int startIndex = i * rgStep;
                        int endIndex = startIndex + rgStep;
                        List<SortListObject> slist = islist.getRange(startIndex,endIndex);
                        if(slist != null){
                            for(SortListObject sobj : slist){
                                if(sobj == null)
                                {
                                    islist.delete(sobj);
                                    continue;
                                }
                                // This objid serves as the merchant id for the deposit lookup and
                                // for the removals below.
                                String merId = sobj.getObjid();
                                long depositTotal = IsoneModulesEngine.depositService.getTotalDeposit(merId);
                                // Only merchants whose deposit total is 0 or less lose placements;
                                // merchants with a positive total are not touched.
                                if(depositTotal <= 0){
                                    ISortList kcaEFislist = IsoneModulesEngine.keyCtgrAdvService.getMerAllEffectiveKCA(merId);
                                    // The merchant's effective-ad list is read in one range from 0
                                    // to its size rather than paged.
                                    List<SortListObject> kcaEFslist = kcaEFislist.getRange(0,(int)kcaEFislist.getSize());
                                    for(SortListObject kcaEFsobj : kcaEFslist){
                                        if(kcaEFsobj != null){
                                            JSONObject kcaJ = IsoneModulesEngine.keyCtgrAdvService.getKeyCtgrAdv(kcaEFsobj.getObjid());
                                            if(kcaJ != null){
                                                // optString yields "" for a missing field, so an ad
                                                // without productCtgrId or selfDefPrice still
                                                // reaches both removals with empty strings. The same
                                                // selfDefPrice string is the key argument in both
                                                // calls.
                                                IsoneModulesEngine.keyCtgrAdvService.removeFromPCAllMerList(kcaJ.optString("productCtgrId"), merId, kcaJ.optString("selfDefPrice"));
                                                IsoneModulesEngine.keyCtgrAdvService.removeFromPCOrderedKCA(kcaJ.optString("productCtgrId"), kcaJ.optString("id"), kcaJ.optString("selfDefPrice"));
                                            }
                                        }
                                    }


                                }
                            }
                        }
                    }
                }

            }

            /********* 商家以及商家下的产品 key category advertisement 较验 -- end *********/



            /********* 产品较验 -- start *********/

            //获取所有投放了关键类目广告的产品类目
            ISortList pcidSList = IsoneModulesEngine.keyCtgrAdvService.getAllKCAPC();

            if(pcidSList != null){
                long listSize = pcidSList.getSize();

                if(listSize > 0){

                    // The category list is read in one range covering its whole size, unlike the
                    // product lists, which are paged.
                    List<SortListObject> pcidList = pcidSList.getRange(0,(int)listSize);

                    if(pcidList != null){
                        for(SortListObject sobj : pcidList){
                            if(sobj != null){
                                String pcid = sobj.getObjid();
                                //将都变为0
                                ISortList prdSList = IsoneModulesEngine.productService.getList(pcid,"head_merchant");
                                // Products listed under "head_merchant" for the category are reset
                                // first, then the products of each merchant in the category's
                                // merchant list.
                                if(prdSList != null){
                                    long prdSListSize = prdSList.getSize();
                                    if(prdSListSize > 0){
                                        int retTimes = 1;
                                        int rgStep = 100;
                                        // Same paging as the merchant stage: for example, 120
                                        // products give 2 pages starting at 0 and 100.
                                        retTimes = (int)((prdSListSize / rgStep) + 1);
                                        for(int i=0; i<retTimes; i++){
                                            int startIndex = i * rgStep;
                                            int endIndex = startIndex + rgStep;
                                            List<SortListObject> prdList = prdSList.getRange(startIndex,endIndex);
                                            if(prdList != null){
                                                for(SortListObject prdSobj : prdList){
                                                    if(prdSobj != null){
                                                        String prdId = prdSobj.getObjid();
                                                        //将都变为0
                                                        JSONObject productJ = IsoneModulesEngine.productService.getProduct(prdId);
                                                        // A product id that getProduct cannot resolve is
                                                        // skipped, and its list entry is kept.
                                                        if(productJ != null){
                                                            productJ.put("kcaSelfDefPrice", 0);
                                                        }
                                                    }else{
                                                        prdSList.delete(prdSobj);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // The category's merchant list is read whole, from 0 to its size.
                                // Each merchant's product list for this category is then reset
                                // with the same 100-entry paging.
                                ISortList kcaPCAllOrderedMerSList = IsoneModulesEngine.keyCtgrAdvService.getPCAllMerList(pcid);
                                if(kcaPCAllOrderedMerSList != null){
                                    List<SortListObject> pcAllMerList = kcaPCAllOrderedMerSList.getRange(0,(int)kcaPCAllOrderedMerSList.getSize());
                                    for(SortListObject merSobj : pcAllMerList){
                                        if(merSobj != null){
                                            String merchantId = merSobj.getObjid();
                                            merSobj.getKey();

                                            // Lists here are looked up by merchant id, where the
                                            // earlier block used the "head_merchant" key.
                                            ISortList prdSList1 = IsoneModulesEngine.productService.getList(pcid,merchantId);
                                            if(prdSList1 != null){
                                                long prdSListSize = prdSList1.getSize();
                                                if(prdSListSize > 0){
                                                    int retTimes = 1;
                                                    int rgStep = 100;
                                                    retTimes = (int)((prdSListSize / rgStep) + 1);
                                                    for(int i=0; i<retTimes; i++){
                                                        int startIndex = i * rgStep;
                                                        int endIndex = startIndex + rgStep;
                                                        List<SortListObject> prdList = prdSList1.getRange(startIndex,endIndex);
                                                        if(prdList != null){
                                                            for(SortListObject prdSobj : prdList){
                                                                if(prdSobj != null){
                                                                    String prdId = prdSobj.getObjid();
                                                                    //将都变为0
                                                                    JSONObject productJ = IsoneModulesEngine.productService.getProduct(prdId);
                                                                    if(productJ != null){
                                                                        productJ.put("kcaSelfDefPrice", 0);
                                                                    }
                                                                }else{
                                                                    prdSList1.delete(prdSobj);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }else
                                        {
                                            kcaPCAllOrderedMerSList.delete(merSobj);
                                        }
                                    }
                                }
                            }else{
                                pcidSList.delete(sobj);
                            }
                        }
                    }
                }
            }

            /********* 产品较验 -- end *********/
            System.out.println("Key category advertisement operation succeed!");
        }catch(Exception e){
            // An exception from any service call skips the rest of both stages. It is printed and
            // logged, not rethrown, so callers of run see a normal return.
            e.printStackTrace();
            String kcaProcessExceptionMsg = "Key category advertisement operation failed!\n" + e;
            log.error(kcaProcessExceptionMsg);
        }finally {
            // Clearing the flag in finally lets the next call run even after a failure.
            synchronized (LOCK_KEY) {
                KeyCtgrAdvProcess.isRunning = false;
            }
        }

    }


}
