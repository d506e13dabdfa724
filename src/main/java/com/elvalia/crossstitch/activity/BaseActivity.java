/*
 * Base for the app's screens: onCreate runs a fixed sequence in which subclasses supply a layout
 * id, look up views, then load data, with an optional toolbar whose home button acts as Back. It
 * also records orientation at creation, tracks whether the activity is resumed, and logs analytics
 * events.
 */
package com.elvalia.crossstitch.activity;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;

import com.bugsnag.android.Bugsnag;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.dialog.DialogChecker;
import com.elvalia.ratelib.AppiraterBase;
import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class BaseActivity extends AppCompatActivity {

	protected LayoutInflater inflater;
	protected Toolbar toolbar;
	protected boolean portrait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bugsnag.init(this);
		portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Runs before setContentView, so views from the layout cannot be looked up here yet.
		initBeforeContent();
		// A non-positive id skips setContentView and leaves the activity without a content layout.
		if (getLayoutId() > 0) {
			setContentView(getLayoutId());
		}
		inflater = getLayoutInflater();
		if (hasToolbar()) {
			setupToolbar();
		}
		// initViews runs before initData so data code can use the views found there;
		// CoinCenterActivity's initData writes to remainCoins, for example.
		initViews();
		initData();
		// On each creation, either the DialogChecker dialog is shown or AppiraterBase.appLaunched runs,
		// never both.
		final DialogChecker dailyPromotionDialog = new DialogChecker(this);
		if (dailyPromotionDialog.shouldShow()) {
			dailyPromotionDialog.create().show();
		} else {
			AppiraterBase.appLaunched(this);
		}

	}

	public void initBeforeContent(){

	}

	protected abstract int getLayoutId();

	protected abstract void initViews();

	protected abstract void initData();

	/**
	 * The layout must contain R.id.tool_bar; the title is set before the toolbar becomes the
	 * support action bar.
	 */
	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setupToolbarTitle();
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	protected abstract void setupToolbarTitle();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home acts like Back, and the event still goes to super, whose result is returned.
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public abstract boolean hasToolbar();

	protected boolean resumed = false;

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	public boolean isPortrait() {
		return portrait;
	}

	/** A phone-sized screen (under 600dp on its short side); larger screens are tablets. */
	public boolean isSmallScreen() {
		return getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	/**
	 * category becomes the Firebase event name; action and label become its string parameters.
	 */
	protected void logEvent(String category, String action, String label) {
		Bundle params = new Bundle();
		params.putString("action", action);
		params.putString("label", label);
		FirebaseAnalytics.getInstance(this).logEvent(category, params);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected boolean isResumedAndAlive() {
		// From Lollipop on, a destroyed activity also counts as not alive; earlier versions use
		// the resumed flag alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return resumed && !isDestroyed();
		} else {
			return resumed;
		}
	}
}
