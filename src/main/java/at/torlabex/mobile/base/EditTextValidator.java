/*
 * Checks one EditText against an ordered chain of rules and shows the first failing rule's message
 * as the field's error. Builder collects rule objects into a list and wraps them in one composite
 * Validator whose check stops at the first non-null message. build hands that composite to
 * EditTextValidator, whose validate runs it on demand. validateOnLoseFocus also runs it each time
 * the field loses focus. Each Validator subclass supplies only a boolean test, and check turns
 * false into the rule's stored message and true into null.
 */
package at.torlabex.mobile.base;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class EditTextValidator {
	
	private final Validator mValidator;
	private final EditText mEditText;
		
	public EditTextValidator(EditText editText,
			Validator validator) {
		super();
		
		mEditText = editText;
		mValidator = validator;
	}
	
	/**
	 * setError receives either the message or null, so a passing check also clears a stale error.
	 * The result is true only when no rule failed.
	 */
	public boolean validate() {
		String errorMsg = mValidator.check(mEditText.getText());
		mEditText.setError(errorMsg);
		
		return errorMsg == null;
	}



	public static class Builder {
		private final EditText mEditText;
		private final List<Validator> mValidators;
		private final Validator mValidator;
		
		
		public Builder(EditText editText) {
			this.mEditText = editText;
			this.mValidators = new ArrayList<Validator>();
			// The composite passes a null message because it overrides check to return a rule's
			// message directly; that check never calls the composite's own validate. Rules added
			// after build still take part, because check reads the live list.
			this.mValidator = new Validator(null) {
				
				@Override
				public boolean validate(Editable editable) {
					return false;
				}
				
				@Override
				public String check(Editable editable) {
					String errorMsg = null;
					// Rules run in the order they were added. For example, nonEmpty followed by
					// min(id, 8) on an empty field yields only the empty-field message. With no
					// rules added, errorMsg stays null and the field always passes.
					for (Validator validator : mValidators) {
						errorMsg = validator.check(editable);
						if (errorMsg != null) {
							break;
						}
					}
					return errorMsg;
				}
			};
		}
		
		public Builder nonEmpty (int messageId) {
			mValidators.add(new Validator.EmptyValidator(mEditText.getContext().getString(messageId)));			
			return this;
		}
		
		public Builder matchRegex (int messageId, String regex) {
			mValidators.add(new Validator.RegexValidator(mEditText.getContext().getString(messageId), regex));
			return this;
		}
		
		public Builder noMatch (int messageId, EditText editText) {
			mValidators.add(new Validator.NoMatchValidator(mEditText.getContext().getString(messageId), editText));
			return this;
		}		

		public Builder min (int messageId, int minLength) {
			// The length goes in as a format argument, so the message resource can show it: a %d
			// placeholder with minLength 8 reads 8.
			mValidators.add(new Validator.MinLengthValidator(mEditText.getContext().getString(messageId, minLength), minLength));
			return this;
		}
		
		public Builder max (int messageId, int maxLength) {
			mValidators.add(new Validator.MaxLengthValidator(mEditText.getContext().getString(messageId, maxLength), maxLength));
			return this;
		}
		
		public Builder validateOnLoseFocus () {
			// This replaces any focus listener already set on the field.
			mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Gaining focus leaves errorMsg null, which clears any shown error while the
					// user edits.
					String errorMsg = null;
					if (!hasFocus) {
						 errorMsg = mValidator.check(mEditText.getText());
					}
					mEditText.setError(errorMsg);
					
				}
			});
			
			return this;
		}
		
		public EditTextValidator build() {
			return new EditTextValidator(mEditText, mValidator);
		}

		public Builder match(int messageId, EditText editText) {
			mValidators.add(new Validator.MatchEditTextValidator(mEditText.getContext().getString(messageId), editText));
			return this;
		}

		public Builder isEmail(int messageId) {
			mValidators.add(new Validator.EmailValidator(mEditText.getContext().getString(messageId)));
			return this;
		}		
	}

	abstract static class Validator {
		private final String mErrorMessage;

		Validator(String errorMessage) {
			mErrorMessage = errorMessage;
		}

		/**
		 * A passing rule returns null, and a failing one returns the message it was built with.
		 */
		public String check(Editable editable) {
			return validate(editable) ? null : mErrorMessage;
		}

		protected abstract boolean validate(Editable editable);
		
		static class EmptyValidator extends Validator {

			public EmptyValidator(String errorMessage) {
				super(errorMessage);
			}

			public boolean validate(Editable editable) {
				// This rule tolerates a null Editable; the other rules call toString or length on
				// it directly.
				return editable != null && editable.length() > 0;
			}

		}

		static class RegexValidator extends Validator {
			private final String mRegex;
			
			public RegexValidator(String errorMessage, String regex) {
				super(errorMessage);
				this.mRegex = regex;
			}

			public boolean validate(Editable editable) {
				// String.matches must match the whole text, so a pattern without ^ and $ still has
				// to cover every character.
				return editable.toString().matches(mRegex);
			}

		}

		static class MatchEditTextValidator extends Validator {

			private final EditText mEditText;		
			
			MatchEditTextValidator(String errorMessage, EditText editText) {
				super(errorMessage);
				this.mEditText = editText;
			}
			
			@Override
			public boolean validate(Editable editable) {
				// The texts must be exactly equal, case included, e.g. a password and its
				// confirmation field.
				return mEditText.getText().toString().equals(editable.toString());
			}

		}
		
		public static class EmailValidator extends Validator {
			
			private static final String EMAIL_VALIDATION_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"; 

			public EmailValidator(String errorMessage) {
				super(errorMessage);				
			}

			@Override
			protected boolean validate(Editable editable) {
				return editable.toString().matches(EMAIL_VALIDATION_PATTERN);				
			}
			
		}
		
		public static class MinLengthValidator extends Validator {
			
			private final int mMinLenght;

			public MinLengthValidator(String errorMessage, int minLength) {
				super(errorMessage);				
				this.mMinLenght = minLength;
			}

			@Override
			protected boolean validate(Editable editable) {
				// This counts characters, so a minimum of 8 accepts exactly 8.
				return editable.length() >= mMinLenght;				
			}		
		}
				
		public static class MaxLengthValidator extends Validator {
			
			private final int mMaxLength;

			public MaxLengthValidator(String errorMessage, int maxLength) {
				super(errorMessage);				
				this.mMaxLength = maxLength;
			}

			@Override
			protected boolean validate(Editable editable) {
				return editable.length() <= mMaxLength;				
			}		
		}
		
		public static class NoMatchValidator extends Validator {
			
			private final EditText mOtherText;
			
			public NoMatchValidator(String errorMessage, EditText otherText) {
				super(errorMessage);
				this.mOtherText = otherText;				
			}
			
			@Override
			protected boolean validate(Editable editable) {
				// An empty other field always passes. Otherwise the rule fails when the other
				// field's text appears anywhere in this one: with other field "abc", the input
				// "xabcx" fails and "xab" passes.
				return mOtherText.getText().toString().length() == 0 
						|| !(editable.toString().contains(mOtherText.getText().toString())); 
			}		
		}
	}
}
