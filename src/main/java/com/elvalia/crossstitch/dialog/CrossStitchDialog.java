/*
 * Builds a purchase-tip dialog on top of CustomDialogView and restyles it for the thread-protect
 * offer. The constructor inflates the layout and caches its text views and warning view, so that
 * showProtectView can change them before the dialog is shown. The protect character must be set
 * with setProtectChar before showProtectView, because the title is formatted from it at that
 * point. A listener set with setListener receives the free-option callback from confirmPurchase.
 */
package com.elvalia.crossstitch.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.view.CustomDialogView;
import com.elvalia.crossstitch.view.OnPurchaseListener;

public class CrossStitchDialog extends CustomDialogView {

    public Context context;

    public TextView titleText;

    public TextView priceText;

    public TextView coinsText;

    public TextView videoAdText;

    public TextView freeUnpickText;

    public TextView messageText;

    public View warningView;

    public char protectChar;

    public OnPurchaseListener listener;

    public CrossStitchDialog(Context context, FrameLayout adViewContainer) {
        super(context, adViewContainer);
        this.context = context;
        // Runs only after the context field is stored, because initViews gets its inflater from
        // that field.
        initViews();
    }

    private void initViews() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then passed to setView once every child view has been looked
        // up.
        View view = inflater.inflate(R.layout.tip_dialog_layout, null);

        priceText = (TextView) view.findViewById(R.id.price);
        coinsText = (TextView) view.findViewById(R.id.coins);
        messageText = (TextView) view.findViewById(R.id.tip_msg);
        titleText = (TextView) view.findViewById(R.id.tip_title);
        videoAdText = (TextView) view.findViewById(R.id.video_ad);
        freeUnpickText = (TextView) view.findViewById(R.id.free_unpick);
        warningView = view.findViewById(R.id.warning);

        setView(view);
    }

    /**
     * Notifies and closes only when a listener is set; with none, the dialog stays open.
     */
    public void confirmPurchase() {
        if (listener != null) {
            listener.onFreeOption();
            dismiss();
        }
    }

    /**
     * Switches the layout to the free variant: the warning is hidden, the video option is disabled
     * and the price is replaced by an "x1" free label. It then shows the dialog and returns it so
     * calls can be chained.
     */
    public CrossStitchDialog showProtectView() {
        warningView.setVisibility(View.GONE);
        videoAdText.setEnabled(false);

        priceText.setVisibility(View.GONE);
        freeUnpickText.setVisibility(View.VISIBLE);
        freeUnpickText.setText("x1" + getResources().getString(R.string.free));

        titleText.setText(String.format(getContext().getString(R.string.protect_thread), protectChar));
        messageText.setText(String.format(getContext().getString(R.string.protect_ad_msg), 50));

        super.show();
        return this;
    }

    public void setListener(OnPurchaseListener listener) {
        this.listener = listener;
    }

    public void setProtectChar(char protectChar) {
        this.protectChar = protectChar;
    }
}
