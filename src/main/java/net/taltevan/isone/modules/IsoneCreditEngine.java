/*
 * Holds the credit, appraisal, executor and queue services as public static fields, so code
 * anywhere can reach them through the class without a reference to an instance. Each instance
 * setter writes its argument straight into the matching static field, so calling a setter on any
 * instance changes the value every caller sees. No field has a getter; callers read the fields
 * directly. Every field is null until its setter has run, so code using them must run only after
 * all the setters have been called.
 */
package net.taltevan.isone.modules;

import net.taltevan.isone.modules.credit.appraise.IMerchantAppraiseService;
import net.taltevan.isone.modules.credit.appraise.IProductAppraiseService;
import net.taltevan.isone.modules.credit.credit.ICreditRecordService;
import net.taltevan.isone.modules.credit.credit.IMerchantCreditService;
import net.taltevan.isone.modules.credit.credit.IProductCreditService;
import net.taltevan.isone.modules.credit.executor.IAfterServiceCreditExecutor;
import net.taltevan.isone.modules.credit.executor.IMerchantCreditExecutor;
import net.taltevan.isone.modules.credit.executor.IProductCreditExecutor;
import net.taltevan.isone.modules.queue.IQueueService;

public class IsoneCreditEngine {

    /**
     * Read directly by callers; null until setMerchantCreditService runs.
     */
    public static IMerchantCreditService merchantCreditService;

    public static IProductCreditService productCreditService;

    public static ICreditRecordService creditRecordService;

    public static IMerchantAppraiseService merchantAppraiseService;

    public static IProductAppraiseService productAppraiseService;
	
	/**
	 * Has the same interface type as productAppraiseService but its own setter, so the two fields
	 * can hold different objects.
	 */
	public static IProductAppraiseService afterServiceAppraiseService;

    /**
     * The three executor fields use three different interfaces and are set independently.
     */
    public static IMerchantCreditExecutor merchantCreditExecutor;

    public static IProductCreditExecutor productCreditExecutor;
	
    public static IAfterServiceCreditExecutor afterServiceCreditExecutor;

    /**
     * Both queue fields share the IQueueService type; each has its own setter, so the two can hold
     * different queues.
     */
    public static IQueueService creditAppraiseIndexingQueService;

    public static IQueueService creditAppraiseOnRealTimeQueService;

    /**
     * Setters are instance methods but write static fields, so the last call made on any instance
     * wins.
     */
    public void setMerchantCreditService(IMerchantCreditService merchantCreditService) {
        IsoneCreditEngine.merchantCreditService = merchantCreditService;
    }

    public void setProductCreditService(IProductCreditService productCreditService) {
        IsoneCreditEngine.productCreditService = productCreditService;
    }

    public void setCreditRecordService(ICreditRecordService creditRecordService) {
        IsoneCreditEngine.creditRecordService = creditRecordService;
    }

    public void setMerchantCreditExecutor(IMerchantCreditExecutor merchantCreditExecutor) {
        IsoneCreditEngine.merchantCreditExecutor = merchantCreditExecutor;
    }

    public void setProductCreditExecutor(IProductCreditExecutor productCreditExecutor) {
        IsoneCreditEngine.productCreditExecutor = productCreditExecutor;
    }
	
	 public void setAfterServiceCreditExecutor(IAfterServiceCreditExecutor afterServiceCreditExecutor) {
        IsoneCreditEngine.afterServiceCreditExecutor = afterServiceCreditExecutor;
    }

    public void setMerchantAppraiseService(IMerchantAppraiseService merchantAppraiseService) {
        IsoneCreditEngine.merchantAppraiseService = merchantAppraiseService;
    }

    public void setProductAppraiseService(IProductAppraiseService productAppraiseService) {
        IsoneCreditEngine.productAppraiseService = productAppraiseService;
    }
	
	/**
	 * Accepts an IProductAppraiseService, matching the field's type rather than a separate
	 * interface.
	 */
	public void setAfterServiceAppraiseService(IProductAppraiseService afterServiceAppraiseService) {
        IsoneCreditEngine.afterServiceAppraiseService = afterServiceAppraiseService;
    }

    public void setCreditAppraiseIndexingQueService(IQueueService creditAppraiseIndexingQueService) {
        IsoneCreditEngine.creditAppraiseIndexingQueService = creditAppraiseIndexingQueService;
    }

    public void setCreditAppraiseOnRealTimeQueService(IQueueService creditAppraiseOnRealTimeQueService) {
        IsoneCreditEngine.creditAppraiseOnRealTimeQueService = creditAppraiseOnRealTimeQueService;
    }
}
