/*
 * Shares one object among holders, using an atomic count that starts at one. incRef adds a holder,
 * and the decRef that drops the count to zero calls resetRefObject, which subclasses must override
 * because the default throws NullPointerException.
 */
package dorsafen.otv.sdk.utility;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * NOTE THAT YOU MUST IMPLEMENT resetRefObject() in your own class derived from this ReferenceCount.
 */
public class ReferenceCount<T> {

    protected final T mRefObject;

    private final AtomicInteger mRefCount = new AtomicInteger(1);

    public ReferenceCount(T refObject) {
        mRefObject = refObject;
    }

    public void decRef() {
        // Once the count is zero, later calls return without decrementing.
        if (getRefCount() == 0) {
            return;
        }

        if (mRefCount.decrementAndGet() == 0) {
            resetRefObject();
        }
    }

    public T get() {
        return mRefObject;
    }

    public int getRefCount() {
        return mRefCount.get();
    }

    public void incRef() {
        mRefCount.incrementAndGet();
    }

    protected void resetRefObject() {
        throw new NullPointerException();
    }
}
