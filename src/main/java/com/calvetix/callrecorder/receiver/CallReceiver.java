/*
 * Turns call events from PhoneCallReceiver into recording commands for CallRecorderService and
 * caches contact names for phone numbers. An answered incoming call or a started outgoing call
 * sends action_start_record with the number and a call type, 1 for incoming and 2 for outgoing. An
 * ended call sends action_stop_record. These commands are sent only when the "enable_record"
 * preference is true. Empty numbers are replaced by the placeholder strings, so the service and
 * the logs always receive text.
 */
package com.calvetix.callrecorder.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.calvetix.callrecorder.service.CallRecorderService;
import com.calvetix.callrecorder.utils.IntentUtils;
import com.calvetix.callrecorder.utils.Logger;

public class CallReceiver extends PhoneCallReceiver
{
	private static final String logTag = "CallRecTag";
	/**
	 * Placeholders used in place of an empty or null number; onOutgoingCallStarted compares
	 * against strOutgoing to skip the contact lookup.
	 */
	public static final String strIncoming = "Incoming";
	public static final String strOutgoing = "Outgoing";

	@Override
	public void onIncomingCallReceived(Context context, final String phone)
	{
		String number = phone;
		if (TextUtils.isEmpty(number))
			number = strIncoming;
		else
		{
			// The contact is looked up only when the cache has no entry for this number, and a
			// non-empty name is stored under the number normalized with the device's country
			// calling code.
			SharedPreferences prefs = IntentUtils.getContactPreferences(context);
			String name = prefs.getString(number, null);
			if (name == null)
			{
				name = IntentUtils.lookupContactName(context, number);
				if (!TextUtils.isEmpty(name))
				{
					String phoneNumber = IntentUtils.normalizePhoneNumber(number, IntentUtils.getCountryCallingCode(context));
					prefs.edit().putString(phoneNumber, name).apply();
				}
			}
		}
		Logger.log(logTag, "onIncomingCallReceived " + number);
	}
	@Override
	public void onIncomingCallAnswered(Context context, final String phone)
	{
		String number = phone;
		if (TextUtils.isEmpty(number))
			number = strIncoming;
		Logger.log(logTag, "onIncomingCallAnswered " + number);
		SharedPreferences prefs = IntentUtils.getDefaultPreferences(context);
		// Recording defaults to off when the preference was never set.
		boolean isRecordOnline = prefs.getBoolean("enable_record", false);
		if (isRecordOnline) 
		{
			try 
			{
				Intent i = new Intent(context, CallRecorderService.class);
				i.setAction("action_start_record");
				i.putExtra("extra_phone_number", number);
				// Call type 1 marks an incoming call; onOutgoingCallStarted sends 2 for the same
				// action.
				i.putExtra("extra_call_type", 1);
				context.startService(i);
			} 
			catch (Exception e) 
			{
				// Failures to start the service are printed and swallowed, so the receiver does
				// not crash and the call simply goes unrecorded.
				e.printStackTrace();
			}

		}
	}
	@Override
	public void onIncomingCallEnded(Context context, final String ph)
	{
		String number = ph;
		if (TextUtils.isEmpty(number))
			number = strIncoming;
		Logger.log(logTag, "onIncomingCallEnded " + number);
		try 
		{
			SharedPreferences prefs = IntentUtils.getDefaultPreferences(context);
			boolean isRecordOnline = prefs.getBoolean(
					"enable_record", false);
			// The stop command does not check whether recording actually started; it is sent
			// whenever the preference is on.
			if (isRecordOnline)
			{
				Intent i = new Intent(context, CallRecorderService.class);
				i.setAction("action_stop_record");
				context.startService(i);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	@Override
	public void onOutgoingCallStarted(Context context, final String number)
	{
		String phone = number;
		if (TextUtils.isEmpty(phone))
			phone = strOutgoing;
		Log.d("############", "onOutgoingCallStarted " + phone);
		Logger.log(logTag, "onOutgoingCallStarted " + phone);
		SharedPreferences prefs = IntentUtils.getDefaultPreferences(context);
		boolean isRecordOnline = prefs.getBoolean(
				"enable_record", false);
		if (isRecordOnline) 
		{
			// Skips the contact lookup for the placeholder, since it is not a real number.
			if (!phone.equals(strOutgoing))
			{
				SharedPreferences pref = IntentUtils
						.getContactPreferences(context);
				String storedDisplayName = pref.getString(phone, null);
				if (storedDisplayName == null) 
				{
					String name = IntentUtils.lookupContactName(context, phone);
					if (!TextUtils.isEmpty(name)) 
					{
						String phoneNumber = IntentUtils
								.normalizePhoneNumber(
										phone,
										IntentUtils
												.getCountryCallingCode(context));
						pref.edit().putString(phoneNumber, name).apply();
					}
				}
			}
			try
			{
				Intent i = new Intent(context, CallRecorderService.class);
				i.setAction("action_start_record");
				i.putExtra("extra_phone_number", phone);
				i.putExtra("extra_call_type", 2);
				if (context != null) 
				{
					context.startService(i);
				}

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onOutgoingCallEnded(Context context, final String phone)
	{
		String number = phone;
		if (TextUtils.isEmpty(number))
		{
			number = strOutgoing;
		}
		Logger.log(logTag, "onOutgoingCallEnded " + number);
		try 
		{
			SharedPreferences prefs = IntentUtils.getDefaultPreferences(context);
			boolean isRecordOnline = prefs.getBoolean(
					"enable_record", false);
			if (isRecordOnline) 
			{
				Intent i = new Intent(context, CallRecorderService.class);
				i.setAction("action_stop_record");
				context.startService(i);
			}

		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	@Override
	public void onMissedCall(Context context, final String number)
	{
		// Missed calls only produce a log line, and none at all when the number is empty.
		if (!TextUtils.isEmpty(number))
		{
			Logger.log(logTag, "onMissedCall " + number);
		}
	}
}
