/*
 * Maps three order failure codes to failure-result views fetched by bean name from
 * Environment.getEnv(), with one getter for the frontend and one for the backend. Every constant
 * returns the same bean for both sides. Each call performs a fresh lookup and a cast to
 * IOrderFailureResultView.
 */
package net.taltevan.isone.modules.order.bean;

import net.taltevan.isone.base.init.Environment;
import net.taltevan.isone.modules.order.orderfailureresultpolice.IOrderFailureResultView;

public enum OrderExceptionResultTypes {

    OERT100 {

        @Override
        public IOrderFailureResultView getFrontendResultPolicy() {


            return (IOrderFailureResultView) Environment.getEnv().getBean("NormalOrderFailureResultView");
        }

        @Override
        public IOrderFailureResultView getBackendResultPolicy() {
            return (IOrderFailureResultView) Environment.getEnv().getBean("NormalOrderFailureResultView");
        }
    },

    OERT300 {

        @Override
        public IOrderFailureResultView getFrontendResultPolicy() {
            return (IOrderFailureResultView) Environment.getEnv().getBean("OrderReduceInventoryFailureView");
        }

        @Override
        public IOrderFailureResultView getBackendResultPolicy() {
            return (IOrderFailureResultView) Environment.getEnv().getBean("OrderReduceInventoryFailureView");
        }
    },

    OERT400 {

        @Override
        public IOrderFailureResultView getFrontendResultPolicy() {
            return (IOrderFailureResultView) Environment.getEnv().getBean("OrderUseVouchersFailureView");
        }

        @Override
        public IOrderFailureResultView getBackendResultPolicy() {
            return (IOrderFailureResultView) Environment.getEnv().getBean("OrderUseVouchersFailureView");
        }
    };
    /**
     * Abstract, so every constant must supply its own bean; a new constant that fails to override
     * either getter will not compile.
     */
    public abstract IOrderFailureResultView getFrontendResultPolicy();

    public abstract IOrderFailureResultView getBackendResultPolicy();
}
