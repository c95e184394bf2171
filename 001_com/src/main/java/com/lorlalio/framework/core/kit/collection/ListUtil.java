/*
 * Null-tolerant emptiness check for collections: null and empty count alike.
 */
package com.lorlalio.framework.core.kit.collection;

import java.util.Collection;

public class ListUtil {

    private ListUtil() {
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
