/*
 * Lists the keys returned by the Registry singleton and passes user actions up to the host
 * activity through OnRegistrySelectedListener. Tapping a row sends its text as the selected key,
 * the add button asks the activity to start a new entry, and the reset button resets the registry
 * and rebuilds the list. The list is rebuilt on each start and whenever the fragment is shown
 * again after being hidden, so it matches the registry each time it becomes visible.
 */
package com.drarotec.pc.view;

import com.drarotec.policy.R;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.microsoft.intune.mam.client.app.MAMListFragment;

import java.util.Vector;

import app.registry.Registry;

public class RegistryListFragment extends MAMListFragment {
	
	/*
	 * We definite an interface to tell the parent activity that a new view must be shown.
	 */
	public interface OnRegistrySelectedListener {
		/**
		 * Receives the text of the tapped row, which is a registry key.
		 */
		void onEntrySelected(String entry);
		/**
		 * Triggered by the add button.
		 */
		void onAddRequested();
	}
	
	// Create a listener for further references back to the parent activity.
	OnRegistrySelectedListener listener;
	
	private void onAddClicked(){
		listener.onAddRequested();
		return;
	}
	
	/**
	 * The reset changes registry contents, so the list is rebuilt straight after.
	 */
	private void resetRegistry(){
		Registry reg = Registry.getInstance();
		reg.reset(true);
		populateList();
	}
	
	/*
	 * Populates the list with the information of the registry.
	 */
	private void populateList(){
		// Does nothing when there is no view yet, so callers need not check.
		if (getView() != null){
			ListView lv = (ListView)getView().findViewById(android.R.id.list);
			
			Registry reg = Registry.getInstance();
			
    		Vector<String> values = reg.getKeysByMask(-1);
    		// The array sized from the vector lets toArray fill it in place; with no keys the list
    		// is simply empty.
    		String keys[] = new String[values.size()];
    		keys = values.toArray(keys);
    		
    		// A new adapter each time replaces all old rows rather than updating them.
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, keys);    		
    		lv.setAdapter(adapter);
		}
	}	
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {		 
	     // Rows use simple_list_item_1, whose view is a TextView, so the cast holds and its text
	     // is the key.
	     String sampleString = ((TextView)v).getText().toString();
	     
	     listener.onEntrySelected(sampleString);
	     return;
	}
	
	
	
	
	/*
	 * The following lines handle the activation cycle of this fragment.
	 */
	@Override
	public void onMAMActivityCreated(Bundle savedInstanceState) {
		super.onMAMActivityCreated(savedInstanceState);
		
		Button addButton = (Button)getView().findViewById(R.id.add_key_id);
		addButton.setOnClickListener(new Button.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				onAddClicked();
				return;
			}
		});
		
		Button resetBtn = (Button)getView().findViewById(R.id.registry_reset_btn);
		resetBtn.setOnClickListener(new Button.OnClickListener(){			
			@Override
			public void onClick(View v) {
				resetRegistry();
				return;
			}
		});	
	}
	
	@Override
	public void onMAMAttach(Activity activity) {
        super.onMAMAttach(activity);
        try {
        	// The host activity must implement OnRegistrySelectedListener, otherwise attachment
        	// throws.
        	listener = (OnRegistrySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRegistrySelectedListener");
        }		
	}

	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
	}

	@Override
	public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return  inflater.inflate(R.layout.registry_fragment, container, false);
	}
	
	@Override
	public void onMAMDestroy() {
		super.onMAMDestroy();
	}

	@Override
	public void onMAMDestroyView() {
		super.onMAMDestroyView();
	}
	
	@Override
	public void onMAMPause() {
		super.onMAMPause();
	}	
	
	@Override
	public void onMAMResume() {
		super.onMAMResume();
	}
	
	@Override
	public void onMAMStart() {
		super.onMAMStart();
		// Reloaded on every start so the list matches the registry whenever the fragment returns.
		populateList();
	}
	
	@Override
	public void onMAMStop() {
		super.onMAMStop();
	}	
	
	@Override
	public void onMAMViewStateRestored(Bundle savedInstanceState) {
		super.onMAMViewStateRestored(savedInstanceState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) 
	{        
	    super.onHiddenChanged(hidden);

	    // Only showing the fragment needs a reload; hiding leaves the list as it is.
	    if (hidden) 
	    {
	       return;
	    }
	 
	    // This fragment is being shown again. 
	    populateList();
	}	
}
