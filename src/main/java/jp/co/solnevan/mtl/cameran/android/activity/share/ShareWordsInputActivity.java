/*
 * Screen for writing the text of a post before it is shared. onCreate shows the photo, picks the
 * length limit, pre-fills the text and shows the first remaining count; the TextWatcher then keeps
 * that count current; either button sets the result and closes the screen.
 */
package jp.co.solnevan.mtl.cameran.android.activity.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.manager.sns.FacebookManager;
import jp.co.solnevan.mtl.cameran.android.manager.sns.TwitterManager;

/**
 * Words of a post: shows the photo of the data Uri, takes the words ("message", pre-filled when
 * given) and counts what is left of the limit of the network named by "snsName". Post returns
 * RESULT_OK with "message"; cancel returns RESULT_CANCELED.
 */
public class ShareWordsInputActivity extends CommonActivity implements View.OnClickListener, TextWatcher {

	private EditText editText;
	private TextView remainTextView;
	/**
	 * Character limit of the chosen network; set once in onCreate, before any count is shown.
	 */
	private int maxLength;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_words_input_activity_layout);

		Intent intent = getIntent();
		((ImageView) findViewById(R.id.share_imageview)).setImageURI(intent.getData());
		// Only the exact facebook value selects that manager's limit; any other value, or a
		// missing extra, uses the other manager's limit.
		maxLength = ApiConstants.Value.FACEBOOK.equals(intent.getStringExtra("snsName"))
				? new FacebookManager(this).getMaxBodyLength()
				: new TwitterManager(this).getMaxBodyLength();

		remainTextView = (TextView) findViewById(R.id.share_remain_textview);
		editText = (EditText) findViewById(R.id.share_edittext);
		String message = intent.getStringExtra(ShareActivity.INTENT_PARAM_MESSAGE);
		if (message != null) {
			editText.setText(message);
			// Puts the cursor after the pre-filled text.
			editText.setSelection(message.length());
		}
		// Called once by hand because the text was set before the listener was added; for example,
		// a limit of 100 with a 20-character message shows 80.
		afterTextChanged(editText.getText());
		editText.addTextChangedListener(this);

		findViewById(R.id.share_share_button).setOnClickListener(this);
		findViewById(R.id.share_cancel_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.share_share_button) {
			Intent data = new Intent();
			data.putExtra(ShareActivity.INTENT_PARAM_MESSAGE, editText.getText().toString());
			setResult(RESULT_OK, data);
		} else {
			// Any view other than the share button, here the cancel button, ends without a
			// message.
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Counts characters, and nothing caps the input here, so 105 characters at a limit of 100
		// shows -5.
		remainTextView.setText(String.valueOf(maxLength - s.length()));
	}

	/**
	 * Not used; only afterTextChanged updates the count.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
