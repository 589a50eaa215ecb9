/*
 * Lists the stored tokens as rows and lets the user choose the active token, rename a token or
 * delete one. The active token is kept as an index through pinStore.setCounter and getCounter.
 * Each refreshList call reloads the list from TokenStore and rebuilds the rows. A row's click sets
 * selectedIndex, which the rename and delete dialogs then read. Deleting also removes the token's
 * push records, its data file and its preference entry, then saves the list and resets the active
 * index.
 */
package app.otp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.motp.TokenStore;
import app.otp.PinKeyStore;
import app.payment.DialogHelper;

import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.controller.R;

import push.PushRecordStore;

import registration.Token;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class TokenManageFragment extends Fragment {
    public MOTPActivity host;
    public DialogHelper dialogs;
    /**
     * Set by a row's click before its menu opens; the menu and dialog listeners act on this index.
     */
    private int selectedIndex = 0;
    /**
     * Replaced on each refreshList. Rename and delete change it in place and then save it through
     * TokenStore.
     */
    private Vector tokens;
    private PinKeyStore pinStore;
    /**
     * The rename dialog, kept so onPause can dismiss it.
     */
    private Dialog activeDialog;
    private Button backButton;

    public TokenManageFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (MOTPActivity)activity;
        dialogs = new DialogHelper(host);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_token_manage, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        backButton=(Button)host.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.showPage(0);
            }
        });

        pinStore = new PinKeyStore(host);

        // Called after pinStore is created, because refreshList reads the counter from it.
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (activeDialog != null && activeDialog.isShowing()){
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

   /**
    * Rebuilds every row from storage on each call. The row whose index equals pinStore's counter
    * gets the active background. A load failure is printed and the previous list is kept; with
    * none, and no lock PIN set, no rows are shown.
    */
   public void refreshList() {
        // The active index is read before the reload. A counter outside the new list's range
        // simply highlights no row.
        int selected = pinStore.getCounter();

        LinearLayout listView = (LinearLayout) host.findViewById(R.id.token_list);
        listView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(host);

        try {
            tokens = TokenStore.loadRecords(host);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //no tokens could be loaded while a lock PIN is set: ask for the PIN again
        if (tokens == null && pinStore.hasPin()) {
            Intent intent = new Intent(host, InputPINActivity.class);
            host.startActivity(intent);
            host.finish();
            return;
        }

        // The null check in the loop condition covers the case with no list and no PIN, which
        // shows no rows.
        for (int i=0; tokens != null && i<tokens.size(); i++){
            // Copied to a final local so each row's listeners keep their own index.
            final int index = i;
            RelativeLayout item = (RelativeLayout)inflater.inflate(R.layout.token_list_item, null);

            TextView itemText = (TextView)item.findViewById(R.id.list_item_text);
            Button itemMore = (Button)item.findViewById(R.id.list_item_more);
            Token token = (Token) tokens.elementAt(i);
            itemText.setText(token.label + " : " + token.serial);

            itemMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = index;
                    buildItemMenu().show();
                }
            });

            // Tapping a row makes it the active token, rebuilds the list so the highlight moves,
            // then returns to page 0.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = index;
                    pinStore.setCounter(index);
                    refreshList();
                    host.showPage(0);
                }
            });

            if (selected == i)
                item.setBackgroundResource(R.drawable.token_list_item_active_selector);

            listView.addView(item);
        }
    }

    /**
     * Builds a two-entry menu: entry 0 renames the selected token and entry 1 asks to confirm its
     * deletion.
     */
    private Dialog buildItemMenu(){
        String[] items = {getString(R.string.item_update), getString(R.string.item_delete)};

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    LayoutInflater inflater = LayoutInflater.from(host);
                    View v = inflater.inflate(R.layout.dialog_text_input, null);
                    final EditText input = (EditText) v.findViewById(R.id.name);
                    // Pre-fills the field with the current label of the token at selectedIndex.
                    input.setText(((Token) tokens.elementAt(selectedIndex)).label);

                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };

                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = input.getText().toString();
                            // An empty name returns without changing the label or saving.
                            if (name.equals(""))
                                return;

                            ((Token) tokens.elementAt(selectedIndex)).label = name;
                            TokenStore.saveRecords(host, tokens);
                            refreshList();
                            dialog.dismiss();
                        }
                    };

                    activeDialog = dialogs.showCustomDialog(getResources().getString(R.string.item_update), v, cancelListener, okListener);
                    activeDialog.show();
                } else if (which == 1) {
                    String title = getResources().getString(R.string.delete_confile_title);
                    String message = ((Token) tokens.elementAt(selectedIndex)).label;
                    // deleteListener is passed as the confirming action; null is passed for the
                    // other button.
                    dialogs.showTitledConfirmDialog(title, message, deleteListener, null);
                }
            }
        };

        return dialogs.showListDialog(null, items, listener);
    }

    //刪除QR token action
    DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Iterator iter = tokens.iterator();
            // The token is picked by selectedIndex. The loop below then removes the first element
            // equal to it.
            Token account = (Token) tokens.get(selectedIndex);

            //刪除token後，也要刪除相關pushRecord
            PushRecordStore pushRecordStore = new PushRecordStore(host);
            pushRecordStore.deleteRecords(pushRecordStore.getRecords(account.serial));

            //刪除token的data file
            new File(host.getFilesDir(), account.serial).delete();

            while (iter.hasNext()){
                Token token = (Token) iter.next();
                if (account.equals(token)){
                    SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(host);
                    // Removes the preference entry keyed by this token's serial.
                    pref.edit().remove(token.serial).apply();
                    iter.remove();
                    break;
                }
            }

            TokenStore.saveRecords(host, tokens);

            // With no tokens left, the app moves to page 5 and returns without refreshing.
            // Otherwise the active index is reset to 0 whichever token was removed; for example,
            // deleting index 1 of three tokens moves the old index 2 to 1.
            if (tokens.size() <= 0) {
                host.showPage(5);
                return;
            } else
                pinStore.setCounter(0);
            refreshList();
            dialog.dismiss();
        }
    };
}
