/*
 * Runs a search on the activity each time the message search text changes. Only onTextChanged does
 * any work.
 */
package com.syrevel.gtracegoiot;

import android.text.Editable;
import android.text.TextWatcher;

class FastMessageTextWatcher implements TextWatcher
{
    final ActivityFastMessages activity;
    
    FastMessageTextWatcher(ActivityFastMessages activity) {
        this.activity = activity;
    }
    
    @Override
    public void afterTextChanged(Editable s) {
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every keystroke. The text is trimmed, then every newline is removed, so "ab\ncd
        // " becomes "abcd" before the search runs.
        this.activity.searchValue = s.toString();
        this.activity.searchValue = this.activity.searchValue.trim();
        this.activity.searchValue = this.activity.searchValue.replaceAll("\n", "");
        this.activity.runSearch(this.activity.searchValue);
    }
}
