package net.taltevan.isone.modules.credit.appraise;

/**
 * 用户评价之点评
 */
public interface IUserAppraiseService {
}
