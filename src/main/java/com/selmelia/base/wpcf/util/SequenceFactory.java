/*
 * Hands out increasing numbers from two separate atomic counters, one over the int range and one
 * within the short range. Each counter wraps back to 0 after its maximum. The compare-and-set
 * retry loops give concurrent callers distinct values without locks.
 */
package com.selmelia.base.wpcf.util;

import java.util.concurrent.atomic.AtomicInteger;

public class SequenceFactory {

    private final AtomicInteger currentIntValue = new AtomicInteger(0);

    private final AtomicInteger currentshortValue = new AtomicInteger(0);

    /**
     * 获取递增序号，到达最大值后从0重新开始
     */
    public int getSequenceNo() {
        int tempIntValue;
        for (;;) {
            tempIntValue = currentIntValue.get();
            // At MAX_VALUE the counter resets to 0 instead of overflowing to a negative value, and
            // MAX_VALUE itself is still returned.
            if (tempIntValue == Integer.MAX_VALUE) {
                if (currentIntValue.compareAndSet(tempIntValue, 0)) {
                    return tempIntValue;
                }
            }
            else {
                // A failed compare-and-set means another thread changed the counter first, so the
                // loop rereads it and tries again.
                if (currentIntValue.compareAndSet(tempIntValue, (tempIntValue + 1))) {
                    return tempIntValue;
                }
            }
        }
    }

    /**
     * 获取short范围内的递增序号，到达最大值后从0重新开始
     */
    public short getMsgIdSequenceNo() {
        int tempShortValue;
        for (;;) {
            tempShortValue = currentshortValue.get();
            if (tempShortValue == Short.MAX_VALUE) {
                if (currentshortValue.compareAndSet(tempShortValue, 0)) {
                    return (short)tempShortValue;
                }
            }
            else {
                // The counter stays within 0..32767, so the cast is never negative: a call that
                // gets 32767 resets the counter, and the next call returns 0.
                if (currentshortValue.compareAndSet(tempShortValue, (tempShortValue + 1))) {
                    return (short)tempShortValue;
                }
            }
        }
    }
}
