/*
 * Double-checked lazy creation; the volatile field makes the created instance visible to other
 * threads once it is stored.
 */
package com.tencent.base.util;

/**
 * Lazy, thread-safe holder of one instance made by create().
 */
public abstract class Singleton<T> {

    private volatile T instance = null;

    protected abstract T create();

    public final T get() {
        T t = instance;
        if (t == null) {
            synchronized (this) {
                t = instance;
                if (t == null) {
                    // If create returns null, nothing is kept and the next get calls create again.
                    t = create();
                    instance = t;
                }
            }
        }
        return t;
    }
}
