/*
 * Guides the user to a manufacturer-specific power-management screen so background work is not
 * blocked, then hands off to the battery-optimization tutorial. findGuide builds a static table of
 * OemGuide entries keyed by the upper-case manufacturer name, and returns an entry only if its
 * settings activity resolves on this device. onCreate fills the layout from the chosen guide's
 * resources. The action button records completion in SharedPreferenceUtility before it opens the
 * settings screen, so onStart, which runs again when the user comes back, sees the done flag and
 * moves on to TutorialBatteryOptimization.
 */
package com.calvetix.callrecorder.onboarding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetix.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.utils.SharedPreferenceUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TutorialCustomPowerManagement extends AppCompatActivity
{
	/**
	 * Built lazily by the first findGuide call and kept for the life of the process, so the SDK
	 * checks inside it are evaluated only once.
	 */
	private static HashMap<String, OemGuide> guides;
	/**
	 * Skipping stores the ignore flag and opens MainActivity, bypassing the battery-optimization
	 * tutorial; finish removes this screen from the back stack.
	 */
	class BtnIgnoreListener implements Button.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			SharedPreferenceUtility.putBatteryOptimizeIgnore(TutorialCustomPowerManagement.this);
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
	/**
	 * True only when the done flag is unset and findGuide finds a guide whose settings activity
	 * exists on this device.
	 */
	public static boolean needsCustomPmSetup(Context context) 
	{
		if(SharedPreferenceUtility.getCustomPMDone(context))return false;
		return findGuide(context) != null;
	}
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial5_custom_pm);
		// May be null when the device has no matching guide; the layout then keeps its default
		// texts and the button goes straight to the next tutorial.
		final OemGuide guide = findGuide(this);
		Button btn = findViewById(R.id.action_button);
	    btn.setOnClickListener(new Button.OnClickListener(){
	        	public void onClick(View v)
				{
	        		// Marked done before launching, so this step is not shown again whether or not
	        		// the settings screen opens.
	        		SharedPreferenceUtility.putCustomPMDone(TutorialCustomPowerManagement.this);
	        		// Moves on directly only when there is no guide or its launch failed; after a
	        		// successful launch the activity stays, and onStart advances once the user
	        		// returns.
	        		if (!(guide != null && guide.launchSettings(TutorialCustomPowerManagement.this)))
					{
	        			Intent intent = new Intent(getApplicationContext(), TutorialBatteryOptimization.class);
	    		        startActivity(intent);
	    				finish();
	        		}
	        	}
	    	});
	    if (guide != null) 
		{
	    	((TextView)findViewById(R.id.title)).setText( guide.titleRes );
		    ((TextView)findViewById(R.id.text)).setText( guide.textRes );
		    ((ImageView)findViewById(R.id.image)).setImageResource( guide.imageRes );
		    btn.setText(guide.buttonRes);
	    }
	    
	    findViewById(R.id.ignore_button).setOnClickListener(new BtnIgnoreListener());
	}
	public void onStart()
	{
		super.onStart();

		// Also runs on first display: if the done flag is set or no guide matches, this screen is
		// skipped immediately.
		if (!needsCustomPmSetup(this))
		{
			Intent intent = new Intent(getApplicationContext(), TutorialBatteryOptimization.class);
	    	startActivity(intent);
			finish();
		}
	}
	public static OemGuide findGuide(Context context)
	{
		if (guides == null) 
		{
			guides = new HashMap<>();
				// Each anonymous subclass supplies an explicit settings activity, and its resource
				// ids fill the title, text, button and image in onCreate.
				guides.put("XIAOMI", new OemGuide(R.string.tutorial_5_cpm_xiaomi_0,R.string.tutorial_5_cpm_xiaomi_1,
	                    R.string.tutorial_5_btn_add_cube_xiaomi, R.drawable.img_tutorial_5_xiaomi) {
					@Override
					public boolean launchSettings(Context context) 
					{
						try 
						{
							final Intent intent = new Intent();
							intent.setComponent(getSettingsComponent());
							context.startActivity(intent);
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
							return false;
						}
						return true;
					}
					@Override
					public ComponentName getSettingsComponent() {
						return new ComponentName( "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" );
					}
				});
				guides.put("MEIZU", new OemGuide(R.string.tutorial_5_cpm_meizu_0, R.string.tutorial_5_cpm_meizu_1,
	                    R.string.tutorial_5_btn_add_cube_meizu, R.drawable.img_tutorial_5_meizu) {
					@Override
					public ComponentName getSettingsComponent() {
						return new ComponentName( "com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity" );
					}
				});
			// Only one of these two branches can run, so on API levels from N up to just before O,
			// and above P, this manufacturer key has no entry and findGuide returns null for it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			{
				guides.put("HUAWEI", new OemGuide(R.string.tutorial_5_cpm_huawei_23less_0,
	                    R.string.tutorial_5_cpm_huawei_23less_1,
	                    R.string.tutorial_5_btn_add_cube_huawei_23less,
	                    R.drawable.img_tutorial_5_huawei_23less) 
				{
					@Override
					public boolean launchSettings( Context context ) 
					{
						try
						{
							// The activity is started through a shell "am start" command rather
							// than an Intent; from JELLY_BEAN_MR1 on, the current user's serial is
							// appended with --user.
							String cmd;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
							{
								cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " +
			                        getUserSerial(context);
			                } 
			                else
			                {
			                    cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
			                }

			                // The returned Process is not awaited, so true only means the command
			                // was started, not that the screen opened.
			                Runtime.getRuntime().exec(cmd);
			            }
			            catch (Exception e)
			            {
							return false;
			            }
			            return true;
	                }
		            @Override
		            public ComponentName getSettingsComponent() 
		            {
		                return new ComponentName( "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity" );
		            }
		        });
			}
			else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && Build.VERSION.SDK_INT<=Build.VERSION_CODES.P)
			{
				guides.put("HUAWEI", new OemGuide(R.string.tutorial_5_cpm_huawei_2627_0, R.string.tutorial_5_cpm_huawei_2627_1,
	                    R.string.btn_ok_got_it,
	                    R.drawable.img_tutorial_5_huawei_2628) {

					@Override
					public boolean launchSettings(Context context) {
						try {
							final Intent intent = new Intent();
			                intent.setComponent(getSettingsComponent());
							context.startActivity(intent);

						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}

						return true;
					}
					@Override
					public ComponentName getSettingsComponent() {
						return new ComponentName( "com.huawei.systemmanager",
								"com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity" );
					}
				});
			}
		}

		// Upper-cased with Locale.ROOT so the match against the table keys does not depend on the
		// device language; an empty key skips the lookup and yields null.
		String key = getManufacturerKey();
		if (!key.isEmpty()) 
		{
			// A linear scan for an exact key match; the guide is returned only if its component
			// resolves, otherwise the method falls through to null.
			for ( Map.Entry<String, OemGuide> entry: guides.entrySet() )
			{
				if ( entry.getKey().equals(key) )
				{
					final OemGuide guide = entry.getValue();
					if (isComponentAvailable(context, guide.getSettingsComponent()))
					{
						return guide;
					}
				}
			}
		}

		return null;
	}
	protected static String getManufacturerKey()
	{
		return (Build.MANUFACTURER != null ? Build.MANUFACTURER : "").toUpperCase(Locale.ROOT);
	}
	/**
	 * Checks availability by resolving an explicit-component Intent, without starting anything.
	 */
	private static boolean isComponentAvailable(Context context, ComponentName component)
	{
		final Intent intent = new Intent();
		intent.setComponent(component);
		return canHandleIntent(context, intent);
	}
	public static boolean canHandleIntent(Context context, Intent intent) 
	{
		// MATCH_DEFAULT_ONLY limits the results to activities that accept the default category,
		// which are the ones startActivity would use.
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()>0;
	}
	private static String getUserSerial(Context context) 
	{
		// Reads the current user's serial number through reflection
		Object userManager = context.getSystemService(Context.USER_SERVICE);
		// An empty string is also returned when the serial is null or when one of the caught
		// reflection errors occurs.
		if (userManager == null) return "";

		try 
		{
			Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
			Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
			Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
			Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
			if (userSerial != null)
			{
				return String.valueOf(userSerial);
			} 
			else
			{
				return "";
			}
		} 
		catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) 
		{
		}
		return "";
	}
	/**
	 * Holds the four resource ids that onCreate displays, plus the settings activity to open.
	 * Subclasses must implement getSettingsComponent and may override launchSettings to use a
	 * different launch method.
	 */
	public static abstract class OemGuide
	{
	    final int titleRes, textRes,
	            buttonRes, imageRes;

	    OemGuide(int titleRes, int textRes, int buttonRes, int imageRes)
	    {
	        this.titleRes = titleRes;
	        this.textRes = textRes;
	        this.buttonRes = buttonRes;
	        this.imageRes = imageRes;
	    }
	    /**
	     * Opens the component with an explicit Intent and returns false instead of throwing when
	     * startActivity fails, for example with ActivityNotFoundException.
	     */
	    public boolean launchSettings( Context context )
	    {
	        try
	        {
	            final Intent intent = new Intent();
	            intent.setComponent(getSettingsComponent());
	            context.startActivity(intent);

	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	            return false;
	        }

	        return true;
	    }

	    public abstract ComponentName getSettingsComponent();
	}
}
