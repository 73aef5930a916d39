/*
 * An input filter that allows ASCII letters, the digits 1 to 9 and underscore. Any other character
 * causes the whole inserted text to be dropped.
 */
package com.syrevel.gtracegoiot;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

class PhoneInputFilter implements InputFilter
{
    final ActivityRegister1Validation activity;
    
    PhoneInputFilter(ActivityRegister1Validation activity) {
        this.activity = activity;
    }
    
    @Override
    public CharSequence filter(CharSequence source, int i, int j, Spanned spanned, int n, int n2) {
        // Rejects the whole input if any character is outside the allowed set
        for (int k = i; k < j; ++k) {
            if (!Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789_]*").matcher(String.valueOf(source.charAt(k))).matches()) {
                // By the InputFilter contract, an empty string replaces the whole inserted range.
                // Pasting "ab-c", for example, inserts nothing.
                return "";
            }
        }
        // Returning null keeps the inserted text exactly as typed.
        return null;
    }
}
