/*
 * Hosts MyWorkFragment in a child container and sets the toolbar title; inflater and toolbar are
 * inherited from BaseFragment.
 */
package com.elvalia.crossstitch.fragment;

import android.view.View;

import com.elvalia.crossstitch.R;

/**
 * Tab "gallery": the user's works, shown by MyWorkFragment under the toolbar.
 */
public class GalleryFragment extends BaseFragment {

    @Override
    public View createContentView() {
        return inflater.inflate(R.layout.fragment_gallery, null);
    }

    @Override
    protected void initViews() {
        // After recreation the child fragment manager has already restored MyWorkFragment, so
        // adding only when the container is empty avoids a second copy.
        if (getChildFragmentManager().findFragmentById(R.id.gallery_content) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.gallery_content, new MyWorkFragment()).commit();
        }
    }

    @Override
    protected void initToolbar() {
        toolbar.setTitle(R.string.my_works);
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    public boolean canGoBack() {
        return false;
    }
}
