/*
 * Edits one registry entry or creates a new one, writing it through the Registry singleton when
 * the save button is pressed. The host activity supplies the starting key and value through
 * fragment arguments or setEntry, and clear switches to creating a new entry with an empty key. An
 * empty key shows the type radio group so the user picks a type; a non-empty key takes its type
 * from the registry, and refreshViews shows either the text field or the true/false group to
 * match. saveEntry reads which of those groups are visible to decide how to parse and store the
 * value, then notifies the activity through OnEditDoneListener.
 */
package com.drarotec.pc.view;

import com.drarotec.policy.R;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.microsoft.intune.mam.client.app.MAMFragment;

import app.registry.Registry;

public class RegistryEditFragment extends MAMFragment{

	/*
	 * We definite an interface to call functions belonging to the parent activity.
	 */
	public interface OnEditDoneListener {
		/**
		 * Called after every save attempt, whether or not a value was written, and when the close
		 * button is pressed.
		 */
		void onEditDone();
	}
	
	/**
	 * An empty key marks new-entry mode in refreshViews; both fields are overwritten by setEntry,
	 * clear, the arguments in onMAMStart and, on save, the text fields.
	 */
	private String key = "";
	private String value = "";	
	/**
	 * Set in onMAMAttach from the host activity, so it is null until the fragment is attached.
	 */
	OnEditDoneListener listener;	
	/**
	 * Registry type code of key as last read by updateTypeLabel; refreshViews checks it for 1 to
	 * choose the boolean controls.
	 */
	int type;
	
	/**
	 * Closes the editor without writing anything to the registry.
	 */
	private void finishEdit(){
		listener.onEditDone();
	}
	
	/**
	 * Key and value come from the text fields, not the stored fields, so whatever is typed in the
	 * key box decides which entry is written.
	 */
	private void saveEntry(){
		key = ((EditText)getView().findViewById(R.id.edit_key)).getText().toString();
		value = ((EditText)getView().findViewById(R.id.edit_value)).getText().toString();
		RadioGroup rg = (RadioGroup)getView().findViewById(R.id.new_entry_type_group);
		Registry reg = Registry.getInstance();
		
		// A visible type group means new-entry mode, so the checked radio button picks the type;
		// with no button checked nothing is written.
		if (rg.getVisibility() != View.GONE){
			int selectedId = rg.getCheckedRadioButtonId();
			if (selectedId == R.id.new_entry_string){
				// An empty string value is not stored.
				if (!value.equals("")){
					reg.putStringWithPriority(key, value, -1);
				}
			}
			else if (selectedId == R.id.new_entry_int){
				// Text that does not parse, such as "3.5" for an int, leaves the registry
				// unchanged, and the listener is still notified below.
				try {
					int num = Integer.parseInt(value);
					reg.putIntWithPriority(key, num, -1);
				}
				catch (NumberFormatException ex){
				}
			}
			else if (selectedId == R.id.new_entry_float){
				try {
					float num = Float.parseFloat(value);
					reg.putFloatWithPriority(key, num, -1);
				}
				catch (NumberFormatException ex){
				}
			}
			else if (selectedId == R.id.new_entry_long){
				try {
					long num = Long.parseLong(value);
					reg.putLongWithPriority(key, num, -1);
				}
				catch (NumberFormatException ex){
				}
			}
			else if (selectedId == R.id.new_entry_bool){
				saveBoolean(reg);
			}
		}
		else{
			// Registry types: 1 boolean, 2 int, 3 long, 4 float, 5 string.
			int type = reg.getType(key);
			// For an existing entry the type comes from the registry; a code outside 1 to 5, such
			// as 0, matches no case and writes nothing. Example: key "timeout" of type 2 with text
			// "30" stores the int 30.
			switch (type){
				case 1:
					saveBoolean(reg);
					break;
				case 2:
					try {
						int num = Integer.parseInt(value);
						reg.putIntWithPriority(key, num, -1);
					}
					catch (NumberFormatException ex){
					}	
					break;
				case 3:
					try {
						long num = Long.parseLong(value);
						reg.putLongWithPriority(key, num, -1);
					}
					catch (NumberFormatException ex){
					}	
					break;
				case 4:
					try {
						float num = Float.parseFloat(value);
						reg.putFloatWithPriority(key, num, -1);
					}
					catch (NumberFormatException ex){
					}	
					break;
				case 5:
					if (!value.equals("")){
						reg.putStringWithPriority(key, value, -1);
					}
					break;
			}
		}
		// Reached on every path, including those that wrote nothing.
		listener.onEditDone();
		return;
	}
	
