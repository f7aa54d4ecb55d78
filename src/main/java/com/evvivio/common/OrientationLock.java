/*
 * Fixes an activity to plain portrait or landscape, with no sensor-driven flipping between the two
 * variants of either.
 */
package com.evvivio.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class OrientationLock {
    
    private static OrientationLock instance = null;
    
    public static void setPortraitOrientation(Activity activity, boolean changeOrientationValue)
    {
        // true gives portrait and false gives landscape; there is no choice here that returns the
        // activity to an unspecified orientation.
        if(changeOrientationValue==true)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            
    
    }
    
    
}
