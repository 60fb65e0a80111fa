/*
 * Sorts a list in place with bubble sort, comparing either the elements themselves or a property
 * read through ReflectionUtil's getter call. Each pass swaps neighbouring pairs that compare finds
 * out of order, and compare refuses any pair where a side is not Comparable, so such elements stay
 * where they are.
 */
package com.calmeto.g3.utils.dal.utils;

import com.calmeto.g3.utils.dal.support.ReflectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortAlgorithm {

    /**
     * Passing a null property makes the sort compare the list elements themselves.
     */
    public static void bubbleSort(List objs, boolean asc){
        bubbleSort(objs, null, asc);
    }

    /**
     * Worked example, ascending [3,1,2]: pass 0 swaps 1 and 3 to give [1,3,2], then 2 and 3 to
     * give [1,2,3]; pass 1 finds no pair out of order. An empty or one-element list skips both
     * loops.
     */
    public static void bubbleSort(List objs,String property, boolean asc) {
        int n = objs.size();
        for (int i = 0; i < n - 1; i++) {  // 外层循环控制排序趟数
            // After pass i the last i+1 positions already hold their final values, which is why
            // the inner bound shrinks by i.
            for (int j = 0; j < n - i - 1; j++) { // 内层循环控制每一趟排序多少次
                Object current = objs.get(j);
                Object next = objs.get(j+1);
                Object currentValue =current;
                Object nextValue =next;
                // A null or blank property falls back to comparing the elements directly.
                if(property!=null && !property.trim().equals("")){
                    currentValue =  ReflectionUtil.executeGetterMethodByField(current, property, null);
                    nextValue =  ReflectionUtil.executeGetterMethodByField(next, property, null);
                }
                // Swaps when the later value is < (asc) or > (desc) the earlier one, so equal
                // values keep their order.
                if (compare(nextValue, currentValue, asc)) {
                    objs.set(j, next);
                    objs.set(j+1, current);
                }
            }
        }
    }

    private static boolean compare(Object nextValue, Object currentValue ,boolean asc){
        // A null on either side fails the instanceof test, so the pair is never swapped.
        if(nextValue instanceof Comparable && currentValue instanceof Comparable){
             Comparable next = (Comparable)nextValue;
             Comparable current = (Comparable)currentValue;
             if(asc){
                 if(next.compareTo(current)<0){
                     return true;
                 }else{
                     return false;
                 }
             }else{
                 if(next.compareTo(current)>0){
                     return true;
                 }else{
                     return false;
                 }
             }
        }else{
            return false;
        }
    }

    /**
     * Demo that sorts six maps ascending by property "aaa" and prints each map's "aaa" value in
     * the resulting order.
     */
    public static void main(String[] args){
        List<Object> objs = new ArrayList<Object>();
        Map map1 = new HashMap();
        map1.put("aaa",1);
        Map map2 = new HashMap();
        map2.put("aaa",2);
        Map map3 = new HashMap();
        map3.put("aaa",10);
        Map map4 = new HashMap();
        map4.put("aaa",6);
        Map map5 = new HashMap();
        map5.put("aaa",8);
        Map map6 = new HashMap();
        map6.put("aaa",7);
        objs.add(map1);
        objs.add(map2);
        objs.add(map3);
        objs.add(map4);
        objs.add(map5);
        objs.add(map6);
        bubbleSort(objs,"aaa",true);
        for(int i=0; i<objs.size();i++){
            Map map = (Map)objs.get(i);
            System.out.println(map.get("aaa"));
        }
    }
}
