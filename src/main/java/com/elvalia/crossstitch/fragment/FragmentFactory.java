/*
 * Maps a tab position to a new fragment: 0 gives MainFragment, 1 gives GalleryFragment, and any
 * other position returns null.
 */
package com.elvalia.crossstitch.fragment;

public class FragmentFactory {

    /**
     * Tab labels, in the same order as the positions create accepts.
     */
    public static final String[] tabNames = {"main", "gallery"};

    public static BaseFragment create(int position){
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                fragment = new MainFragment();
                break;
            case 1:
                fragment = new GalleryFragment();
                break;
            default:
                break;
        }
        return fragment;
    }
}
