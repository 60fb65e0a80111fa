/*
 * An ArrayList that also records elements in a HashMap, exposed by toMap. Each key is the decimal
 * string of the index an element was added at or removed from. Keys are written only for the
 * indices each call touches and are not renumbered when elements shift.
 */
package com.calmeto.g3.utils.dal.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 该类实现是为了兼容旧项目中使用map取数的方式。该类包含了一个map对象，用于存放恢复到map形式的引用。
 * 据该list的元素在list中出现的index，来生成map中的key。
 **/
public class ListExt extends ArrayList {
    private Map map = new HashMap();

    public Map toMap() {
        return map;
    }

    public void add(int index, Object element) {
        super.add(index, element);
        map.put(String.valueOf(index), element);
    }

    public boolean add(Object e) {
        // The size before adding is the new element's index, so adding to a 2-element list stores
        // key "2".
        int size = this.size();
        boolean changed = super.add(e);
        if (changed) {
            map.put(String.valueOf(size), e);
        }
        return changed;
    }

    public boolean addAll(Collection c) {
        // Keys continue from the old size in the collection's iteration order. Adding three items
        // to a 4-element list writes keys "4", "5" and "6".
        int currentSize = this.size();
        boolean changed = super.addAll(c);
        if (changed) {
            Iterator iter = c.iterator();
            while (iter.hasNext()) {
                map.put(String.valueOf(currentSize), iter.next());
                currentSize++;
            }
            return changed;
        }
        return changed;
    }

    public void clear() {
        super.clear();
        map.clear();
    }

    public Object remove(int index) {
        Object value = super.remove(index);
        // Only a non-null removed value drops its key, so removing a null element leaves its entry
        // in the map.
        if (value != null) {
            map.remove(String.valueOf(index));
        }
        return value;
    }

    public boolean remove(Object o) {
        // The index is found before removal, using the first element that is the same object or
        // equal to o. That index's key is dropped only if the list actually changed.
        int index = getObjectIndex(o);

        boolean changed = super.remove(o);
        if (changed) {
            map.remove(String.valueOf(index));
        }
        return changed;
    }

    private int getObjectIndex(Object o) {
        int index = -1;

        for (int i = 0; i < this.size(); i++) {
            Object element = this.get(i);
            if (element == o) {
                index = i;
                break;
            } else if (element != null && element.equals(o)) {
                index = i;
                break;
            }
        }
        return index;
    }

}
