package com.transsion.athena.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app ids given to AthenaAnalytics.getInstance.
 */
public class SampleFilter {

    /**
     * Keeps ids in the order they were added and drops duplicates.
     */
    private static final Set<Integer> ids = new LinkedHashSet<>();

    public static synchronized void addSampleId(int id) {
        ids.add(id);
    }

    /**
     * Whether the first four digits belong to a registered app id.
     */
    public static synchronized boolean isSampled(String prefix) {
        for (Integer id : ids) {
            // An id of fewer than four characters makes substring throw. For example, prefix
            // "1026" matches both 1026 and 10261001.
            if (String.valueOf(id).substring(0, 4).equals(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized List<Integer> getTids() {
        return new ArrayList<>(ids);
    }
}
