/*
 * Supplies a caller-owned list of fragments to a ViewPager, one page per list entry, with getItem
 * and getCount reading that list directly. Each page title comes from the fragment's arguments
 * bundle under the "fragment_title" key, with a string resource used as the fallback.
 */
package com.calbeza.eurotaxi.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import com.calbeza.taxi838.R;

import java.util.List;

public class OrderPagerAdapter extends FragmentPagerAdapter {
    /**
     * Kept by reference, not copied, so changes the caller makes to the list show up after
     * notifyDataSetChanged.
     */
    private List<Fragment> fragments;
    /**
     * Used only to resolve the fallback title string.
     */
    private Context context;

    public OrderPagerAdapter( FragmentManager fm, Context context, List<Fragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);

        // A fragment created without arguments, or whose arguments lack the "fragment_title" key,
        // gets the no_fragment_title resource.
        Bundle args = fragment.getArguments();
        if (args != null) {
            String title = args.getString("fragment_title");
            if (title != null) {
                return title;
            }
        }
        return context.getString(R.string.no_fragment_title);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE: refresh all fragments when data set changed
        return POSITION_NONE;
    }
}
