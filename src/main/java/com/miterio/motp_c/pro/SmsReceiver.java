/*
 * Collects the text of an incoming SMS broadcast and, when a Handler is set, forwards it as the
 * "messages" string in a Message's data bundle.
 */
package com.miterio.motp_c.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

	private Handler handler;
	public static final byte[] keyBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
	@Override
	public void onReceive(Context context, Intent intent) {
		// Get the SMS message.
		Bundle bundle = intent.getExtras();
		SmsMessage[] msgs;
		String msg = "";

		if (bundle != null) {
			Object[] pdus = (Object[]) bundle.get("pdus");
			msgs = new SmsMessage[pdus.length];
			// A long SMS arrives as several PDUs, and each part's body is appended with a trailing
			// newline, so parts "ab" and "cd" give "ab\ncd\n".
			for (int i = 0; i < msgs.length; i++) {
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				msg += msgs[i].getMessageBody().toString();
				msg += "\n";
			}

			if (handler != null) {
				Bundle data = new Bundle();
				data.putString("messages", msg);
				Message message = new Message();
				message.setData(data);
				handler.sendMessage(message);
			}

		}
	}
}
