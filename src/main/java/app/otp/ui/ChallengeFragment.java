/*
 * Shows the challenge page, whose back button returns to page 0 and whose scan button starts a QR
 * scan with host.scanMode set to 2. Without camera permission, PermissionActivity is started
 * instead, with caller code and request code 20 and permission type 1. When the fragment's
 * activity is created again with host.resultHandled set and the permission now granted, the flag
 * is cleared and the scan starts.
 */
package app.otp.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.payment.AppUtils;

import com.miterio.controller.MOTPActivity;
import com.miterio.controller.PermissionActivity;
import com.miterio.controller.R;

/**
 * Starts a challenge scan; MOTPActivity answers the scanned challenge and shows page 15.
 */
public class ChallengeFragment extends Fragment {
    /** Preference holding the last "challenge:response". */
    public static final String PREF_CHALLENGE_RECORD = "PREF_CHALLENGE_RECORD";

    /**
     * Set in onAttach and used by every later callback; the cast there throws ClassCastException
     * for any activity that is not an MOTPActivity.
     */
    public MOTPActivity host;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (MOTPActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_challenge, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up on the activity, not on the view this fragment inflated, so the
        // layout must be in the activity's hierarchy by this point.
        host.findViewById(R.id.challenge_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.showPage(0);
            }
        });
        host.findViewById(R.id.challenge_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionActivity.hasPermission(host, Manifest.permission.CAMERA)) {
                    startScan();
                } else {
                    Intent intent = new Intent(host, PermissionActivity.class);
                    intent.putExtra(PermissionActivity.EXTRA_CALLER_CODE, 20);
                    intent.putExtra(PermissionActivity.EXTRA_PERMISSION_TYPE, 1);
                    host.startActivityForResult(intent, 20);
                }
            }
        });

        // back from PermissionActivity: scan once the camera may be used
        if (host.resultHandled && PermissionActivity.hasPermission(host, Manifest.permission.CAMERA)) {
            // Cleared before scanning so that a later onActivityCreated does not launch the
            // scanner a second time.
            host.resultHandled = false;
            startScan();
        }
    }

    private void startScan() {
        // The mode is set before the scanner starts; RegisterTokenFragment sets 1 for its own
        // scan, so the value tells which page began the scan.
        host.scanMode = 2;
        AppUtils.launchQrScanner(host);
    }
}
