/*
 * Edits one entry of the WebDictionary singleton. onCreate reads the entry at the position passed
 * in the intent and fills the title, pre and post fields and the matching encoding radio button.
 * OK builds a new Info from those fields, stores it back at the same position and returns
 * RESULT_OK. Cancel and any other click finish without setting a result.
 */
package info.lantador.ebpocket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

public class WebDictionaryInfo extends Activity implements View.OnClickListener
{
	public static final String INTENT_POSITION = "POSITION";

	private EditText mEditText1;
	private EditText mEditText2;
	private EditText mEditText3;
	private Button mOKButton;
	private Button mCancelButton;

	private RadioButton mRadioUtf8;
	private RadioButton mRadioEUC;
	private RadioButton mRadioSJIS;

	WebDictionary.Info mInfo;
	private int location;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_dictionary_info);

		mEditText1 = (EditText) findViewById(R.id.web_title);
		mEditText2 = (EditText) findViewById(R.id.web_URL);
		mEditText3 = (EditText) findViewById(R.id.web_post);
		mOKButton = (Button) findViewById(R.id.okButton);
		mCancelButton = (Button) findViewById(R.id.cancelButton);

		mRadioUtf8 = (RadioButton) findViewById(R.id.RadioUTF8);
		mRadioEUC = (RadioButton) findViewById(R.id.RadioEUC);
		mRadioSJIS = (RadioButton) findViewById(R.id.RadioSJIS);

		mOKButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);

		// A missing extra gives position 0, so the first entry is edited.
		location = getIntent().getIntExtra(INTENT_POSITION, 0);
		mInfo = WebDictionary.getInstance().get(location);
		mEditText1.setText(mInfo.title);
		mEditText2.setText(mInfo.pre);
		mEditText3.setText(mInfo.post);

		// An encode value other than the three constants leaves every button unchecked.
		mRadioUtf8.setChecked(mInfo.encode == WebDictionary.WEB_ENCODE_UTF8);
		mRadioEUC.setChecked(mInfo.encode == WebDictionary.WEB_ENCODE_EUC);
		mRadioSJIS.setChecked(mInfo.encode == WebDictionary.WEB_ENCODE_SJIS);
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.okButton)
		{
			// With no button checked the encoding stays UTF-8. If several were checked, the later test
			// would win, so Shift_JIS beats EUC and EUC beats UTF-8.
			int encode = WebDictionary.WEB_ENCODE_UTF8;
			if (mRadioUtf8.isChecked()) encode = WebDictionary.WEB_ENCODE_UTF8;
			if (mRadioEUC.isChecked()) encode = WebDictionary.WEB_ENCODE_EUC;
			if (mRadioSJIS.isChecked()) encode = WebDictionary.WEB_ENCODE_SJIS;

			// The entry's use flag is copied from the loaded entry, so editing never enables or
			// disables the dictionary.
			WebDictionary.Info info = new WebDictionary.Info(mEditText1.getText().toString(), mEditText2.getText().toString(), mEditText3.getText().toString(), encode, mInfo.use);

			// The entry is only replaced in memory here; WebDictionaryList writes it to storage
			// when its own OK calls save().
			WebDictionary.getInstance().set(location, info);
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
		}
		else if (v.getId() == R.id.cancelButton)
		{
		}

		finish();
	}

}
