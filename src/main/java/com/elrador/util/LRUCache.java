/*
 * Fixed-size cache built on an access-ordered LinkedHashMap, so each get or put moves the entry to
 * the newest end. After a put pushes size past cacheSize, the eldest entry is dropped. Each
 * removal path calls objectRemoved, an empty hook that subclasses can override to release values.
 * Most methods synchronize on the cache instance.
 */
package com.elrador.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LRUCache<K, V> {
    private static final float hashTableLoadFactor = 0.75f;
    private LinkedHashMap<K, V> map;
    private int cacheSize;

    public LRUCache(int cacheSize) {
        this.cacheSize = cacheSize;
        // Sized so that cacheSize entries never trigger a rehash. For example, 100 gives
        // ceil(133.33) + 1 = 135.
        int hashTableCapacity =
            (int) Math.ceil(cacheSize / hashTableLoadFactor) + 1;
        map = new LinkedHashMap<K, V>(hashTableCapacity, hashTableLoadFactor,
                                                                   true) {
            private static final long serialVersionUID = 1;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // LinkedHashMap calls this after each insertion, so at most one entry is evicted
                // per put.
                boolean eldestRemoved = size() > LRUCache.this.cacheSize;

                if (eldestRemoved) {
                    LRUCache.this.objectRemoved(eldest.getValue());
                }

                return eldestRemoved;
            }
        };
    }

    public void objectRemoved(V object) {
    }

    public synchronized V get(K id) {
        return(map.get(id));
    }

    public synchronized boolean containsKey(K id) {
        return(map.containsKey(id));
    }

    public Set<K> keySet() {
        return(map.keySet());
    }

    public synchronized void put(K id, V object) {
        map.put(id, object);
    }

    /**
     * Removes a stored object, e.g. due to staleness
     */
    public synchronized void invalidate(K id) {
        // objectRemoved receives whatever remove returns, which is null for an absent key.
        objectRemoved(map.remove(id));
    }

    /**
     * Removes all elements.
     */
    public synchronized void clear() {
        Iterator<V> iter = map.values().iterator();

        while (iter.hasNext()) {
            V value = iter.next();
            objectRemoved(value);
        }

        map.clear();
    }

    public synchronized int usedEntries() {
        return map.size();
    }

    /**
     * Removes all elements whose String key starts with the provided key.
     *
     * @return the values of the elements removed.
     */
    public List<V> invalidatePartial(K id) {
        List<V> objects = new ArrayList<V>();

        // Only String keys support prefix matching; any other key type gives an empty list.
        if (!(id instanceof String)) {
            return objects;
        }

        synchronized (this) {
            // Keys are copied and matches collected first, then invalidated, so nothing is removed
            // from the map while it is being iterated. invalidate also fires objectRemoved for
            // each match.
            Set<K> allKeys = new HashSet<K>(map.keySet());
            List<K> removeKeys = new ArrayList<K>();

            for (K keyItem : allKeys) {
                String keyString = (String) keyItem;
                if (keyString.startsWith((String) id)) {
                    removeKeys.add(keyItem);
                    objects.add(map.get(keyItem));
                }
            }

            for (K keyItem : removeKeys) {
                invalidate(keyItem);
            }
        }

        return objects;
    }

    /**
     * Returns a snapshot list, so later changes to the cache do not change the list's size.
     */
    public synchronized Collection<Map.Entry<K, V>> getAll() {
        return new ArrayList<Map.Entry<K, V>>(map.entrySet());
    }
}
