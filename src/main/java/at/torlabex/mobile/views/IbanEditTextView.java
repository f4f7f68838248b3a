/*
 * Switches the keyboard of this form field according to the caret position, so letters are typed
 * first and digits after them.
 */
package at.torlabex.mobile.views;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;

import com.andreabaccega.widget.FormEditText;

public class IbanEditTextView extends FormEditText {

    public IbanEditTextView(Context context) {
        super(context);
    }

    public IbanEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IbanEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // With the caret at index 0 in non-empty text, the selection is passed through and the
        // current input type is kept.
        if(selStart == 0 && this.length() != 0){
            super.onSelectionChanged(selStart, selEnd);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // country code letters first, then digits
            if(selStart >= 2){
                // The input type changes only on API 17 and later. For example, a caret at index 2
                // after "AT" gives a numeric keyboard, and index 0 or 1 gives uppercase letters.
                setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            else{
                setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);
            }
            super.onSelectionChanged(selStart, selEnd);
        }
    }

}
