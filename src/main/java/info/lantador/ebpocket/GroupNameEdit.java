/*
 * Edits one group name: the name passed under INTENT_GRPNAME fills the text field, and OK returns
 * the field's text under INTENT_NEW_GRPNAME with RESULT_OK. Cancel finishes without setting a
 * result, which Android reports to the caller as RESULT_CANCELED.
 */
package info.lantador.ebpocket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class GroupNameEdit extends Activity implements View.OnClickListener {
    public static final String INTENT_NEW_GRPNAME = "NEW_GRPNAME";
    public static final String INTENT_GRPNAME = "GRPNAME";
    private EditText mEditText;
    private Button mOKButton;
    private Button mCancelButton;
    private String grpName;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.group_name_editor);
        mEditText = (EditText)findViewById (R.id.textField);
        mOKButton = (Button)findViewById (R.id.okButton);
        mCancelButton = (Button)findViewById (R.id.cancelButton);
        mOKButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	// Without extras the field starts empty.
        	grpName = extras.getString(INTENT_GRPNAME);
        	mEditText.setText(grpName);
        }
    }
    
    @Override
    public void onClick (View v) {
    	if (v.getId() == R.id.okButton) {
    		Intent intent = new Intent();
            // The text is returned as typed, including an empty string.
            String s = mEditText.getText().toString();
            intent.putExtra(INTENT_NEW_GRPNAME, s);
            setResult(RESULT_OK, intent);
    	}
    	else if (v.getId() == R.id.cancelButton) {
    	}
    	finish();
    }

}
