package net.taltevan.isone.modules.transaction.executors;

import java.util.List;

import org.json.JSONObject;

/**
 * A transaction unit. Per the notes below, it is locked before doTransaction, unlocked afterwards,
 * and recovered on failure.
 */
public interface IExecutor {

     /**
      * 执行事务
      * @param root 事务需要的参数
      * @throws Exception
      */
     public void doTransaction(JSONObject root) throws Exception;

     /**
      *事务执行失败时，可以使用recover恢复数据；
      * @throws Exception
      */
     public void recover() throws Exception;

     /**
      * 事务开始前，锁定参加事务的对象
      * @throws Exception
      */
     public void lockResources() throws Exception;

     /**
      * 事务执行后，需要解锁参加事务的对象
      * @throws Exception
      */
     public void unlockResources() throws Exception;

     /**
      * 当事务是循环事务时，在判断中排除以前事务已经包含的执行程序
      * @param executorNameList 以前事务已包含执行程序列表
      * @throws Exception
      */
     public boolean check(List<String> executorNameList) throws Exception;

     /**
      * 获取执行器简要描述
      * @throws Exception
      */
     public String getDescription() throws Exception;
}
