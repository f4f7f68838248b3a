/*
 * Form validator that accepts an IBAN only if, with spaces removed, it has exactly 20 characters
 * and starts with AT in any letter case; the remaining characters are not checked.
 */
package at.torlabex.mobile.util;

import android.content.Context;
import android.widget.EditText;

import at.torlabex.android.R;

import com.andreabaccega.formedittextvalidator.Validator;

public class IbanValidator extends Validator {

    private static final String COUNRTY_CODE = "AT";
    private static final int IBAN_LENGTH = 20;

    public IbanValidator(Context context) {
        super(context.getString(R.string.iban_invalid));
    }

    @Override
    public boolean isValid(EditText et) {
        String s = et.getText().toString().replace(" ", "");
        // The first length test runs before substring, so input shorter than two characters never
        // reaches it.
        return (s.length() >= IBAN_LENGTH && s.substring(0, 2).equalsIgnoreCase(COUNRTY_CODE) && (s.length() == IBAN_LENGTH));
    }
}
