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

public class ContainerFragment extends Fragment implements Submittable {

    public static ContainerFragment withFragment(Fragment fragment) {
        ContainerFragment container = new ContainerFragment();
        // Held only in a field, so a container the system recreates has no child, and
        // onViewCreated adds nothing.
        container.childFragment = fragment;
        return container;
    }

    private Fragment childFragment;

    void showFragment(Fragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        // The value from l0() is used both as a count and as an index into getFragments(). It
        // matches the top fragment only while each stacked entry added exactly one fragment.
        int prevCount = fm.l0();


        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.g(null);
        fragmentTransaction.p(fm.getFragments().get(prevCount));
        fragmentTransaction.b(R.id.container, fragment);
        fragmentTransaction.w(fragment);
        fragmentTransaction.i();
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (getActivity() == null) {
            return;
        }
        int backStackCount = getChildFragmentManager().l0();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.t(backStackCount > 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (childFragment != null) {
            fragmentTransaction.r(R.id.container, childFragment).i();
        }
    }




    @Override
    public boolean submit() {
        FragmentManager fm = getChildFragmentManager();
        int backStackCount = fm.l0();
        // With a value of 0 there is nothing stacked here, and false leaves the submit to the
        // caller.
        if (backStackCount == 0) {
            return false;
        }

        // Only a Submittable child is submitted. W0() is called either way, and true is returned.
        Fragment fragment = fm.getFragments().get(backStackCount);

        if (fragment instanceof Submittable) {
            Submittable submittable = (Submittable) fragment;
            submittable.submit();
        }

        fm.W0();

        return true;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {

        if (getActivity() == null) {
            return;
        }
        int backStackCount = getChildFragmentManager().l0();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            if (menuVisible) {
                actionBar.t(backStackCount > 0);
            } else {
                actionBar.t(false);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // getChildFragmentManager throws before the fragment is attached. The hint is forwarded
        // only to the child currently in R.id.container.
        if (!this.isAdded()) {
            return;
        }


        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.setUserVisibleHint(isVisibleToUser);
        }
    }
}
