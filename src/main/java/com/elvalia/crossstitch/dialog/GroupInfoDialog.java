/*
 * Dialog builder that shows a category's image, name, picture count and coin price, with buttons
 * to pay with coins, add coins, subscribe or cancel. Callers set values through the chained
 * setters and then call create, which copies them into the views, shows the dialog and keeps it
 * for later dismissal. Every button goes through one onClick that reports the choice to the
 * OnPurchaseListener; when the balance covers the price, a short swap animation plays before the
 * payment callback.
 */
package com.elvalia.crossstitch.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.ImageLoader;
import com.elvalia.crossstitch.util.PriceFormatter;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.view.OnPurchaseListener;

public class GroupInfoDialog extends AlertDialog.Builder implements View.OnClickListener {

    private String imageUrl;
    private int pictureCount;
    /**
     * Coin cost, compared with UserStats.getCoins in onClick and displayed through PriceFormatter.
     */
    private int price;
    private String categoryName;
    private ImageView image;
    private TextView totalCoins;
    private TextView pictureNum;
    private TextView priceText;
    private OnPurchaseListener purchaseListener;
    /**
     * Null until create runs; every dismiss checks for that.
     */
    private AlertDialog dialog;
    private TextView categoryNameView;
    private View priceIcon;
    private View blueButton;
    private View balanceView;

    public GroupInfoDialog(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        // The layout depends on subscriptionEnabled; R.id.price_button and R.id.sub are looked up
        // only for the subscription layout and null-checked.
        View contentView = LayoutInflater.from(context).inflate(AppSettings.subscriptionEnabled ? R.layout.unlock_category_layout : R.layout.unlock_category_layout_without_sub_layout, null);
        setView(contentView);
        balanceView = contentView.findViewById(R.id.balance);
        blueButton = contentView.findViewById(R.id.blue_botton);
        image = (ImageView) contentView.findViewById(R.id.img);
        totalCoins = (TextView) contentView.findViewById(R.id.total_coins);
        pictureNum = (TextView) contentView.findViewById(R.id.picture_num);
        priceText = (TextView) contentView.findViewById(R.id.price);
        priceIcon = contentView.findViewById(R.id.price_icon);
        categoryNameView = (TextView) contentView.findViewById(R.id.category_name);

        if (AppSettings.subscriptionEnabled){
            View price = contentView.findViewById(R.id.price_button);
            if (price != null) {
                price.setOnClickListener(this);
            }
        }else{
            priceText.setOnClickListener(this);
        }
        contentView.findViewById(R.id.add_coins).setOnClickListener(this);
        contentView.findViewById(R.id.cancel).setOnClickListener(this);
        if (AppSettings.subscriptionEnabled){
            View sub = contentView.findViewById(R.id.sub);
            if (sub != null) {
                sub.setOnClickListener(this);
            }
        }
        // priceText gets this listener in every case, so R.id.price reaches onClick alongside
        // R.id.price_button.
        priceText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.price_button:
            case R.id.price:
                // A balance equal to the price counts as enough. Both outcomes end in
                // onPayWithCoins; the affordable one only after the animation. purchaseListener
                // is not null-checked, so it must be set before the first click.
                if (UserStats.getCoins() >= price) {
                    playPurchaseAnimation();
                } else {
                    purchaseListener.onPayWithCoins();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                break;
            case R.id.add_coins:
                purchaseListener.onAddCoins();
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            case R.id.sub:
                purchaseListener.onSubscribe();
                // falls through to dismiss the dialog
            case R.id.cancel:
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shrinks priceText to nothing in 200 ms, then grows blueButton from nothing in 200 ms, waits
     * 500 ms, and only then calls onPayWithCoins and dismisses, about 900 ms after the click.
     */
    public void playPurchaseAnimation() {
        AnimatorSet set = new AnimatorSet();
        ValueAnimator disappear = ValueAnimator.ofFloat(1, 0);
        disappear.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                priceText.setScaleX(value);
                priceText.setScaleY(value);
            }
        });

        disappear.setInterpolator(new AccelerateInterpolator(2));
        disappear.setDuration(200);
        ValueAnimator appear = ValueAnimator.ofFloat(0, 1);
        appear.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                blueButton.setScaleX(value);
                blueButton.setScaleY(value);
            }
        });
        appear.setInterpolator(new DecelerateInterpolator(2));
        appear.setDuration(200);
        appear.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The visibility swap happens at the start of the appear step, so blueButton
                // becomes visible at scale 0 and grows from there.
                priceText.setVisibility(View.INVISIBLE);
                blueButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The Handler is bound to the looper of the thread that runs the animator
                // callbacks; the delay keeps the grown button on screen before the dialog closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        purchaseListener.onPayWithCoins();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }, 500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        // appear is scheduled after disappear, so the two scale steps run one after the other.
        set.play(appear).after(disappear);
        set.play(disappear);
        set.start();
    }

    /**
     * The setters only store values; refreshViews copies them into the views during create, so
     * they must be called before it.
     */
    public GroupInfoDialog setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public GroupInfoDialog setPictureCount(int pictureCount) {
        this.pictureCount = pictureCount;
        return this;
    }

    public GroupInfoDialog setPrice(int price) {
        this.price = price;
        return this;
    }

    public GroupInfoDialog setCategoryName(String categoryName) {
        this.categoryName = categoryName;
        return this;
    }

    public GroupInfoDialog setPurchaseListener(OnPurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
        return this;
    }

    private void refreshViews() {
        totalCoins.setText(PriceFormatter.format(UserStats.getCoins()));
        if (imageUrl != null) {
            ImageLoader.getInstance().display(imageUrl, image);
        }
        // R.string.pictures serves as a format string, with pictureCount as its argument.
        pictureNum.setText(String.format(getContext().getString(R.string.pictures), pictureCount));
        priceText.setText(PriceFormatter.format(price));
        categoryNameView.setText(categoryName);
    }

    @Override
    public AlertDialog create() {
        refreshViews();
        dialog = super.create();

        // Assigning flags replaces any existing window flags with FLAG_DIM_BEHIND alone, and a
        // dimAmount of 0.9 darkens the screen behind the dialog heavily.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.9f;

        dialog.getWindow().setAttributes(params);
        // create already shows the dialog, so callers do not need to call show.
        dialog.show();
        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setTextColor(Color.parseColor("#FF989898"));
        return dialog;
    }
}
