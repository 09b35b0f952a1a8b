package com.gallerex.tar_one.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the phone's call broadcasts into call phases. ACTION_NEW_OUTGOING_CALL gives the dialled
 * number; ACTION_PHONE_STATE_CHANGED gives ringing, off-hook and idle, from which the phases are
 * told apart by the state before. A new receiver instance handles each broadcast, so the last
 * state, the call start and the number are kept in static fields.
 */
public abstract class NewPhonecallReceiver extends BroadcastReceiver {

    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            int state;
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(extra))
                state = TelephonyManager.CALL_STATE_RINGING;
            else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extra))
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            else if (TelephonyManager.EXTRA_STATE_IDLE.equals(extra))
                state = TelephonyManager.CALL_STATE_IDLE;
            else
                return;
            onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        }
    }

    /**
     * The platform may send the same state twice (with and without the number); a repeated state
     * only fills in a number still missing.
     */
    private void onCallStateChanged(Context context, int state, String number) {
        if (state == lastState) {
            if (savedNumber == null && number != null)
                savedNumber = number;
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallReceived(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (savedNumber == null)
                    savedNumber = number;
                callStartTime = new Date();
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = true;
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                } else {
                    isIncoming = false;
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (lastState == TelephonyManager.CALL_STATE_RINGING)
                    onMissedCall(context, savedNumber, callStartTime);
                else if (isIncoming)
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                else
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                savedNumber = null;
                break;
        }
        lastState = state;
    }

    protected abstract void onIncomingCallReceived(Context ctx, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);
}
