package com.valratix.voicebox.network;

import a.a.l;

/**
 * Each BaseActivity creates one in onCreate and disposes it in onDestroy.
 */
public class SubscriptionManager {

    private a.a.b.a_2 disposables;

    public SubscriptionManager() {
        if (disposables == null) {
            disposables = new a.a.b.a_2();
        }
    }

    public void dispose() {
        disposables.dispose();
    }

    public void subscribe(l o, a.a.g.c d) {
        disposables.a(d);
        o.subscribeOn(a.a.i.a_2.b()).observeOn(a.a.a.b.a_2.a())
                .subscribeWith(d);
    }
}
