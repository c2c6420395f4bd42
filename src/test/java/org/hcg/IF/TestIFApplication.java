/*
 * Clears Parse's static eventuallyQueue field and calls its private static destroy through
 * reflection, and only then runs the app's own onCreate.
 */
package org.hcg.IF;

import com.parse.Parse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric makes this in place of IFApplication: the game's start, after the Parse set-up that an
 * earlier test in this JVM left behind is undone (a real process starts the Application once).
 */
public class TestIFApplication extends IFApplication {
	@Override
	public void onCreate() {
		try {
			Field queue = Parse.class.getDeclaredField("eventuallyQueue");
			queue.setAccessible(true);
			queue.set(null, null);
			Method destroy = Parse.class.getDeclaredMethod("destroy");
			destroy.setAccessible(true);
			destroy.invoke(null);
		} catch (ReflectiveOperationException e) {
			// If Parse has no such field or method, the start fails here with
			// IllegalStateException and super.onCreate is never reached.
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
