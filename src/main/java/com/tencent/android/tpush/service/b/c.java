/*
 * Holding a b, running passes its d, b and c fields to a.access$3600.
 */
package com.tencent.android.tpush.service.b;

class c
        implements Runnable {
    c(b task) {
        a_3 = task;
    }

    @Override
    public void run() {
        a.access$3600(a_3.d, a_3.b, a_3.c);
    }

    final b a_3;
}
