/*
 * Returns the last IF activity created, or null before IF.onCreate first runs.
 */
package org.hcg.util;

import android.app.Activity;

import org.hcg.IF.IF;

public class GameContext {
	public static Activity getActivityInstance() {
		return IF.getInstance();
	}
}
