/*
 * Shuffles a list by repeatedly moving a random element out of it into a new list.
 */
package com.dalsanix.cherrymusic.utils;

import java.util.ArrayList;
import java.util.Random;

public class ListUtil {
    public static <E> ArrayList<E> randomList(ArrayList<E> list) {
        ArrayList<E> newList;
        // Null or empty input is returned as the same reference. Any other input is left empty,
        // because every element is removed into the returned list.
        if (null == list || list.size() == 0) {
            newList = list;
        } else {
            Random random = new Random();
            newList = new ArrayList<>();
            do {
                int index = random.nextInt(list.size());
                newList.add(list.remove(index));
            } while (list.size() > 0);
        }
        return newList;
    }
}
