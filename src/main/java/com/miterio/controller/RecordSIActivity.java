/*
 * Shows the details of one stored PushRecord from the pushRecord extra: expiry time, title, HTML
 * message, optional OTP and a coloured state line with an icon. Back and the close button both
 * call returnToMotp, which opens MOTPActivity on its record page and finishes this screen.
 */
package com.miterio.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterio.gcm.PushRecord;

import app.payment.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordSIActivity extends Activity {

    public void returnToMotp() {

        Intent mainIntent = new Intent(this, MOTPActivity.class);
        mainIntent.putExtra("PAGE", "PAGE_RECORD");
        // Brings an MOTPActivity already in the task to the front instead of stacking a new one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(mainIntent);
        finish();
    }

    @Override
    public void onBackPressed() {

        returnToMotp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Screenshots and non-secure displays are blocked unless AppUtils.isScreenshotEnabled
        // allows them.
        if (!AppUtils.isScreenshotEnabled(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.push_record_1);

        Intent intent = getIntent();
        PushRecord data = intent.getParcelableExtra("pushRecord");

        TextView titleLabel = (TextView) findViewById(R.id.label_title);
        TextView messageLabel = (TextView) findViewById(R.id.label_message);
        TextView timeLabel = (TextView) findViewById(R.id.label_expiration);
        TextView stateLabel = (TextView) findViewById(R.id.label_state);
        TextView otpLabel = (TextView) findViewById(R.id.label_otp);
        ImageView statusIcon = (ImageView) findViewById(R.id.icon_record_state);

        // An expireTime of 0 means no expiry, and the label is hidden.
        long time = data.getExpireTime();

        if (time != 0) {

            // Epoch milliseconds, shown in the default time zone as yyyy-MM-dd HH:mm:ss after the
            // expire_time text.
            Date d = new Date(time);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeStr = dateFormat.format(d);
            String formatedStr = getString(R.string.expire_time) + timeStr;
            timeLabel.setText(formatedStr);

        } else {

            timeLabel.setVisibility(View.GONE);
        }

        // setup title
        titleLabel.setText(AppUtils.toUtf8(data.getTitle()));

        // setup message
        messageLabel.setText(Html.fromHtml(AppUtils.toUtf8(data.getMessage())));

        // setup OTP
        if ((data.getFlag() & 2) == 0) {

            // Reached when the flag's bit of value 2 is clear: flags 0, 1 and 4 hide the OTP,
            // while flags 2 and 3 show it.
            otpLabel.setVisibility(View.GONE);

        } else {

            otpLabel.setVisibility(View.VISIBLE);
            otpLabel.setText("OTP : " + data.getOtp());
        }

        // setup state field
        int recordState = data.getState();
        // The values are the ones PushSIActivity stores: 1 accepted, 2 denied, 3 timed out or
        // failed, 0 closed during the countdown.
        String stateStr = "";

        // States 1 to 3 each get an icon and coloured text chosen by the manual flag. State 0 hides
        // the dot and icon and leaves the text empty. Any other state also leaves the text empty
        // and the icon as laid out.
        switch (recordState) {

            case 1:

                statusIcon.setImageResource(R.drawable.ic_correct_small);

                // Manual records take the _read strings and others the _unread ones; the font tag
                // lets Html.fromHtml below colour the text.
                String textStatus = getString(data.isManual() ? R.string.record_item_confirm_read : R.string.record_item_confirm_unread);
                String fontTag = "<font color='#2CCC9A'>";
                stateStr = fontTag + textStatus + "</font>";
                break;

            case 2:

                statusIcon.setImageResource(R.drawable.ic_reject);

                textStatus = getString(data.isManual() ? R.string.record_item_cancel_read : R.string.record_item_cancel_unread);
                fontTag = "<font color='#FB3E53'>";
                stateStr = fontTag + textStatus + "</font>";
                break;

            case 3:

                statusIcon.setImageResource(R.drawable.ic_timeout);
                textStatus = getString(data.isManual() ? R.string.record_item_timeout_read : R.string.record_item_timeout_unread);
                fontTag = "<font color='#9FA0A0'>";
                stateStr = fontTag + textStatus + "</font>";
                break;

            case 0:

                TextView dot = (TextView) findViewById(R.id.label_dot_seperator);
                dot.setVisibility(View.GONE);
                ImageView stateIcon = (ImageView) findViewById(R.id.icon_record_state);
                stateIcon.setVisibility(View.GONE);
                stateIcon.setImageResource(R.drawable.ic_timeout);

        }

        stateLabel.setText(Html.fromHtml(stateStr));

        Button closeButton = (Button) findViewById(R.id.btn_close);

        closeButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                returnToMotp();
            }
        });
    }
}
