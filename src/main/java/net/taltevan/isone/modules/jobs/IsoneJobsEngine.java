/*
 * Holds the process-wide task runners in public static fields, one per named queue, so any code
 * can reach a runner without an engine instance. The instance getters and setters read and write
 * those same static fields, which lets configuration code fill them in through setters. A setter
 * called on any instance replaces that runner for every caller. Fields stay null until set, and
 * nothing here checks for that.
 */
package net.taltevan.isone.modules.jobs;

public class IsoneJobsEngine {
    /**
     * This is the general-purpose runner. Like every field below, it is public and static, so it
     * can also be assigned directly without going through a setter.
     */
    public static ITaskRunner taskRunner;
    public static ITaskRunner slowTaskRunner;
    public static ITaskRunner verySlowTaskRunner;
    public static ITaskRunner productTaskRunner;
    public static ITaskRunner merchantTaskRunner;
    public static ITaskRunner userTaskRunner;
    public static ITaskRunner orderTaskRunner;
    public static ITaskRunner baohongTaskRunner;
    public static ITaskRunner o2oTaskRunner;
    public static ITaskRunner erpTaskRunner;
    public static ITaskRunner exportTaskRunner;
    public static ITaskRunner easyExchangeTaskRunner;
    public static ITaskRunner easySettlementTaskRunner;
    public static ITaskRunner smsTaskRunner;
    public static ITaskRunner omsTaskRunner;
    public static ITaskRunner statTaskRunner;

    /**
     * Although this is an instance method, it returns the static field, so two engine instances
     * always see the same runner.
     */
    public ITaskRunner getStatTaskRunner() {
        return statTaskRunner;
    }

    public void setStatTaskRunner(ITaskRunner statTaskRunner) {
        // The field is qualified with the class name because the parameter has the same name; an
        // unqualified assignment would only reassign the parameter and leave the runner null.
        IsoneJobsEngine.statTaskRunner = statTaskRunner;
    }

    /**
     * The remaining accessor pairs follow the same pattern: an instance getter returns the static
     * field, and an instance setter assigns it through the class name.
     */
    public ITaskRunner getVerySlowTaskRunner() {
        return verySlowTaskRunner;
    }

    public void setVerySlowTaskRunner(ITaskRunner verySlowTaskRunner) {
        IsoneJobsEngine.verySlowTaskRunner = verySlowTaskRunner;
    }

    public ITaskRunner getTaskRunner() {
        return taskRunner;
    }

    public void setTaskRunner(ITaskRunner taskRunner) {
        // Replacing a runner here does not stop the one it replaces; callers that already hold the
        // old reference keep using it.
        IsoneJobsEngine.taskRunner = taskRunner;
    }

    public ITaskRunner getSlowTaskRunner() {
        return slowTaskRunner;
    }

    public void setSlowTaskRunner(ITaskRunner slowTaskRunner) {
        IsoneJobsEngine.slowTaskRunner = slowTaskRunner;
    }

    public ITaskRunner getProductTaskRunner() {
        return productTaskRunner;
    }

    public void setProductTaskRunner(ITaskRunner productTaskRunner) {
        IsoneJobsEngine.productTaskRunner = productTaskRunner;
    }

    public ITaskRunner getMerchantTaskRunner() {
        return merchantTaskRunner;
    }

    public void setMerchantTaskRunner(ITaskRunner merchantTaskRunner) {
        IsoneJobsEngine.merchantTaskRunner = merchantTaskRunner;
    }

    public ITaskRunner getUserTaskRunner() {
        return userTaskRunner;
    }

    public void setUserTaskRunner(ITaskRunner userTaskRunner) {
        IsoneJobsEngine.userTaskRunner = userTaskRunner;
    }

    public ITaskRunner getOrderTaskRunner() {
        return orderTaskRunner;
    }

    public void setOrderTaskRunner(ITaskRunner orderTaskRunner) {
        IsoneJobsEngine.orderTaskRunner = orderTaskRunner;
    }

    public ITaskRunner getBaohongTaskRunner() {
        return baohongTaskRunner;
    }

    public void setBaohongTaskRunner(ITaskRunner baohongTaskRunner) {
        IsoneJobsEngine.baohongTaskRunner = baohongTaskRunner;
    }

    public ITaskRunner getO2oTaskRunner() {
        return o2oTaskRunner;
    }

    public void setO2oTaskRunner(ITaskRunner o2oTaskRunner) {
        IsoneJobsEngine.o2oTaskRunner = o2oTaskRunner;
    }

    public ITaskRunner getErpTaskRunner() {
        return erpTaskRunner;
    }

    public void setErpTaskRunner(ITaskRunner erpTaskRunner) {
        IsoneJobsEngine.erpTaskRunner = erpTaskRunner;
    }

    public ITaskRunner getExportTaskRunner() {
        return exportTaskRunner;
    }

    public void setExportTaskRunner(ITaskRunner exportTaskRunner) {
        IsoneJobsEngine.exportTaskRunner = exportTaskRunner;
    }

    public ITaskRunner getEasyExchangeTaskRunner() {
        return easyExchangeTaskRunner;
    }

    public void setEasyExchangeTaskRunner(ITaskRunner easyExchangeTaskRunner) {
        IsoneJobsEngine.easyExchangeTaskRunner = easyExchangeTaskRunner;
    }

    public ITaskRunner getEasySettlementTaskRunner() {
        return easySettlementTaskRunner;
    }

    public void setEasySettlementTaskRunner(ITaskRunner easySettlementTaskRunner) {
        IsoneJobsEngine.easySettlementTaskRunner = easySettlementTaskRunner;
    }

    public ITaskRunner getSmsTaskRunner() {
        return smsTaskRunner;
    }

    public void setSmsTaskRunner(ITaskRunner smsTaskRunner) {
        IsoneJobsEngine.smsTaskRunner = smsTaskRunner;
    }

    public ITaskRunner getOmsTaskRunner() {
        return omsTaskRunner;
    }

    public void setOmsTaskRunner(ITaskRunner omsTaskRunner) {
        IsoneJobsEngine.omsTaskRunner = omsTaskRunner;
    }
}
