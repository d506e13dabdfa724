/*
 * Template for the app's screens. onCreateView saves the inflater and asks the subclass for its
 * content view; when hasToolbar is true it finds tool_bar, lets initToolbar configure it, installs
 * it as the host MainActivity's action bar with the up button on, then passes it to the
 * ToolbarHost. initViews runs later, from onViewCreated.
 */
package com.elvalia.crossstitch.fragment;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.activity.MainActivity;

public abstract class BaseFragment extends Fragment {
    protected Toolbar toolbar;
    protected LayoutInflater inflater;
    private ToolbarHost listener;

    public abstract View createContentView();

    protected abstract void initViews();

    protected abstract void initToolbar();

    protected abstract boolean hasToolbar();

    public abstract boolean canGoBack();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored before createContentView so that subclasses can inflate their layout with it.
        this.inflater = inflater;
        View view = createContentView();
        if (hasToolbar()) {
            bindToolbar(view);
        }
        return view;
    }

    private void bindToolbar(View view) {
        // The content view must contain a Toolbar with id tool_bar, and the host activity must be
        // a MainActivity, or the casts below throw.
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        initToolbar();
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        // The host only receives the toolbar if setListener was called before the view was
        // created.
        if (listener != null) {
            listener.attachToolbar(toolbar);
        }
    }

    public void setListener(ToolbarHost listener) {
        this.listener = listener;
    }
}
