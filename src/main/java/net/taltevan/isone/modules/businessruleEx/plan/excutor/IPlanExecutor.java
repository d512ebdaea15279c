package net.taltevan.isone.modules.businessruleEx.plan.excutor;

/**
 * Shared base of the plan executors; holds the device strings they all take.
 */
public interface IPlanExecutor {
//    addRulePlan、executePlan、getEffectiveRichGeneralRulePlan 等函数都添加类似如下字样的 String device参数 表示实在PC端还是手机端使用

    String Device_PC = "pc";
    /**
     * Passed as the device or platform argument of the executors.
     */
    String Device_Mobile = "mobile";

}
