package app.otp.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.motp.MotpGenerator;
import app.motp.TokenStore;
import app.otp.PinKeyStore;
import app.payment.AppUtils;
import app.payment.DialogHelper;
import app.payment.PushManager;
import app.payment.ServerException;

import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.controller.PermissionActivity;
import com.miterio.controller.R;

import registration.Token;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * The token list is read from TokenStore and rewritten in full after each addition. The active
 * token is tracked by its index through pinStore's counter.
 */
public class RegisterTokenFragment extends Fragment {     //Handles activating a token from an 8 or 10 digit script
    public MOTPActivity host;
    public Vector tokens;
    public PinKeyStore pinStore;
    public MotpGenerator otpGenerator;
    public DialogHelper dialogs;
    private HandlerThread worker;
    private EditText scriptInput;
    public TextView statusView;


    /**
     * Reloads the list from TokenStore on every call and replaces tokens. If loading throws, the
     * exception is printed and tokens keeps its previous value; when it has none and no lock PIN is
     * set, it starts empty. Returns null when no token has the serial, or after control passes to
     * InputPINActivity, which leaves tokens null.
     */
    private Token findToken(String serial){
        try {
            tokens = loadTokens();
        } catch (Exception e){
            e.printStackTrace();
        }

        //no tokens could be loaded while a lock PIN is set: ask for the PIN again
        if (tokens == null && pinStore.hasPin()) {
            Intent intent = new Intent(host, InputPINActivity.class);
            host.startActivity(intent);
            host.finish();
            return null;
        }

        //none stored yet: the list starts empty
        if (tokens == null)
            tokens = new Vector();

        Iterator iter = tokens.iterator();
        while (iter.hasNext()) {
            Token token = (Token) iter.next();
            if (token.serial.equals(serial))
                return token;
        }

        return null;
    }

