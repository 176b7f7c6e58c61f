/*
 * Camera helpers: one maps the display rotation to a preview rotation angle, the other cycles the
 * flash mode and keeps the flash button icon in step with it.
 */
package carinfo.cjspd.com.carinfo.utility;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.view.Surface;
import android.widget.ImageButton;

import carinfo.cjspd.com.carinfo.R;

public class CameraUtil {

	/**
	 * Example: ROTATION_0 gives 90 and ROTATION_90 gives 0; ROTATION_180 gives 270 and
	 * ROTATION_270 gives 180. Any other value leaves 0.
	 */
	public static int getPreviewDegree(Activity activity) {  
	    int degree = 0;  

	    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();  
	    switch (rotation){  
	        case Surface.ROTATION_0:  
	            degree = 90;  
	            break;  
	        case Surface.ROTATION_90:  
	            degree = 0;  
	            break;  
	        case Surface.ROTATION_180:  
	            degree = 270;  
	            break;  
	        case Surface.ROTATION_270:  
	            degree = 180;  
	            break;  
	    }
	  
	    return degree;  
	}  
	
	/**
	 * The cycle is off, then on, then auto, then off again. Any other mode, such as torch, goes to
	 * off. A null flash mode, which means flash is not supported, changes nothing.
	 */
	public static void setFlashMode(Camera camera, ImageButton btnFlash)
	{
		try
		{
			Parameters parameters = camera.getParameters();
			String flashMode = parameters.getFlashMode();
			if(flashMode != null)
			{
				if(flashMode.equals(Parameters.FLASH_MODE_OFF))
				{
					btnFlash.setImageResource(R.drawable.camera_setting_flash_on_normal);
					parameters.setFlashMode(Parameters.FLASH_MODE_ON);
				}
				else if(flashMode.equals(Parameters.FLASH_MODE_ON))
				{
					btnFlash.setImageResource(R.drawable.camera_setting_flash_auto_normal);
					parameters.setFlashMode(Parameters.FLASH_MODE_AUTO);
				}
				else if(flashMode.equals(Parameters.FLASH_MODE_AUTO))
				{
					parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					btnFlash.setImageResource(R.drawable.camera_setting_flash_off_normal);
				}
				else
				{
					btnFlash.setImageResource(R.drawable.camera_setting_flash_off_normal);
					parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
				}
				// The icon is set before this call, so if it throws, the button may already show
				// the new mode.
				camera.setParameters(parameters);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
