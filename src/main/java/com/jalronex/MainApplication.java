/*
 * Hosts React Native with developer support off and the default and VGLibRNPackage packages;
 * onCreate keeps the application context in a static field for getAppContext, then initializes
 * SoLoader.
 */
package com.jalronex;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

	private static Context appContext = null;

	private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
		@Override
		public boolean getUseDeveloperSupport() {
			return false;
		}

		@Override
		protected List<ReactPackage> getPackages() {
			return Arrays.<ReactPackage>asList(new MainReactPackage(), new VGLibRNPackage());
		}
	};

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public ReactNativeHost getReactNativeHost() {
		return reactNativeHost;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Static, so code without a Context reference can reach it through getAppContext.
		appContext = getApplicationContext();
		SoLoader.init(this, false);
	}
}
