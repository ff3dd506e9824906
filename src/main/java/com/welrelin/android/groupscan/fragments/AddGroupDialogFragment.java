/*
 * Dialog asking the user for a new group name and reporting the result to a target fragment that
 * implements OnDialogDoneListener. newInstance stores prompt and title in the arguments and sets
 * the target; onCreateView builds the view from them; each button calls onDialogDone with the
 * fragment tag and then dismisses. Typed text survives recreation through onSaveInstanceState.
 */
package com.welrelin.android.groupscan.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welrelin.android.groupscan.R;

public class AddGroupDialogFragment extends DialogFragment implements OnClickListener  {
	
	private EditText inputText;
	
    public static AddGroupDialogFragment newInstance(String prompt, String title, OnDialogDoneListener target) {
    	AddGroupDialogFragment f = new AddGroupDialogFragment();
	    Bundle args = new Bundle();
	    args.putString("prompt", prompt);
	    args.putString("title", title);
	    f.setArguments(args);
	    // The cast requires the target to be a Fragment; onClick later casts it back to
	    // OnDialogDoneListener.
	    f.setTargetFragment((Fragment) target, 1234);
	    return f;
    }
    
    @Override
	public void onAttach(Activity act) {
		super.onAttach(act);
	}

	@Override 
    public void onCreate(Bundle state) {
		super.onCreate(state);
		
		setCancelable(true);
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {

		View v = inflater.inflate(R.layout.add_group_dialog, container, false);
		getDialog().setTitle(getArguments().getString("title"));
		
		Button cancelBtn = (Button) v.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(this);
		Button saveBtn = (Button) v.findViewById(R.id.btn_save);
		saveBtn.setOnClickListener(this);

		inputText = (EditText) v.findViewById(R.id.input_text);

		// On recreation the saved text is restored; the prompt hint is set only when the dialog is
		// first created.
		if (state != null) {
			inputText.setText(state.getCharSequence("input"));
		} else {
			inputText.setHint(getArguments().getString("prompt"));
		}

		return v;
	}
	
    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putCharSequence("input", inputText.getText());
        
        super.onSaveInstanceState(state);
    }

	@Override
    public void onCancel(DialogInterface dialog) {
        Log.v("AddGroupDialogFragment", "onCancel()");
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.v("AddGroupDialogFragment", "onDismiss()");
        super.onDismiss(dialog);
    }    

	@Override
	public void onClick(View v) {
		// Save with empty input still counts as cancelled, so a listener can check the flag alone;
		// for example, blank text reports cancelled true with an empty message.
		boolean cancelled = true;
		Fragment parent = getTargetFragment();
		if (v.getId() == R.id.btn_save) {
			if (inputText.getText().length() != 0) {
				cancelled = false; 
			}
			((OnDialogDoneListener) parent).onDialogDone(getTag(), cancelled, inputText.getText());
			dismiss();
		} else if (v.getId() == R.id.btn_cancel) {
			((OnDialogDoneListener) parent).onDialogDone(getTag(), true, null);
			dismiss();
		}
	}
	
}
