/*
 * Converts the system's new-outgoing-call and phone-state broadcasts into six call events for
 * subclasses. A new receiver instance handles each broadcast, so the previous state, the call
 * direction and the number are kept in static fields shared across instances. handleStateChange
 * compares each state with the previous one. RINGING, then OFFHOOK, then IDLE yields received,
 * answered and incoming ended. IDLE to OFFHOOK yields outgoing started, and the following IDLE
 * yields outgoing ended. RINGING followed directly by IDLE yields a missed call.
 */
package com.calvetix.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public abstract class PhoneCallReceiver extends BroadcastReceiver 
{
	/**
	 * Starts at 0, the value of CALL_STATE_IDLE, so an IDLE broadcast before any call is treated
	 * as no change.
	 */
	private static int lastState;
	private static boolean incomingCall;
	private static String phoneNumber;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) 
		{
			// The dialled number is only stored here; the later OFFHOOK state change passes it to
			// onOutgoingCallStarted.
			phoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
		} 
		else if (intent != null) 
		{
			String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
			String numberStr = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
			Log.d("############", "onReceive " + numberStr);
			int state = TelephonyManager.CALL_STATE_IDLE;
			if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr))
			{
			    state = TelephonyManager.CALL_STATE_OFFHOOK;
			} 
			else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr))
			{
				state = TelephonyManager.CALL_STATE_RINGING;
			}
			// State broadcasts without the incoming-number extra are dropped and do not update
			// lastState.
			if (numberStr != null) 
			{
				handleStateChange(context, state, numberStr);
			}
		}
	}

	// Derived classes should override these to respond to specific events of
	// interest
	public abstract void onIncomingCallReceived(Context ctx, String number);

	public abstract void onIncomingCallAnswered(Context ctx, String number);

	public abstract void onIncomingCallEnded(Context ctx, String number);

	public abstract void onOutgoingCallStarted(Context ctx, String number);

	public abstract void onOutgoingCallEnded(Context ctx, String number);

	public abstract void onMissedCall(Context ctx, String number);

	private void handleStateChange(Context ctx, int state, String number) 
	{
		// Repeated broadcasts of the same state are ignored, so each callback fires once per
		// transition.
		if (lastState == state) 
		{
			// No change
			return;
		}
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			lastState = state;
			incomingCall = true;
			phoneNumber = number;
			onIncomingCallReceived(ctx, number);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// Transition of ringing->offhook is the pickup of an incoming call
			if (lastState == TelephonyManager.CALL_STATE_RINGING) 
			{
				incomingCall = true;
				onIncomingCallAnswered(ctx, phoneNumber);
			} 
			else 
			{
				// The number from the state broadcast replaces the stored dialled number when it
				// is non-empty and differs from it, ignoring case.
				if (phoneNumber == null) 
				{
				    phoneNumber = number;
				} 
				else 
				{
					if (!TextUtils.isEmpty(number)
							&& !number.equalsIgnoreCase(phoneNumber)) 
					{
						phoneNumber = number;
					}
				}
				incomingCall = false;
				onOutgoingCallStarted(ctx, phoneNumber);
			}
			lastState = state;
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			// Went to idle-  this is the end of a call.  What type depends on previous state(s)
			if (lastState == TelephonyManager.CALL_STATE_RINGING) 
			{
				// Ring but no pickup-  a miss
				onMissedCall(ctx, phoneNumber);
			} 
			else 
			{
				if (incomingCall) 
				{
					onIncomingCallEnded(ctx, phoneNumber);
				} 
				else 
				{
					onOutgoingCallEnded(ctx, phoneNumber);
				}
			}
			lastState = state;
			// Cleared so the next call does not reuse this number.
			phoneNumber = null;
			break;
		}
	}
}
