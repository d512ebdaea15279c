/*
 * Contract for loading a sensitive-word list, masking matches, and testing text for them.
 */
package net.taltevan.isone.filter;

public interface IKeyWordFilter {

	//初始化敏感词过滤配置
	public void initPattern()throws Exception;
	
	public String doFilter(String keywords)throws Exception;
	
	//判断是否包含敏感词
	public boolean isPass(String keywords)throws Exception;
}
