/*
 * Holds one shared interstitial ad and passes its lifecycle on to registered listeners. Callers
 * either preload an ad quietly or ask to show one. If nothing is loaded yet, the show request
 * becomes a load that shows the ad itself when it succeeds. The ad library's callbacks update the
 * loading and shown flags. They tell every listener when an ad opens, closes, fails to load or
 * sends the user out of the app, so callers waiting on an ad can continue.
 */
package com.mg.magicalweather;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mg.magicalweather.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AdsManager {
    /**
     * Listeners get OnAdsClosed for a closed ad, a failed load or the user leaving the app, and
     * OnAdsOpened when an ad covers the screen.
     */
    public interface AdsStatusListener{
        public void OnAdsClosed();
        public void OnAdsOpened();
    }
    private static AdsManager mInstance = null;

    private PublisherInterstitialAd mInterstitial;
    private boolean mIsLoading = false;
    /**
     * Public so callers can check whether an ad is on screen; it is true from onAdOpened until a
     * close or leaving the app.
     */
    public boolean isCurrentlyShown = false;
    /**
     * Every preload call sets this, even one made while a load is running, so a later show request
     * makes the pending ad show itself once loaded.
     */
    private boolean mShowAfterLoaded = false;



    /**
     * A set, so registering the same listener twice keeps one entry; remove's result tells callers
     * whether the listener was still registered.
     */
    private Set<AdsStatusListener> mListener = new HashSet<AdsStatusListener>();



    public static AdsManager getInstance(){
        if (mInstance ==  null)
            mInstance = new AdsManager();
        return mInstance;
    }

    public void setAdsStatusListener(AdsStatusListener c){
        mListener.add(c);
    }
    public boolean removeAdsStatusListener(AdsStatusListener c){
        return mListener.remove(c);
    }

        public void preloadInterstitialAd(Context c, boolean showAfterLoaded) {
        mShowAfterLoaded = showAfterLoaded;

        // Only one request runs at a time, and while it runs a call only updates mShowAfterLoaded.
        // Otherwise the previous ad object, loaded or not, is replaced by a fresh one.
        if (!mIsLoading) {
            mIsLoading = true;
            mInterstitial = new PublisherInterstitialAd(c);
            mInterstitial.setAdUnitId("/0000000/YOUR_INTERSTITIAL_AD_UNIT_ID");



            mInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    isCurrentlyShown = false;

                    Log.v("AdsManager", "onAdClosed()");
                    if (mListener != null) {
                        for (AdsStatusListener l : mListener) {
                            l.OnAdsClosed();
                        }
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    Log.v("AdsManager", "onAdLeftApplication()");
                    /*
                     * reset mIsLoading here as well, so that a new ad can be loaded later on.
                     */
                    isCurrentlyShown = false;
                    mIsLoading = false;
                    if (mListener != null) {
                        for (AdsStatusListener l : mListener) {
                            l.OnAdsClosed();
                        }
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    isCurrentlyShown = true;
                    Log.v("AdsManager", "onAdOpened()");
                    if (mListener != null) {
                        for (AdsStatusListener l : mListener) {
                            l.OnAdsOpened();
                        }
                    }
                }


                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.v("AdsManager", "onAdFailedToLoad(int) "+errorCode);
                    // Clearing the flag lets the next preload or show call start a new request.
                    mIsLoading = false;
                     //tell our listeners that ads failed and nothing shows up for now.
                    if (mListener != null) {
                        for (AdsStatusListener l : mListener) {
                            l.OnAdsClosed();
                        }
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    Log.v("AdsManager", "onAdLoaded() ");
                    // isLoaded is checked again before showing; both flags are cleared afterwards,
                    // so the next preload starts a new request.
                    if (mShowAfterLoaded && mInterstitial.isLoaded()) {
                        mInterstitial.show();
                    }
                    mIsLoading = false;
                    mShowAfterLoaded = false;
                }
            });
            // Create ad request.
            PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
            mInterstitial.loadAd(adRequestBuilder.build());
            // mIsLoading is set to false in onAdLoaded()
        }
    }

    public void showInterstitialAd(Context c) {
        //try to show interstitial add. If currently nothing is loaded, try to load one and show on success.
        if (mInterstitial != null && mInterstitial.isLoaded()) {
            mInterstitial.show();
        } else {
            // Nothing is loaded or no ad object exists yet: load one with showAfterLoaded true, so
            // onAdLoaded shows it.
            preloadInterstitialAd(c, true);
        }
    }
}