    /**
     * Only labels that split on "_" into exactly two parts, with "Server" first, count. The number
     * is the first run of digits in the second part. Example: "Server_0", "Server_3" and
     * "Server_x" give 4, "Server_v12a" alone gives 13, and no match or null tokens gives 0.
     */
    private int nextServerIndex() { //next free server index after the highest one in the token labels
        int maxN = 0;

        if (tokens == null)
            return 0;

        for (int i=0; i< tokens.size(); i++){
            String[] labelParts = ((Token) tokens.elementAt(i)).label.split("_");

            if (labelParts != null && labelParts.length == 2 && labelParts[0].equals("Server")){
                try {
                    Pattern p = Pattern.compile("\\d+");
                    Matcher m = p.matcher(labelParts[1]);
                    String s = m.find() ? m.group() : null;
                    // A digit run beyond int range, such as "Server_99999999999", throws
                    // NumberFormatException, and the catch skips that label.
                    Integer n = (s != null) ? Integer.parseInt(s) : null;
                    if (n != null && n>=maxN)
                        maxN = n+1;
                } catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        }
        return maxN;
    }

    /**
     * Nothing is shown unless isAdded() returns true. A null action is shown as "(unknown)".
     */
    private void showResult(String action){
        if (isAdded()) {
            String text = getString(2131624090);
            if (action != null)
                text += "("+action+")";
            else
                text += "(unknown)";

            dialogs.showAlertDialog(text, null);
        }
    }

    private void startPushRegistration(){
        PushManager pmgr = new PushManager(host);
        pmgr.init();
        pmgr.register(false, new PushManager.PushRegisterCallback() {
            @Override
            public void onSuccess() {
                //do nothing
            }

            // Posted through runOnUiThread so the dialog is shown on the UI thread whichever
            // thread calls back. The text in the parentheses reads "code:message".
            @Override
            public void onFailure(final String code, final String message) {
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResult(code + ":" + message);
                    }
                });
            }
        });
    }

    /**
     * Activation counts as successful only when activate returns a multiple of 10, e.g. 20 but not
     * 21. A serial already in the list is rejected, with that serial placed before the message.
     */
    private void submitScript(String script){
        String errmsg = null;

        if (otpGenerator != null && otpGenerator.activate(script)%10 == 0){
            String id = otpGenerator.computeSerial();

            if (findToken(id) != null){
                errmsg = id + getString(R.string.repeat_active_message);
            } else if (tokens == null) {
                //findToken has passed control to InputPINActivity
                return;
            } else {
                Token token = new Token();
                token.key = script;
                token.serial = otpGenerator.computeSerial();
                addToken(token, (byte)0);

                dialogs.showAlertDialog(getString(R.string.active_message), null);
                return;
            }
        } else {
            errmsg = getResources().getText(R.string.activate_fail).toString();
        }

        dialogs.showAlertDialog(errmsg, null);
        // On any failure the last character is dropped, e.g. "12345678" becomes "1234567". The
        // same script then cannot be resubmitted until a character is typed again. The input is
        // never empty here because only 8 or 10 characters reach this method.
        String text=scriptInput.getText().toString();
        scriptInput.setText(text.substring(0,text.length()-1));
    }

    private Vector loadTokens() throws ServerException, IOException, JSONException {
        return TokenStore.loadRecords(host);
    }

    /**
     * The default "Server_<n>" label is set before cloning, so it also lands on the caller's
     * token. secureLevel is set only on the stored clone. tokens must already be loaded. The
     * counter becomes the new index, e.g. 2 when the list now holds three tokens. Always returns
     * 0.
     */
    public int addToken(Token otp, byte secureLevel){
        otpGenerator.computeSerial();
        if (otp.label == null)
            otp.label = "Server_" + nextServerIndex();
        otp = otp.clone();
        otp.kind = secureLevel;

        tokens.addElement(otp);
        TokenStore.saveRecords(host, tokens);

        pinStore.setCounter(tokens.size()-1);
        host.showPage(2);
        return 0;
    }


    // === Bar Code related code ==========================================
    private void startQrScan() {
        // A scan needs a stored PREF_PUSH_ID. Without one, this click only starts push
        // registration. Without camera permission, PermissionActivity is started with request code
        // 21, and onActivityCreated starts the scan later when host.resultHandled is set.
        String pushId = PreferenceManager.getDefaultSharedPreferences(host).getString("PREF_PUSH_ID", null);

        if (pushId != null){
            if (PermissionActivity.hasPermission(host, Manifest.permission.CAMERA)) {
                getString(2131624221);
                host.scanMode = 1;
                AppUtils.launchQrScanner(host);
            } else {
                Intent intent = new Intent(host, PermissionActivity.class);
                intent.putExtra(PermissionActivity.EXTRA_CALLER_CODE, 21);
                intent.putExtra(PermissionActivity.EXTRA_PERMISSION_TYPE, 1);
                host.startActivityForResult(intent, 21);
            }
        } else {
            startPushRegistration();
        }
    }

    public RegisterTokenFragment() {
    }
    /**
     * Throws ClassCastException if the activity is not an MOTPActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (MOTPActivity)activity;
        dialogs = new DialogHelper(host);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_token_main2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        statusView = (TextView) host.findViewById(R.id.status);

        ((Button)host.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.showPage(0);
            }
        });

        ((Button)host.findViewById(R.id.input_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String script = scriptInput.getText().toString();

                int len = script.length();
                // Scripts of any other length are ignored without a message.
                if (len != 8 && len != 10)
                    return;

                dialogs.hideKeyboard(scriptInput);

                submitScript(script);
            }
        });

        pinStore = new PinKeyStore(host);

        // If construction throws, the exception is only printed and otpGenerator is left unset.
        try {
            otpGenerator = new MotpGenerator(host);
        }catch (IOException e){
            e.printStackTrace();
        }

        ImageView qrButton = (ImageView) host.findViewById(R.id.qr_scan);
        qrButton.setOnClickListener(this.qrScanListener);
        scriptInput = (EditText) host.findViewById(R.id.input_script);

        try {
            tokens = loadTokens();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RelativeLayout listView = (RelativeLayout) host.findViewById(R.id.token_item);
        RelativeLayout listViewNo = (RelativeLayout) host.findViewById(R.id.token_no_item);

        if (tokens == null || tokens.size() == 0) {
            listView.setVisibility(View.GONE);
            listViewNo.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            listViewNo.setVisibility(View.GONE);
        }

        //start the pending QR scan if the camera permission is granted
        if (host.resultHandled) {
            // resultHandled is cleared only when permission is granted, so after a denial the
            // check repeats on the next onActivityCreated.
            if (PermissionActivity.hasPermission(host, Manifest.permission.CAMERA)) {
                getString(2131624221);
                host.scanMode = 1;
                AppUtils.launchQrScanner(host);
                host.resultHandled = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        RelativeLayout listView = host.findViewById(R.id.token_item);
        listView.setVisibility(View.VISIBLE);

        // Cleared after quit so a later onStop does not quit the same thread again.
        if (worker != null){
            worker.quit();
            worker = null;
        }
    }

    //handles the QR scan button click
    private  View.OnClickListener qrScanListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startQrScan();
        }
    };

}
