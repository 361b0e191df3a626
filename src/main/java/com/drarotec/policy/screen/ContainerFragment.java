/*
 * Hosts one page in R.id.container through its child FragmentManager and stacks further pages over
 * it with back-stack transactions that hide the previous top. submit submits and pops the top
 * page. The action bar's up arrow follows the stack depth, and visibility hints are passed on to
 * the page in the container.
 */
package com.drarotec.policy.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.drarotec.policy.R;

import java.util.List;

public class ContainerFragment extends Fragment implements Submittable {

    /**
     * The child is kept in a field, not in arguments, so a ContainerFragment rebuilt by the
     * framework has no child and onViewCreated adds nothing.
     */
    public static ContainerFragment withFragment(Fragment fragment) {
        ContainerFragment container = new ContainerFragment();
        container.childFragment = fragment;
        return container;
    }

    private Fragment childFragment;

    /** The page that a page stacked by showFragment was shown over. */
    static Fragment pageBelow(Fragment page) {
        // The page must not be first in its manager's list: index 0 leads to get(-1), which throws
        // IndexOutOfBoundsException, as does a page not in the list (indexOf gives -1).
        List<Fragment> pages = page.getParentFragmentManager().getFragments();
        return pages.get(pages.indexOf(page) - 1);
    }

    void showFragment(Fragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        // The back stack count is used both as a count and as an index into getFragments(). It
        // matches the top fragment only while each stacked entry added exactly one fragment.
        int prevCount = fm.getBackStackEntryCount();


        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        // Example: with nothing stacked, the count is 0 and index 0 is the root page, so the root
        // is hidden; after one push the count is 1 and the pushed page at index 1 is hidden next.
        // Hidden pages stay added, keeping their state.
        fragmentTransaction.hide(fm.getFragments().get(prevCount));
        fragmentTransaction.add(R.id.container, fragment);
        fragmentTransaction.show(fragment);
        fragmentTransaction.commit();
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (getActivity() == null) {
            return;
        }
        // Shows the up arrow whenever at least one page is stacked; setHasOptionsMenu(true) in
        // onCreateView makes this callback run.
        int backStackCount = getChildFragmentManager().getBackStackEntryCount();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(backStackCount > 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This replace is not added to the back stack, so the root page is never popped and the
        // count covers only pages pushed by showFragment.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (childFragment != null) {
            fragmentTransaction.replace(R.id.container, childFragment).commit();
        }
    }




    @Override
    public boolean submit() {
        FragmentManager fm = getChildFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        // With nothing stacked, false tells the caller the container did not handle the submit.
        if (backStackCount == 0) {
            return false;
        }

        // Only a Submittable child is submitted. popBackStack() is called either way, and true is returned.
        Fragment fragment = fm.getFragments().get(backStackCount);

        if (fragment instanceof Submittable) {
            Submittable submittable = (Submittable) fragment;
            submittable.submit();
        }

        // popBackStack is asynchronous, so the count and fragment list change only when the pop
        // runs; the child's submit result is ignored.
        fm.popBackStack();

        return true;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (getActivity() == null) {
            return;
        }
        int backStackCount = getChildFragmentManager().getBackStackEntryCount();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // While the menu is hidden the up arrow is always cleared, so a hidden container never
            // leaves its arrow showing.
            if (menuVisible) {
                actionBar.setDisplayHomeAsUpEnabled(backStackCount > 0);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // getChildFragmentManager throws before the fragment is attached, and setUserVisibleHint
        // can be called that early; such calls only record the hint.
        if (!this.isAdded()) {
            return;
        }


        // The same hint is forwarded to the page that findFragmentById returns for R.id.container,
        // if there is one.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.setUserVisibleHint(isVisibleToUser);
        }
    }
}
