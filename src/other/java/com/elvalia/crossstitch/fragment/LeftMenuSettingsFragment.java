/*
 * Runs the settings page of the left menu. It wires the menu rows to one click handler, which logs
 * each tap through the hosting MainActivity and passes the back and restore actions to a
 * LeftMenuListener. A broadcast receiver shows or hides the logout row when the sign-in state
 * changes; it is registered when the view is built and unregistered in onDestroy. The in-app
 * awards flag lives in AppConstants and is kept in step with the switch and the "in_app_awards"
 * preference, which defaults to true.
 */
package com.elvalia.crossstitch.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.bean.User;
import com.elvalia.crossstitch.dialog.LogoutDialog;
import com.elvalia.crossstitch.helper.PurchaseHelper;
import com.elvalia.crossstitch.util.AppConstants;
import com.elvalia.crossstitch.util.PolicyLinks;
import com.elvalia.photogameutil.core.FeedbackHelper;
import com.elvalia.photogameutil.core.PreferenceStore;

public class LeftMenuSettingsFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = LeftMenuSettingsFragment.class.getSimpleName();

	/**
	 * Held so it can be unregistered later; onViewCreated replaces it and onDestroy releases it.
	 */
	public BroadcastReceiver authReceiver;

	public LeftMenuListener listener;

	public View logoutView;

	public View awardsView;

	public View line2View;

	public SwitchCompat inAppAwardsSwitch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent; the rows are looked up in onViewCreated, which the fragment
		// lifecycle runs before onResume reads them.
		View view = inflater.inflate(R.layout.fragment_left_menu_settings, null);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (authReceiver != null) {
			try {
				// unregisterReceiver throws if the receiver is not registered; the exception is
				// printed and ignored so teardown still completes.
				getContext().unregisterReceiver(authReceiver);
			} catch (Exception e) {
               e.printStackTrace();
			}
			authReceiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean shouldShowLine2 = false;

		// This only hides the logout row. Only the auth broadcast receiver makes it visible again.
		FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		if (firebaseUser == null) {
			logoutView.setVisibility(View.GONE);
		} else {
			shouldShowLine2 = true;
		}

		// Without the awards row, the separator only shows when a user is signed in
		if (AppConstants.showAwards) {
			awardsView.setVisibility(View.VISIBLE);

			shouldShowLine2 = true;
		} else {
			awardsView.setVisibility(View.GONE);

			// When the awards row is hidden, the flag is forced on and saved under the same key
			// that the switch writes.
			AppConstants.inAppAwards = true;

			PreferenceStore.putBoolean(getContext(), "in_app_awards", true);
		}

		if (shouldShowLine2) {
			line2View.setVisibility(View.VISIBLE);
		} else {
			line2View.setVisibility(View.GONE);

		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.findViewById(R.id.setting_menu_header).setOnClickListener(this);
		view.findViewById(R.id.menu_feedback).setOnClickListener(this);
		view.findViewById(R.id.menu_restore).setOnClickListener(this);
		view.findViewById(R.id.menu_privacy).setOnClickListener(this);
		view.findViewById(R.id.menu_terms).setOnClickListener(this);
		line2View = view.findViewById(R.id.menu_line_2);

		awardsView = view.findViewById(R.id.menu_awards);

		inAppAwardsSwitch = (SwitchCompat) view.findViewById(R.id.menu_switch);
		inAppAwardsSwitch.setOnClickListener(this);

		logoutView = view.findViewById(R.id.menu_logout);
		logoutView.setOnClickListener(this);

		view.findViewById(R.id.menu_awards).setOnClickListener(this);

		// A view made again replaces the receiver of the view before.
		if (authReceiver != null) {
			getContext().unregisterReceiver(authReceiver);
		}
		authReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing "user" extra counts as signed out. On sign-in, the same click listener
				// that onViewCreated set is attached again.
				User user = (User) intent.getSerializableExtra("user");

				if (user == null) {
					logoutView.setVisibility(View.GONE);
				} else {
					logoutView.setVisibility(View.VISIBLE);
					logoutView.setOnClickListener(LeftMenuSettingsFragment.this);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(getString(R.string.action_auth_state_changed));
		getContext().registerReceiver(authReceiver, filter);

		// Reads true when nothing is stored; updateInAppAwardsSwitch then shows the value and
		// writes it back.
		AppConstants.inAppAwards = PreferenceStore.getBoolean(getContext(), "in_app_awards", true);

		updateInAppAwardsSwitch();
	}

	public void setListener(LeftMenuListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		Bundle params = new Bundle();

		// Each analytics branch casts the host activity to MainActivity, so this fragment only
		// works inside that activity. Each branch logs a "single_click_event" whose "action" names
		// the row that was tapped.
		switch (v.getId()) {
			case R.id.menu_logout:
				LogoutDialog dialog = new LogoutDialog(getActivity());
				dialog.show();
				break;
			case R.id.setting_menu_header:
				params.putString("action", "settings_back_by_left_menu");
				((MainActivity) getActivity())
						.getFirebaseAnalytics().logEvent("single_click_event", params);

				if (listener != null) {
					listener.onSettingsBack();
				}
				break;
			case R.id.menu_feedback:
				params.putString("action", "feedback_by_left_menu");
				((MainActivity) getActivity())
						.getFirebaseAnalytics().logEvent("single_click_event", params);

				FeedbackHelper.sendFeedback(getContext());
				break;
			case R.id.menu_restore:
				params.putString("action", "restore_by_left_menu");
				((MainActivity) getActivity())
						.getFirebaseAnalytics().logEvent("single_click_event", params);

				// The listener is passed on as it is, and may be null if setListener was never
				// called.
				PurchaseHelper.getInstance().restorePurchases(getContext(), listener);
				break;
			case R.id.menu_privacy:
				params.putString("action", "privacy_by_left_menu");
				((MainActivity) getActivity())
						.getFirebaseAnalytics().logEvent("single_click_event", params);

				if (getContext() != null) PolicyLinks.openPrivacyPolicy(getContext());
				break;
			case R.id.menu_terms:
				params.putString("action", "terms_by_left_menu");
				((MainActivity) getActivity())
						.getFirebaseAnalytics().logEvent("single_click_event", params);

				if (getContext() != null) PolicyLinks.openTerms(getContext());
				break;
			case R.id.menu_switch:
				params.putString("action", "in_app_awards_by_left_menu");
				((MainActivity) getActivity())
						.getFirebaseAnalytics().logEvent("single_click_event", params);

				// The flag is flipped in memory first, then the switch and the preference are
				// updated from it. For example, true becomes false, the switch unchecks and false
				// is stored.
				AppConstants.inAppAwards = !AppConstants.inAppAwards;

				updateInAppAwardsSwitch();
				break;
		}
	}

	/**
	 * Needs inAppAwardsSwitch, so it only works after onViewCreated has assigned that field.
	 */
	public final void updateInAppAwardsSwitch() {

		inAppAwardsSwitch.setChecked(AppConstants.inAppAwards);

		PreferenceStore.putBoolean(getContext(),
				"in_app_awards", AppConstants.inAppAwards);

	}
}
