// Stand-in for SoLoader's native library loading, which cannot run on the JVM:
// a Robolectric shadow whose init puts SoLoader in test mode, so that no library is loaded.
package com.jalronex.stubs;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

	@Implementation
	public static void init(Context context, boolean nativeExopackage) {
		SoLoader.setInTestMode();
	}
}
