/*
 * Array position links each view id to its action: index i of MENU_IDS selects tab i through the
 * navigator, and index i of SCREEN_IDS starts SCREENS[i]. The selection is kept in a field so it
 * survives until the view exists. Both updateCoins and selectMenu leave the views alone while
 * there are none.
 */
package com.elvalia.crossstitch.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.activity.CoinCenterActivity;
import com.elvalia.crossstitch.activity.InviteActivity;
import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.activity.SelectImageActivity;
import com.elvalia.crossstitch.util.PriceFormatter;
import com.elvalia.crossstitch.util.UserStats;

/**
 * The drawer menu: the coin balance, one entry per tab of FragmentFactory.tabNames and one per
 * screen of SCREENS.
 */
public class LeftMenuFragment extends Fragment implements View.OnClickListener {

    private static final int[] MENU_IDS = {R.id.menu_main, R.id.menu_gallery};
    private static final int[] SCREEN_IDS = {R.id.menu_coins, R.id.menu_import, R.id.menu_invite};
    /**
     * Must stay parallel to SCREEN_IDS; for example, menu_import opens SelectImageActivity because
     * both sit at index 1.
     */
    private static final Class<?>[] SCREENS = {CoinCenterActivity.class, SelectImageActivity.class, InviteActivity.class};

    private PageSelectListener navigator;
    /**
     * -1 means no tab is selected, and selectMenu(-1) unselects every entry.
     */
    private int selected = -1;
    private View view;

    public void setNavigator(PageSelectListener navigator) {
        this.navigator = navigator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_left_menu, container, false);
        for (int id : MENU_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        for (int id : SCREEN_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        updateCoins();
        // Reapplies a selection made before the views existed.
        selectMenu(selected);
        return view;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < MENU_IDS.length; i++) {
            // Clicks on tab entries are dropped while no navigator is set.
            if (MENU_IDS[i] == v.getId() && navigator != null) {
                navigator.selectPage(i);
            }
        }
        for (int i = 0; i < SCREEN_IDS.length; i++) {
            if (SCREEN_IDS[i] == v.getId()) {
                // Assumes the host is MainActivity, whose closeDrawer is called next; any other
                // host would fail the cast.
                startActivity(new Intent(getActivity(), SCREENS[i]));
                ((MainActivity) getActivity()).closeDrawer();
            }
        }
    }

    public void updateCoins() {
        if (view != null) {
            ((TextView) view.findViewById(R.id.coins)).setText(PriceFormatter.format(UserStats.getCoins()));
        }
    }

    /** Highlights the entry of tab i; kept until the menu's views exist. */
    public void selectMenu(int i) {
        selected = i;
        if (view != null) {
            for (int j = 0; j < MENU_IDS.length; j++) {
                // Example: i = 1 selects menu_gallery and clears menu_main.
                view.findViewById(MENU_IDS[j]).setSelected(j == i);
            }
        }
    }
}
