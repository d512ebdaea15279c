/*
 * Declares one filter over a list of number strings, its rule left to implementations.
 */
package net.taltevan.isone.modules.order.orderaccountrollback;

import java.util.List;

public interface INumbersChain {

    /**
     * 给定的数字链表进行过滤，过滤条件由具体实现而定
     * @param numbers
     * @return
     */
    List<String> filterChain(List<String> numbers) throws Exception;

}
