/*
 * Builds the page and title lists that feed the tab pager: the free page at index 0, the newest
 * page at 1, then one CategoryFragment per stored category in repository order. categoryPages maps
 * each category id to its fragment in insertion order, so later calls can add a page once, reload
 * pages in place or look one up. initViews must run before addCategory or refresh, because those
 * use the adapter and the fragments it creates.
 */
package com.elvalia.crossstitch.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.dao.entity.Category2;
import com.elvalia.crossstitch.repository.CategoryRepository;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab "main": the free page, the newest groups and one page per category, in a pager with tabs.
 */
public class MainFragment extends BaseFragment {

    private final List<Fragment> pages = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final Map<Long, CategoryFragment> categoryPages = new LinkedHashMap<>();
    private FreeFragment freeFragment;
    private NewestFragment newestFragment;
    private FragmentListPagerAdapter adapter;
    private View contentView;

    @Override
    public View createContentView() {
        contentView = inflater.inflate(R.layout.fragment_main, null);
        return contentView;
    }

    @Override
    protected void initViews() {
        // Cleared so that rebuilding the view does not append a second set of pages to the kept
        // lists.
        pages.clear();
        titles.clear();
        categoryPages.clear();
        freeFragment = new FreeFragment();
        newestFragment = new NewestFragment();
        pages.add(freeFragment);
        titles.add(getString(R.string.free));
        pages.add(newestFragment);
        titles.add(getString(R.string.newest));
        for (Category2 category : new CategoryRepository().listCategories()) {
            addPage(category);
        }
        ViewPager pager = (ViewPager) contentView.findViewById(R.id.view_pager);
        adapter = new FragmentListPagerAdapter(getChildFragmentManager(), pages, titles);
        // Two pages on each side of the current one stay created, so on page 0 the newest page and
        // the first category stay loaded.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        ((TabLayout) contentView.findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    private void addPage(Category2 category) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        // The page receives its category id under the key id.
        args.putLong("id", category.getId());
        fragment.setArguments(args);
        categoryPages.put(category.getId(), fragment);
        pages.add(fragment);
        titles.add(category.getName());
    }

    /** Adds the page of a category that was not there when the pager was built. */
    public void addCategory(long id) {
        Category2 category = new CategoryRepository().getCategory(id);
        // Unknown ids, and ids that already have a page, are ignored, so repeated calls add at
        // most one page.
        if (category != null && !categoryPages.containsKey(id)) {
            addPage(category);
            // The page was appended to the same lists that were handed to the adapter, so the
            // adapter is told to pick it up.
            adapter.notifyDataSetChanged();
        }
    }

    /** Redraws the pages after the subscription changed (prices and cross-promotion cells). */
    public void refresh() {
        if (newestFragment.isAdded()) {
            newestFragment.reload();
        }
        for (CategoryFragment fragment : categoryPages.values()) {
            // Pages that are not attached yet are skipped; only attached pages reload.
            if (fragment.isAdded()) {
                fragment.reloadItems();
            }
        }
    }

    public Iterable<Long> getCategoryIds() {
        // Returns a copy, so callers can iterate while addCategory adds entries.
        return new ArrayList<>(categoryPages.keySet());
    }

    public CategoryFragment getCategoryFragment(long id) {
        return categoryPages.get(id);
    }

    public NewestFragment getNewestFragment() {
        return newestFragment;
    }

    public FreeFragment getFreeFragment() {
        return freeFragment;
    }

    @Override
    protected void initToolbar() {
        toolbar.setTitle(R.string.app_name);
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
