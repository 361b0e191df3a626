package com.drarotec.pc.view;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.microsoft.intune.mam.client.app.MAMActivity;

/**
 * The diagnostics screen: hosts the registry list, the detail of one key and the editor, showing
 * one of them at a time.
 */
public class AcoDiagnosticActivity extends MAMActivity implements RegistryListFragment.OnRegistrySelectedListener,
		RegistryDetailFragment.OnEntryEditListener, RegistryEditFragment.OnEditDoneListener {

	private RegistryListFragment listFragment;
	private RegistryDetailFragment detailFragment;
	private RegistryEditFragment editFragment;

	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
		listFragment = (RegistryListFragment) getFragmentManager().findFragmentByTag(RegistryListFragment.class.getName());
		detailFragment = (RegistryDetailFragment) getFragmentManager().findFragmentByTag(RegistryDetailFragment.class.getName());
		editFragment = (RegistryEditFragment) getFragmentManager().findFragmentByTag(RegistryEditFragment.class.getName());
		if (listFragment == null) {
			listFragment = new RegistryListFragment();
			getFragmentManager().beginTransaction().add(android.R.id.content, listFragment,
					RegistryListFragment.class.getName()).commit();
		}
	}

	@Override
	public void onEntrySelected(String entry) {
		if (detailFragment == null) {
			detailFragment = new RegistryDetailFragment();
			detailFragment.setArguments(new Bundle());
		}
		// The arguments are read again on each start, so they follow the shown key.
		detailFragment.getArguments().putString("key", entry);
		if (show(detailFragment)) {
			detailFragment.showEntry(entry);
		}
	}

	@Override
	public void onAddRequested() {
		if (editFragment == null) {
			editFragment = new RegistryEditFragment();
			editFragment.setArguments(new Bundle());
		}
		editFragment.getArguments().clear();
		if (show(editFragment)) {
			editFragment.clear();
		}
	}

	@Override
	public void onEditRequested(String key, String value) {
		// The detail has no key after a delete: there is nothing to edit.
		if (key == null) {
			return;
		}
		if (editFragment == null) {
			editFragment = new RegistryEditFragment();
			editFragment.setArguments(new Bundle());
		}
		editFragment.getArguments().putString("key", key);
		editFragment.getArguments().putString("value", value);
		if (show(editFragment)) {
			editFragment.setEntry(key, value);
		}
	}

	@Override
	public void onEditDone() {
		show(listFragment);
	}

	@Override
	public void onBackPressed() {
		if (listFragment.isHidden()) {
			show(listFragment);
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Shows the fragment and hides the others, adding it first if needed. Returns true when it was
	 * already added, so its view exists and the caller refreshes it.
	 */
	private boolean show(Fragment fragment) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		boolean added = fragment.isAdded();
		if (!added) {
			ft.add(android.R.id.content, fragment, fragment.getClass().getName());
		}
		for (Fragment f : new Fragment[] {listFragment, detailFragment, editFragment}) {
			if (f != null && f != fragment && f.isAdded()) {
				ft.hide(f);
			}
		}
		ft.show(fragment).commit();
		getFragmentManager().executePendingTransactions();
		return added;
	}
}
