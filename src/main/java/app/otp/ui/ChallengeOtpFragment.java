/*
 * Shows the challenge and response stored under PREF_CHALLENGE_RECORD in the default preferences,
 * and a back button that returns to page 0.
 */
package app.otp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miterio.controller.MOTPActivity;
import com.miterio.controller.R;

/**
 * Shows the last challenge and the response computed for it.
 */
public class ChallengeOtpFragment extends Fragment {
    public MOTPActivity host;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (MOTPActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_challenge_otp, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        host.findViewById(R.id.challenge_otp_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.showPage(0);
            }
        });
        String record = PreferenceManager.getDefaultSharedPreferences(host)
                .getString(ChallengeFragment.PREF_CHALLENGE_RECORD, "");
        // The split is at the last colon, so a challenge that itself contains colons stays whole:
        // "ab:cd:123456" shows "ab:cd" and "123456". A record with no colon is shown entirely as
        // the challenge with a blank response, and a missing preference shows both fields empty.
        int colon = record.lastIndexOf(':');
        ((TextView) host.findViewById(R.id.challenge_value)).setText(colon < 0 ? record : record.substring(0, colon));
        ((TextView) host.findViewById(R.id.challenge_response)).setText(colon < 0 ? "" : record.substring(colon + 1));
    }
}
