// Stand-in for the fluct ad SDK's list helper (package jp.lorlevik.fluctsdk in the app; no registry
// serves it).
package jp.lorlevik.fluctsdk;

import java.util.ArrayList;
import java.util.List;

public final class LorlevikUtils {
    /** One new list holding the entries of the given lists in order; null lists are skipped. */
    @SafeVarargs
    public static <T> List<T> createList(List<T>... lists) {
        List<T> all = new ArrayList<>();
        for (List<T> list : lists) {
            if (list != null) {
                all.addAll(list);
            }
        }
        return all;
    }
}
