package net.taltevan.isone.modules.weixin;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Job that sends queued messages. params is a comma-separated list of queue ids.
 */
public class WeiXinSendTask implements ITask{
	private static Log log = LogFactory.getLog(WeiXinSendTask.class);
	private String params;

	/* (non-Javadoc)
	 * @see net.taltevan.isone.modules.jobs.ITask#init(java.lang.String)
	 */
	@Override
	public void init(String params) throws Exception {
		this.params = params;
	}

	/* (non-Javadoc)
	 * @see net.taltevan.isone.modules.jobs.ITask#getParams()
	 */
	@Override
	public String getParams() throws Exception {
		return params;
	}

	/**
	 * 添加队列中
	 * @param params
	 * @throws Exception
	 */
	public static void addTaskQueue(String params) throws Exception{
		// A blank id list is not submitted at all.
		if(StringUtils.isBlank(params)){
			return ;
		}

		WeiXinSendTask task = new WeiXinSendTask();
		task.init(params);

		IsoneJobsEngine.smsTaskRunner.submit(task, 0L);
	}

	/* (non-Javadoc)
	 * @see net.taltevan.isone.modules.jobs.ITask#exec()
	 */
	@Override
	public void exec() throws Exception {
		Exception failure = null;
		try {
			if(StringUtils.isBlank(params)){
				return ;
			}
			// A blank segment, as in "a,,b", makes getSendQue return null for that entry.
			String ids[] = params.split(",");
			for(String id: ids){
				// Each id is tried on its own, so an exception does not stop the remaining ids. It is
				// logged and the first one is rethrown after all ids have been tried.
				try {
					JSONObject sendObject = IsoneModulesEngine.weiXinService.getSendQue(id);
					IsoneModulesEngine.weiXinContext.sendWeiXin(sendObject);
				} catch (Exception e) {
					e.printStackTrace();
					log.error(e);
					if(failure == null){
						failure = e;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
		if(failure != null){
			throw failure;
		}
	}

}