	/*
	 * Each time the selection changes, we refresh the view to ensure that all parameters
	 * are consistent.
	 */
	private void refreshViews(){
		// Only onMAMStart hides this group; this method shows it for an empty key and otherwise
		// leaves its visibility as it is.
		RadioGroup group = (RadioGroup)getView().findViewById(R.id.new_entry_type_group);
		// Must run before the type check below, because it sets the type field from the registry.
		updateTypeLabel(key);
		((EditText)getView().findViewById(R.id.edit_key)).setText(key);
		RadioGroup boolGroup = (RadioGroup)getView().findViewById(R.id.edit_entry_bool);
		// Empty key means a new entry, so the user picks the type; the value field keeps its
		// current state.
		if ("".equals(key)){
			boolGroup.setVisibility(View.GONE);
			group.setVisibility(View.VISIBLE);
			return;
		}
		
		EditText valueView = (EditText)getView().findViewById(R.id.edit_value);
		
		
		// Boolean entries show the true/false group instead of the text field; any value other
		// than "true", ignoring case, checks false.
		if (type == 1){
			valueView.setVisibility(View.GONE);
			if (value.equalsIgnoreCase("true")){
				((RadioButton)getView().findViewById(R.id.edit_entry_true)).setChecked(true);
			}
			else{
				((RadioButton)getView().findViewById(R.id.edit_entry_false)).setChecked(true);
			}
			boolGroup.setVisibility(View.VISIBLE);
			return;
		}
			
		// Every non-boolean type edits its value as text.
		valueView.setText(value);
		valueView.setVisibility(View.VISIBLE);
		boolGroup.setVisibility(View.GONE);
	}
	
