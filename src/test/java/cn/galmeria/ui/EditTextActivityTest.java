/*
 * Starts EditTextActivity with an initial string in the data extra and checks the round trip. The
 * field shows that string, and after an edit the right navigation button finishes with RESULT_OK
 * and the edited text under the same data key.
 */
package cn.galmeria.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.galmeria.antilost.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditTextActivityTest {

	private EditTextActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTextActivity.class);
		intent.putExtra("data", "我的家庭");
		// setup() takes the activity through create, start and resume, so its views exist before
		// the test reads them.
		return Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
	}

	@Test
	public void confirmReturnsTheEditedText() {
		EditTextActivity activity = open();
		EditText input = (EditText) activity.findViewById(R.id.edit_text_input);
		assertEquals("我的家庭", input.getText().toString());
		input.setText("新名字");
		activity.findViewById(R.id.navigation_right_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("新名字", shadowOf(activity).getResultIntent().getStringExtra("data"));
	}
}
