/*
 * Walks the form's views in order and builds one answer string, then sends it, shows a toast,
 * resets the fields and posts a scroll-to-top task. Each view is classified by a substring of its
 * runtime class name. Labels add their text and a space, radio groups add the checked button's
 * text, checked boxes add their text, edit fields add their content, and spinners add the selected
 * item.
 */
package com.syrevel.gtracegoiot;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

class FormSubmitListener implements View.OnClickListener {
	final ActivityForms forms;

	FormSubmitListener(ActivityForms ac) {
		forms = ac;
	}

	@Override
	public void onClick(View v) {
		String answer = "";

		for (int i = 0; i < forms.formViews.size(); i++) {
			View v2 = (View) forms.formViews.get(i);
			// Order matters: any class name containing "TextView" is treated as a label before the
			// later checks run. A class whose name matches none of the checks adds nothing.
			String className = v2.getClass().getName();

			if (className.contains("TextView")) {
				TextView tv = (TextView) v2;
				// Separators start only from index 2. For views [label, edit, label, edit] the
				// result is "Q1 A1; Q2 A2".
				if (i > 1) {
					answer += "; ";
				}
				answer += tv.getText() + " ";
			} else {
				if (className.contains("RadioGroup")) {
					RadioGroup rgp = (RadioGroup) v2;
					final int id = rgp.getCheckedRadioButtonId();
					if (id >= 0) {
						RadioButton rb = (RadioButton) forms.findViewById(id);
						answer += rb.getText();
					}
				} else {
					if (className.contains("CheckBox")) {
						CheckBox cb = (CheckBox) v2;
						if (cb.isChecked()) {
							// The first checked box follows the label's trailing space directly.
							// Each later checked box in the same group is joined with ", ".
							if (!answer.endsWith(" ")) {
								answer += ", ";
							}
							answer += cb.getText();
						}
					} else {
						if (className.contains("EditText")) {
							EditText txt = (EditText) v2;
							answer += txt.getText();
						} else {
							if (className.contains("Spinner")) {
								Spinner sp = (Spinner) v2;
								if (sp.getSelectedItemPosition() >= 0) {
									answer += sp.getSelectedItem().toString();
								}
							}
						}
					}
				}
			}
		}

		forms.sendMessage(answer);
		Toast.makeText(v.getContext(), "Formulário enviado!", Toast.LENGTH_LONG)
				.show();

		forms.resetFields();
		// This is posted, not run immediately, so the scroll happens on a later pass of the UI
		// queue, after the reset.
		forms.scrollView.post(new ScrollToTopTask(this));
	}
}
