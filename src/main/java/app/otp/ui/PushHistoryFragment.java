/*
 * Lists the push records of the token chosen by the stored counter in PinKeyStore, with one row
 * per record showing its title, creation time and a coloured status. onAttach keeps the host
 * activity and a DialogHelper. onCreateView loads the tokens, picks the selected one and calls
 * setupViews, which creates the PushRecordStore, wires the back and clear-all buttons and fills
 * the list. Clear-all and the per-row long-press delete each ask through a yes/no dialog, and on
 * yes change the store and call refreshList, which rebuilds every row. If any of these steps
 * throws, an alert is shown and the inflated view is returned.
 */
package app.otp.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.motp.TokenStore;
import app.otp.PinKeyStore;
import app.payment.DialogHelper;
import push.PushRecordStore;
import registration.Token;

import com.miterio.controller.MOTPActivity;
import com.miterio.controller.R;
import com.miterio.gcm.PushRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class PushHistoryFragment extends Fragment {

    /**
     * Set in onAttach and used for page switching, the record store and opening a record's detail.
     */
    public MOTPActivity activity;
    public DialogHelper dialogHelper;
    private Vector tokens;
    private Button btnBack;
    private Button btnRemove;
    private LinearLayout list;
    private PinKeyStore pinKeyStore;
    private Token thisToken;
    /**
     * Created in setupViews before refreshList first runs. refreshList and both delete paths
     * depend on it.
     */
    private PushRecordStore recordStore;


    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public PushHistoryFragment() {
    }

    private void setupViews(View v) {
        //BACK Button
        btnBack = (Button) v.findViewById(R.id.btn_goBack_fragment_pushhistory);
        btnRemove = (Button) v.findViewById(R.id.btn_remove_fragment_pushhistory);
        list = (LinearLayout) v.findViewById(R.id.recordContainer);

        // Page 0 of the host activity is shown; the list is not touched.
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.showPage(0);
            }
        });
        // Must exist before the refreshList call below and before either button can fire.
        recordStore = new PushRecordStore(activity);
        btnRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Runs only when the yes button is chosen. It empties the store, then rebuilds the
                // now empty list.
                DialogInterface.OnClickListener clearAllListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        recordStore.clear(activity);
                        refreshList();
                    }
                };
                String message = getString(R.string.Message_Delete_All_Push_And_Sync_History);
                // The third argument, for the no button, is null.
                dialogHelper.showYesNoDialog(message, clearAllListener, null);
            }
        });

        refreshList();


    }

    /**
     * The selected token is the one at the index kept by PinKeyStore's counter. An exception from
     * elementAt, such as for a counter past the end, reaches the catch in onCreateView. The
     * pinKeyStore field is replaced on each call.
     */
    public Token findSelectedToken(Vector tokens) {
        pinKeyStore = new PinKeyStore(activity);
        int index = pinKeyStore.getCounter();
        return (Token) tokens.elementAt(index);
    }

    public void refreshList() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Clearing first means repeated calls replace rows instead of adding duplicates.
        list.removeAllViews();
        final List<PushRecord> records;
        if (thisToken != null) {
            records = recordStore.getRecords(thisToken.serial);
        } else {
            // Without a selected token, show all records.
            records = recordStore.getAllRecords();
        }

        // The container is already empty here, so a null result shows no rows.
        if(records == null)
            return;

        for (final PushRecord record : records) {
            // Inflating with a null parent ignores the layout parameters declared on the row's
            // root.
            RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.push_item, null);
            TextView content = (TextView) view.findViewById(R.id.push_item_tv_content);
            TextView timestamp = (TextView) view.findViewById(R.id.push_item_tv_timestamp);
            TextView status = (TextView) view.findViewById(R.id.push_item_tv_status);
            ImageView image = (ImageView) view.findViewById(R.id.push_item_im_image);
            LinearLayout statusBtn = (LinearLayout)view.findViewById(R.id.push_item_status_button);
            String contentStr = record.getTitle();
            long ts = record.getCreatedAt();
            // Formats in the device's default time zone and locale, so the same record can show
            // different times on differently set devices.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timestampStr = sdf.format(new Date(ts));
            // Stays empty for state 0 and any unknown state, so those rows show no status text.
            String statusStr = "";

            // State 1 is green "accepted", 2 red "rejected", 3 grey "needs update", each with its
            // own icon. State 0 only gets an icon, the same one as state 3, when the record's type
            // is 1.
            switch (record.getState()) {
                case 0:
                    if(record.getType() == 1) {
                        image.setImageResource(2131165355);
                    }
                    break;
                case 1:
                    image.setImageResource(R.drawable.history_icon_arrow_right);
                    statusStr = getString(R.string.Accepted_String);
                    statusStr = "<font color='#2CCC9A'>" + statusStr + "</font>";
                    break;
                case 2:
                    image.setImageResource(R.drawable.history_icon_arrow_wrong);
                    statusStr = getString(R.string.Rejected_String);
                    statusStr = "<font color='#FB3E53'>" + statusStr + "</font>";
                    break;
                case 3:
                    image.setImageResource(2131165355);
                    statusStr = getString(R.string.NeedsToUpdate);
                    statusStr = "<font color='#9FA0A0'>" + statusStr + "</font>";
                    break;
                default:
                    break;
            }

            // fromHtml turns the font tag into a coloured span, so only the status word is tinted.
            status.setText(Html.fromHtml(statusStr));
            content.setText(contentStr);
            timestamp.setText(timestampStr);

            view.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PushHistoryFragment.this.activity.openRecordDetail(record);
                        }
                    });
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    String message = getString(R.string.Dialog_Delete) + " " +
                            record.getTitle();

                    dialogHelper.showYesNoDialog(message, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Delete this one record, then rebuild so the removed row disappears.
                            recordStore.deleteRecord(record);
                            refreshList();
                        }
                    }, null);
                    // Returning true consumes the long press, so the row's click handler does not
                    // also run.
                    return true;
                }

            });
            list.addView(view);
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not an MOTPActivity.
        this.activity = (MOTPActivity) activity;
        this.dialogHelper = new DialogHelper(this.activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pushhistory, container, false);

        try {
            tokens = TokenStore.loadRecords(this.activity);
            thisToken = findSelectedToken(tokens);
            setupViews(rootView);
            return rootView;
        } catch (Exception e) {
            // Reached when loading tokens, selecting one or wiring the views throws. The view is
            // still returned, but its buttons may not be wired.
            new DialogHelper(activity).showAlertDialog("Can not get records", null);
        }

        return rootView;
    }
}
