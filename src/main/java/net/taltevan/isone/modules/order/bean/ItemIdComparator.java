/*
 * Orders item id strings numerically by the integer after their last underscore, so "a_9" sorts
 * before "a_12". Without an underscore the whole string is parsed, and a non-numeric tail throws
 * NumberFormatException.
 */
package net.taltevan.isone.modules.order.bean;

import java.util.Comparator;

public class ItemIdComparator implements Comparator<String> {

    private int getIntItemId(String ItemId){
        return Integer.valueOf(ItemId.substring(ItemId.lastIndexOf("_")+1,ItemId.length()));
    }
    @Override
    public int compare(String o1, String o2) {
        int itemId1=getIntItemId(o1);
        int itemId2=getIntItemId(o2);

        if(itemId1>itemId2){
           return 1;
        }else if(itemId1<itemId2)
        {
            return -1;
        }else{
            return 0;
        }
    }


}
