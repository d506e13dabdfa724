/*
 * Builds a dialog that pairs a nickname with a coin amount, with the nickname in bold in the
 * message and the amount shown as a banner. The constructor inflates the layout and wires the
 * cancel view. showInviteMessage fills the texts at any point after construction. create() builds
 * and shows the dialog and keeps it, so a cancel click can dismiss it.
 */
package com.elvalia.crossstitch.dialog;

import android.content.Context;
import android.graphics.Typeface;
import androidx.appcompat.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.manager.AppInitializer;
import com.elvalia.crossstitch.util.AppSettings;

public class InviterDialog extends AlertDialog.Builder implements View.OnClickListener {

    private Context context;
    private TextView bannerText;
    private TextView messageText;
    private AlertDialog dialog;

    public InviterDialog(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    private void initView() {
        AppInitializer.setTimeouts();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.dialog_inviter, null);
        bannerText = (TextView) rootView.findViewById(R.id.banner);
        messageText = (TextView) rootView.findViewById(R.id.msg);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);

        setView(rootView);
    }

    public void showInviteMessage(String nickName, int coins) {
        // The count is compared strictly against AppSettings.inviteLimit: with a limit of 100, 150
        // coins picks inviter_msg_2, while exactly 100 picks inviter_msg_1.
        int msg = (coins > AppSettings.inviteLimit) ? R.string.inviter_msg_2 : R.string.inviter_msg_1;
        SpannableString spannableString = new SpannableString(nickName + String.format(getContext().getString(
                msg), coins));
        // Only the nickname characters, from 0 up to nickName.length(), are bold; nickName must be
        // non-null, because length() is called on it.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, nickName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        messageText.setText(spannableString);
        // For example, 50 coins shows "+50".
        bannerText.setText("+" + coins);
    }

    @Override
    public void onClick(View v) {
        // Only the cancel view routes here. dialog is set by create().
        dialog.dismiss();
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.show();
        return dialog;
    }

}
