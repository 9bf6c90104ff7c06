// Stand-in for React Native's native maps, which cannot load on the JVM:
// a Robolectric shadow whose Arguments.createMap() returns React Native's own JavaOnlyMap.
package com.jalronex.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {

	@Implementation
	public static WritableMap createMap() {
		return new JavaOnlyMap();
	}
}
