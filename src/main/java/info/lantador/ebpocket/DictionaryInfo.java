/*
 * Provides a settings screen for one dictionary's entry in profile.ini: gaiji map name, stop code
 * and stop count. onCreate takes the dictionary index from the launching intent, asks the shared
 * Dictionary for its directory name and title, and loads the matching profile map, or starts a new
 * one named after the title. OK copies the three fields into that map, writes the file and has the
 * native side reload it; Cancel closes without saving. The gaiji button only fills the text field
 * from a fixed resource list.
 */
package info.lantador.ebpocket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.Map;

public class DictionaryInfo extends Activity implements Button.OnClickListener
{
	public static final String INTENT_POSITION = "POSITION";

	private ImageButton mGaijiSelectButton;
	private Button mOKButton;
	private Button mCancelButton;
	private EditText mGaiji_mapname;
	private EditText mStopcode;
	private EditText mStopcount;
	
	private Profile						mProfile;
	private String						dirName;
	private String						dicTitle;
	private Map<String, String>			curMap;

	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dict_info);
        mOKButton = (Button) findViewById(R.id.okButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mGaijiSelectButton = (ImageButton)findViewById(R.id.gaijiSelectButton);
        mOKButton.setOnClickListener( this );
        mCancelButton.setOnClickListener( this );
        mGaijiSelectButton.setOnClickListener( this );

    	// A missing extra falls back to dictionary 0.
    	int dictno = getIntent().getIntExtra(INTENT_POSITION, 0);
        dirName = Dictionary.getInstance().getDirName(dictno).trim();
        dicTitle = Dictionary.getInstance().getDictionaryName(dictno);
        setTitle( dicTitle );
        
        loadProfile();
        
        // The profile entry is looked up by the trimmed directory name, so the same key must be
        // used when the entry is saved.
        curMap = mProfile.find( dirName );	// current Profile

        mGaiji_mapname = (EditText)findViewById( R.id.gaiji_mapname );
        mStopcode      = (EditText)findViewById( R.id.stopcode );
        mStopcount     = (EditText)findViewById( R.id.stopcount );
        if (curMap != null) {
        	String buf = ""; // temp buffer
        	String dict = curMap.get("DICT");
    		// Ensures an existing entry names its directory before it is written back.
    		if (dict == null)
    			curMap.put("DICT", dirName);
        	buf = curMap.get("GAIJIMAP");
    		if (buf != null)
    			mGaiji_mapname.setText(buf);
        	buf = curMap.get("STOP");
    		if (buf != null)
    			mStopcode.setText(buf);
        	buf = curMap.get("STOPCOUNT");
    		if (buf != null)
    			mStopcount.setText(buf);
    	}
    	else {
    		// No entry yet: start one whose NAME is the title in brackets and whose DICT is the
    		// directory, so OK creates it in the profile.
    		curMap = new HashMap<String, String>();
    		curMap.put("NAME", "[" + dicTitle + "]");
    		curMap.put("DICT", dirName);
    	}
    }

	public void onClick(View v)
	{
		if( v.getId() == R.id.okButton ) {
			String buf = ""; // temp buffer
			// Each field's text, including an empty string, overwrites its key, so clearing a
			// field saves an empty value.
			buf = mGaiji_mapname.getText().toString();
			if (buf != null)
				curMap.put("GAIJIMAP",buf);
			buf = mStopcode.getText().toString();
			if (buf != null)
				curMap.put("STOP",buf);
			buf = mStopcount.getText().toString();
			if (buf != null)
				curMap.put("STOPCOUNT",buf);
			
        	mProfile.replace( curMap );
        	// Saving writes the file and then makes the native side reload the profile, so the new
        	// settings apply without restarting.
        	saveProfile();

			Intent intent = new Intent();
			setResult( RESULT_OK, intent );
			finish();
		} else if( v.getId() == R.id.cancelButton ) {
			finish();
		} else if( v.getId() == R.id.gaijiSelectButton ) {
        	// Picking a name only fills the text field; nothing is stored until OK is pressed.
        	final String  names[] = getResources().getStringArray(R.array.list_gaiji_maps);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	
			alertDialogBuilder.setTitle("GAIJI MAPs");
			alertDialogBuilder
				.setItems(names,  new DialogInterface.OnClickListener() { 
		            public void onClick(DialogInterface dialog, int which) { 
		            	mGaiji_mapname.setText(names[which]);
		            } 
		        }); 
	
					// create alert dialog 
					AlertDialog alertDialog = alertDialogBuilder.create(); 
	
					// show it
					alertDialog.show();
		}
	} 

    private void loadProfile() {
    	mProfile = new Profile();
    	mProfile.load(this, "profile.ini");	
    }

    private void saveProfile() {
    	if (mProfile != null) {
    		mProfile.save( this, "profile.ini" );
    		// Reload runs only after the file is written, so the native side reads the updated
    		// settings.
    		Dictionary.getInstance().reloadProfile();
    	}
    }

}
