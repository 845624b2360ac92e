package com.mg.magicalweather;

/**
 * Build flags that StoreTools reads by name. This build is for the default store.
 */
public final class BuildConfig {
	public static final boolean IsAmazon = false;
	public static final boolean IsSamsung = false;
}
