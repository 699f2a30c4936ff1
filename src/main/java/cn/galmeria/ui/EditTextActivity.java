package cn.galmeria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import cn.galmeria.antilost.R;
import cn.galmeria.util.BaseActivity;

/**
 * Edits one line of text. It starts from the "data" extra; the right navigation button returns
 * RESULT_OK with the edited text in "data", and leaving any other way returns no result.
 */
public class EditTextActivity extends BaseActivity {

	private EditText text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_text);

		setNavigation(R.id.edit_text_navigation);
		setRightButtonText(R.string.finish);

		text = (EditText) findViewById(R.id.edit_text_input);
		text.setText(getIntent().getStringExtra("data"));
		text.setSelection(text.length());
	}

	@Override
	public void rightClick() {
		Intent data = new Intent();
		data.putExtra("data", text.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
