/*
 * Keeps an ordered list of fragments for a ViewPager, so pages can be inserted, removed or cleared
 * while the app runs. Insertions and removals call notifyDataSetChanged. getItemPosition then
 * reports fragments no longer in the list as gone, so the pager drops their pages. getItemId uses
 * the fragment's identity hash, so a fragment keeps its id when its position shifts.
 * primaryFragment holds the first fragment added until the pager reports its current page through
 * setPrimaryItem.
 */
package com.drarotec.policy.screen;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.LinkedList;
import java.util.List;

class FragmentTabAdapter extends FragmentPagerAdapter {
    private List fragments = new LinkedList();
    private FragmentManager fragmentManager;
    private Fragment primaryFragment = null;

    FragmentTabAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    void addFragment(int position, Fragment fragment) {
        // A position greater than the current size makes the list insert throw
        // IndexOutOfBoundsException.
        if (position == fragments.size()) {
            fragments.add(fragment);
        }
        else {
            fragments.add(position, fragment);
        }
        notifyDataSetChanged();
        if (primaryFragment == null) {
            primaryFragment = fragment;
        }
    }

    void clearFragments() {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            // Always takes the head, because the list shrinks on each pass.
            // commitAllowingStateLoss lets clearing run even after the activity has saved its
            // state.
            Fragment fragment = (Fragment) fragments.remove(0);
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }

        this.primaryFragment = null;
        fragments.clear();
    }

    Fragment getPrimaryFragment() {
        return primaryFragment;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    void removeFragment(int position) {
        Fragment fragment = (Fragment) fragments.remove(position);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        return fragments.size();
    }

    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    public long getItemId(int position) {
        // Identity hashes tie the id to the fragment object rather than its index, so inserting
        // before a page does not change that page's id.
        return (long) System.identityHashCode(fragments.get(position));
    }

    public int getItemPosition(Object object) {
        int indexOf = fragments.indexOf((Fragment) object);
        if (indexOf < 0) {
            // -2 is PagerAdapter.POSITION_NONE, which tells the pager to destroy the page of a
            // removed fragment.
            return -2;
        }
        return indexOf;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    /**
     * Records the page the pager reports as current before the superclass handles it, replacing
     * the first-added default.
     */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getPrimaryFragment() != object) {
            primaryFragment = (Fragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }
}
