package com.drarotec.pc.view;

import com.drarotec.policy.R;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.intune.mam.client.app.MAMFragment;

import app.registry.PersistedValue;
import app.registry.Registry;

/**
 * Shows the key and value of one registry entry and hands delete and edit actions to the host
 * activity.
 */
public class RegistryDetailFragment extends MAMFragment {
	/*
	 * We definite an interface to call functions belonging to the parent activity.
	 */
	public interface OnEntryEditListener {
		void onEditRequested(String key, String value);
	}	
	// Create a listener for further references back to the parent activity.
	OnEntryEditListener listener;
	
	// Stores the key and value associated to the registry item to be modified.
	private String key = null;
	private String value = null;	
	
	/*
	 * Deletes the current selected entry.
	 */
	private void deleteEntry(){
		Activity activity = getActivity();
		String msg;
		// With no key, only an error toast is shown. The text views are not updated here and keep
		// the old entry until the next refresh.
		if (key == null){
			msg = getActivity().getString(R.string.act_reg_deleteError);
		}
		else{
			msg = getActivity().getString(R.string.act_reg_deleteOk, key);
			new PersistedValue(key, "").delete();
		}
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		
		this.key = null;
		this.value = null;
		
		return;
	}
	
	/*
	 * Tells the parent activity that we want to edit the entry shown in our view.
	 */
	private void editEntry(){
		// Passes the value read by the last refreshDetails. Both are null after a delete or before
		// any key is set.
		listener.onEditRequested(key, value);
		return;
	}	
	
	/*
	 * Each time we change of view, we must refresh the details.
	 */
	private void refreshDetails(){
		Activity activity = getActivity();
		
		// With no key, a toast is shown and the views keep their current text.
		if (key == null){
			Toast.makeText(activity, getActivity().getString(R.string.act_reg_noItemSelected), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Retrieves the registry instance.
		Registry reg = Registry.getInstance();
		// The value is re-read from the registry on every refresh, so a change saved elsewhere
		// shows on resume.
		value = reg.getEntry(key).valueAsString();
		
		TextView keyTv = (TextView) getView().findViewById(R.id.regDetailKey);
		keyTv.setText(getActivity().getString(R.string.act_reg_regDetailKey, key));
		TextView valueTv = (TextView) getView().findViewById(R.id.regDetailValue);
		valueTv.setText(getActivity().getString(R.string.act_reg_regDetailValue, value));
	}
	
	/*
	 * Call this method externally to set which key must be shown.
	 */
	public void showEntry(String key){
		// refreshDetails writes to the views, so this needs the fragment's view to exist.
		this.key = key;
		refreshDetails();
	}

	
	
	/*
	 * The following lines handle the activation cycle of this fragment.
	 */
	@Override
	public void onMAMActivityCreated(Bundle savedInstanceState) {
		super.onMAMActivityCreated(savedInstanceState);
		
		// Bind the deleteEntry function to the event, when DELETE button is pressed
		Button btn = (Button) getView().findViewById(R.id.del_reg_id);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteEntry();
				
			}
		});
		// Bind the editEntry function to the edit event, when EDIT button is pressed
		btn = (Button) getView().findViewById(R.id.edit_reg_id);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editEntry();
				
			}
		});
	}	
	
	@Override
	public void onMAMAttach(Activity activity) {
        super.onMAMAttach(activity);
        try {
        	// The host activity must implement OnEntryEditListener; otherwise attaching throws.
        	listener = (OnEntryEditListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRegItemModSelecterListener");
        }		
	}

	
	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);				
	}
	
	@Override
	public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return  inflater.inflate(R.layout.reg_detail_fragment, container, false);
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
	public void onMAMDetach() {
		super.onMAMDetach();
	}	
	
	@Override
	public void onMAMPause() {
		super.onMAMPause();
	}
	
	@Override
	public void onMAMResume() {
		super.onMAMResume();
		// Refreshes on every resume. On a fresh start this follows the refresh in onStart, so with
		// no key the toast appears twice.
		refreshDetails();
	}
	
	@Override
	public void onMAMStart() {
		super.onMAMStart();
		
		/*
		 * Load the key passed in the fragment arguments, if any.
		 */
		Bundle args = getArguments();
		// The argument replaces the key only when present.
		if (args.getString("key") != null){
			key = args.getString("key");
		}
		refreshDetails();
	}
	
	@Override
	public void onMAMStop() {
		super.onMAMStop();
	}	
	
	@Override
	public void onMAMViewStateRestored(Bundle savedInstanceState) {
		super.onMAMViewStateRestored(savedInstanceState);
	}
}
