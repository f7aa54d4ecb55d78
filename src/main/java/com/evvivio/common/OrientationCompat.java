/*
 * Holds an activity in portrait or landscape while still letting the sensor flip between the two
 * variants of that orientation.
 */
package com.evvivio.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;

@TargetApi(9)
public class OrientationCompat {
	
	public static void setSensorOrientation(Activity activity,boolean portraitHold)
    {
			// false selects sensor landscape rather than leaving orientation free.
			if(portraitHold)
			{		
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				
			}else
			{
		        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
    
	}

}
