/*
 * Wraps a raw HashMap so every key passed to get, put, containsKey and remove is cast to String
 * and lowercased first. transform rebuilds a two-level String-keyed configuration into these maps,
 * giving case-insensitive lookups at both levels.
 */
package com.tencent.base.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * @brief 不区分key大小写的hashmap
 * 注意：只支持key为String的情况
 */
public class CaseInsensitiveHashMap<T extends String, V> extends HashMap {

    public CaseInsensitiveHashMap()
    {
        super();
    }

    public CaseInsensitiveHashMap(int capacity)
    {
        super(capacity);
    }

    @Override
    public Object get(Object key)
    {
        // A null key throws NullPointerException and a non-String key throws ClassCastException.
        String realKey = ((String) key).toLowerCase();
        return super.get(realKey);
    }

    @Override
    public Object put(Object key, Object value)
    {
        String realKey = ((String) key).toLowerCase();
        return super.put(realKey, value);
    }

    @Override
    public void putAll(Map map)
    {
        // An exception during the copy is printed and swallowed, and entries already put before
        // the failure stay in the map.
        try {
            for (Object key : map.keySet()) {
                put(key, map.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean containsKey(Object key)
    {
        String realKey = ((String) key).toLowerCase();
        return super.containsKey(realKey);
    }

    @Override
    public Object remove(Object key)
    {
        String realKey = ((String) key).toLowerCase();
        return super.remove(realKey);
    }

    /**
     * 如非必要，请勿使用该函数，因为至少有一步拷贝的消耗。
     * 如若不是有外部使用的格式要求，可以直接将该map类型作为处理类型进行读取，但不可修改。
     */
    public static Map<String, Map<String, Object>> transform(Map<String, Map<String, Object>> config)
    {
        // An empty or null input yields the shared immutable Collections.EMPTY_MAP, so callers
        // must not put into the result. Otherwise the capacity is size*4/3, for example 6 entries
        // give 8, and 8 × 0.75 = 6 entries fit without a resize.
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> newConfig =
            config == null || config.isEmpty() ? Collections.EMPTY_MAP
                : new CaseInsensitiveHashMap<String, Map<String, Object>>(config.size() * 4 / 3);
        if (config != null && !config.isEmpty()) {
            for (Entry<String, Map<String, Object>> entry : config.entrySet()) {
                String cmd = entry.getKey();
                Map<String, Object> cmdConfig = entry.getValue();

                // Null or empty inner maps are skipped, so that key never appears in the result.
                if (cmdConfig == null || cmdConfig.isEmpty()) {
                    continue;
                }

                // Outer keys equal ignoring case, such as "Login" and "login", share one inner
                // map. Their entries merge, and later values overwrite earlier ones whose keys
                // match ignoring case.
                CaseInsensitiveHashMap<String, Object> newCmdConfig =
                    (CaseInsensitiveHashMap<String, Object>) newConfig.get(cmd);
                if (newCmdConfig == null) {
                    newCmdConfig = new CaseInsensitiveHashMap<String, Object>(cmdConfig.size() * 4 / 3);
                    newConfig.put(cmd, newCmdConfig);
                }

                for (Entry<String, Object> cmdEntry : cmdConfig.entrySet()) {
                    newCmdConfig.put(cmdEntry.getKey(), cmdEntry.getValue());
                }
            }
        }

        return newConfig;
    }
}
