/*
 * Lowercases String keys in put, replace and putIfAbsent, and again in get, containsKey and
 * remove, so keys that differ only in case share one entry. The Object-taking methods cast the key
 * to String, so a non-String key throws ClassCastException and a null key throws
 * NullPointerException.
 */
package com.tencent.base.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @brief 不区分key大小写的ConcurrentHashMap
 * 注意：只支持key为String的情况
 */
public class CaseInsensitiveConcurrentHashMap<T extends String, V> extends ConcurrentHashMap<T, V> {
    @Override
    public V get(Object key)
    {
        // toLowerCase uses the default locale and must match the lowercasing in put, so "UserId"
        // and "USERID" both look up "userid".
        String realKey = ((String) key).toLowerCase();
        return super.get(realKey);
    }

    @Override
    public void putAll(Map<? extends T, ? extends V> m)
    {
        // Each entry goes through put so its key is lowercased too; two source keys equal ignoring
        // case leave only the value iterated last.
        for (Entry<? extends T, ? extends V> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public V put(T key, V value)
    {
        // The unchecked cast back to T is erased at runtime, so the lowercased String is stored as
        // it is.
        return super.put((T) key.toLowerCase(), value);
    }

    @Override
    public V replace(T key, V value)
    {
        return super.replace((T) key.toLowerCase(), value);
    }

    @Override
    public boolean replace(T key, V oldValue, V newValue)
    {
        return super.replace((T) key.toLowerCase(), oldValue, newValue);
    }

    @Override
    public boolean containsKey(Object key)
    {
        String realKey = ((String) key).toLowerCase();
        return super.containsKey(realKey);
    }

    @Override
    public boolean remove(Object key, Object value)
    {
        String realKey = ((String) key).toLowerCase();
        return super.remove(realKey, value);
    }

    @Override
    public V remove(Object key)
    {
        String realKey = ((String) key).toLowerCase();
        return super.remove(realKey);
    }

    @Override
    public V putIfAbsent(T key, V value)
    {
        return super.putIfAbsent((T) key.toLowerCase(), value);
    }
}
