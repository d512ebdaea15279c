/*
 * Task queue for the scheduled plans that set or cancel a rule's effect.
 */
package net.taltevan.isone.modules.businessruleEx.plan.task.taskque;

import net.taltevan.isone.modules.businessruleEx.plan.task.taskBean.SetOrCancelEffectivePlanTask;
import net.taltevan.isone.modules.task.service.impl.DefaultTaskQue;

/**
 *  定时计划：设置或取消规则生效的任务队列
 */
public class SetOrCancelEffectiveTaskQue extends DefaultTaskQue {
    @Override
    protected Class getTaskClass(String funcId) {
        // Returns SetOrCancelEffectivePlanTask whatever funcId holds, so the queue only ever
        // yields this one task type.
        return SetOrCancelEffectivePlanTask.class;
    }

}
