/*
 * Declares one callback, onReceive2, that gives implementers a Context and an Intent.
 */
package com.melretia;

import android.content.Context;
import android.content.Intent;

public interface IntentCallback {

	public abstract void onReceive2(Context context, Intent intent);

}
