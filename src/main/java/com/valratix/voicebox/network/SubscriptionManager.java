/*
 * Tracks every request observer in one CompositeDisposable so a single dispose call ends them all.
 * subscribe runs the source on the io scheduler and delivers results on the Android main thread.
 * Once disposed, the CompositeDisposable disposes any observer added later as soon as it is added.
 */
package com.valratix.voicebox.network;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class SubscriptionManager {

    private CompositeDisposable disposables;

    public SubscriptionManager() {
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
    }

    public void dispose() {
        disposables.dispose();
    }

    public void subscribe(Observable o, DisposableObserver d) {
        // Added before subscribing, so a dispose call that lands while the request is in flight
        // still cancels it.
        disposables.add(d);
        o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(d);
    }
}