	/*
	 * These buttons just decide if the boolean options must be shown on a radio group
	 * or if the edit view has be shown so the user can type in the text.
	 */
	private void bindTypeButtons(){
		// The boolean button swaps the text field for the true/false group; saveBoolean writes
		// only while that group is visible.
		Button btn = (Button)getView().findViewById(R.id.new_entry_bool);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText)getView().findViewById(R.id.edit_value);
				et.setVisibility(View.GONE);
				RadioGroup rg = (RadioGroup)getView().findViewById(R.id.edit_entry_bool);
				rg.setVisibility(View.VISIBLE);
				return;
			}
		});
		
		// The string, float, int and long buttons all bring back the text field and hide the
		// boolean group.
		btn = (Button)getView().findViewById(R.id.new_entry_string);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText)getView().findViewById(R.id.edit_value);
				et.setVisibility(View.VISIBLE);
				RadioGroup rg = (RadioGroup)getView().findViewById(R.id.edit_entry_bool);
				rg.setVisibility(View.GONE);
				return;
			}
		});
		btn = (Button)getView().findViewById(R.id.new_entry_float);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText)getView().findViewById(R.id.edit_value);
				et.setVisibility(View.VISIBLE);
				RadioGroup rg = (RadioGroup)getView().findViewById(R.id.edit_entry_bool);
				rg.setVisibility(View.GONE);
				return;
			}
		});
		btn = (Button)getView().findViewById(R.id.new_entry_int);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText)getView().findViewById(R.id.edit_value);
				et.setVisibility(View.VISIBLE);
				RadioGroup rg = (RadioGroup)getView().findViewById(R.id.edit_entry_bool);
				rg.setVisibility(View.GONE);
				return;
			}
		});
		btn = (Button)getView().findViewById(R.id.new_entry_long);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText)getView().findViewById(R.id.edit_value);
				et.setVisibility(View.VISIBLE);
				RadioGroup rg = (RadioGroup)getView().findViewById(R.id.edit_entry_bool);
				rg.setVisibility(View.GONE);
				return;
			}
		});
	}
	
	/**
	 * Writes true or false for key only when the boolean group is visible and one of its two
	 * buttons is checked; otherwise nothing is stored.
	 */
	private void saveBoolean(Registry reg){
		RadioGroup rg = (RadioGroup)getView().findViewById(R.id.edit_entry_bool);
		if (rg.getVisibility() != View.GONE){
			int selectedId = rg.getCheckedRadioButtonId();
			if (selectedId == R.id.edit_entry_true){
				reg.putBooleanWithPriority(key, true, -1);
			}
			else if (selectedId == R.id.edit_entry_false){
				reg.putBooleanWithPriority(key, false, -1);
			}
		}
		return;
	}
	
	/**
	 * Reads the type of key into the type field, which refreshViews relies on, and sets the title
	 * to match.
	 */
	private void updateTypeLabel(String key){
		Registry reg = Registry.getInstance();
		type = reg.getType(key);
		
		TextView title = (TextView)getView().findViewById(R.id.registry_type_title);
		
		// Type 0 leaves the title unchanged; boolean and any other type share one title.
		switch (type){
		case 0:
			break;
		case 2:
			title.setText(getActivity().getString(R.string.typeTitleInteger));
			break;
		case 3:
			title.setText(getActivity().getString(R.string.typeTitleLong));
			break;
		case 4:
			title.setText(getActivity().getString(R.string.typeTitleFloat));
			break;
		case 5:
			title.setText(getActivity().getString(R.string.typeTitleString));
			break;
		default:
			title.setText(getActivity().getString(R.string.typeTitleBool));
			break;
		}
	}
	
	/*
	 * This function might be called externally to clear this fragment.
	 */
	public void clear(){
		// Empty key and value put refreshViews into new-entry mode.
		key= "";
		value = "";
		refreshViews();
	}
	
	/*
	 * Sets the entry to be edited and refreshes the views.
	 */
	public void setEntry(String key, String value){
		// The view must already exist, since refreshViews looks up its widgets through getView.
		this.key = key;
		this.value = value;
		refreshViews();		
	}
	
	
	
	
	/*
	 * The following lines handle the activation cycle of this fragment.
	 */
	@Override
	public void onMAMActivityCreated(Bundle savedInstanceState) {
		super.onMAMActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onMAMAttach(Activity activity) {
        super.onMAMAttach(activity);
        try {
        	// The host activity must implement OnEditDoneListener; any other activity makes
        	// attachment throw.
        	listener = (OnEditDoneListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRegItemEditOkCanPressedListener");
        }		
	}
	
	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
	}

	@Override
	public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.registry_edit_fragment, container, false);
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
	public void onMAMResume() {
		super.onMAMResume();
	}
	
	@Override
	public void onMAMStart() {
		super.onMAMStart();
		
		// Listeners are set again on each start; a view keeps one click listener, so the new one
		// replaces the old. The type group is then hidden, so refreshViews below shows it only for
		// an empty key.
		bindTypeButtons();
		((RadioGroup)getView().findViewById(R.id.new_entry_type_group)).setVisibility(View.GONE);
		
		// Set the actions of the OK and Cancel buttons.
		((Button)getView().findViewById(R.id.save_reg_item)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				saveEntry();
			}
		});
		((Button)getView().findViewById(R.id.close_reg_item_edit)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finishEdit();
			}
		});
		
		/*
		 * Load the key and value passed in the fragment arguments, if any.
		 */
		Bundle args = getArguments();
		// Arguments override the fields only when present, so a key set earlier by setEntry stays
		// when the bundle has none.
		if (args.getString("key") != null){
			key = args.getString("key");
		}
		if (args.getString("value") != null){
			value = args.getString("value");
		}
		refreshViews();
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
