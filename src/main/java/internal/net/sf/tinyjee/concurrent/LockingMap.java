package internal.net.sf.tinyjee.concurrent;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Map over the given map, guarded by the given lock: put and remove take the write lock, reads take
 * the read lock. Reads go over a copy of the entries taken under the read lock, so iterating, for
 * example over keySet(), never throws ConcurrentModificationException.
 */
public class LockingMap<K, V> extends AbstractMap<K, V> {

    private final ReadWriteLock lock;
    private final Map<K, V> map;

    public LockingMap(ReadWriteLock lock, Map<K, V> map) {
        this.lock = lock;
        this.map = map;
    }

    @Override
    public V put(K key, V value) {
        lock.writeLock().lock();
        try {
            return map.put(key, value);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public V remove(Object key) {
        lock.writeLock().lock();
        try {
            return map.remove(key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        lock.readLock().lock();
        try {
            // Entries are copied, since those of some maps (IdentityHashMap) are views of its table.
            Set<Entry<K, V>> copy = new LinkedHashSet<Entry<K, V>>();
            for (Entry<K, V> entry : map.entrySet()) {
                copy.add(new SimpleImmutableEntry<K, V>(entry));
            }
            return copy;
        } finally {
            lock.readLock().unlock();
        }
    }
}
