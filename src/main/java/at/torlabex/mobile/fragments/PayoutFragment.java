/*
 * Runs a payout or donation of a given amount. Depending on the PayoutMethod in the arguments, the
 * user enters bank details, a PayPal address or nothing, and a button starts a two-step server
 * exchange. The first request creates a balance, and its id is passed to payout, which sends the
 * request for the chosen method. The fragment itself listens for that result and for request
 * errors. One progress dialog spans both steps and is dismissed in onSuccess, onError or
 * onErrorResponse, while IBAN input is grouped into blocks as it is typed and checked with the
 * mod-97 rule.
 */
package at.torlabex.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.model.volley.ConfigResponse;
import at.torlabex.mobile.model.volley.CreateBalanceResponse;
import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.andreabaccega.widget.FormEditText;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.math.BigInteger;

public class PayoutFragment extends Fragment implements View.OnFocusChangeListener, Response.ErrorListener,
                                                        Response.Listener<StatusResponse>
{

    public static final String ARG_METHOD = "arg_method";
    public static final String ARG_VALUE = "arg_value";
    public static final String ARG_DONATE_ID = "arg_donate_id";

    public static final String TAG = PayoutFragment.class.getSimpleName();

    /**
     * Read from the arguments in onCreate; most later methods branch on it.
     */
    private PayoutMethod method;
    private float value;
    private ProgressDialog loading;
    /**
     * Set only in fillUp for DONATE, which runs in onCreateView before the button can be pressed;
     * the donate click branch reads it.
     */
    private ConfigResponse.Config donationConfig;
    private View rootView;

    private TextView txtValue;
    private FormEditText fedtAccountHolder;
    private LinearLayout llIban;
    private FormEditText fedtIban;
    private FormEditText fedtmail;
    private Button btnPayout;
    private TextView txtText1;
    private TextView txtText2;
    private TextView txtText3;
    private TextView txtText4;

    private CheckBox chkCheck;

    private static final String COUNRTY_CODE = "AT";
    /**
     * Bounds on the length of the full IBAN, prefix resource included, checked in isValidIban.
     */
    public static final int IBANNUMBER_MIN_SIZE = 15;
    public static final int IBANNUMBER_MAX_SIZE = 34;
    /**
     * A valid IBAN, read as a number after rearranging, leaves a remainder of 1 when divided by
     * this.
     */
    public static final BigInteger IBANNUMBER_MAGIC_NUMBER = new BigInteger("97");

    /**
     * Refreshed on focus loss and again in areInputsValid, so the button never acts on an old
     * value.
     */
    private boolean paypalValid;

    private boolean accountHolderValid;
    private boolean ibanValid;

    /**
     * Each method carries the string resource that onCreateView sets as the screen title.
     */
    public enum PayoutMethod
    {
        IBAN(R.string.balance__bank), PAYPAL(R.string.balance__paypal), DONATE(R.string.action__donate);

        private final int nameResId;

        PayoutMethod(int nameResId)
        {
            this.nameResId = nameResId;
        }

        public int getNameResId()
        {
            return nameResId;
        }
    }

    /**
     * Used for the bank and PayPal methods; donations go through the other factory, which also
     * stores the option id.
     */
    public static PayoutFragment newInstance(PayoutMethod method, float value)
    {
        PayoutFragment fragment = new PayoutFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_METHOD, method);
        args.putFloat(ARG_VALUE, value);
        fragment.setArguments(args);
        return fragment;
    }

    public static PayoutFragment newInstance(float value, int donationId)
    {
        PayoutFragment fragment = new PayoutFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_METHOD, PayoutMethod.DONATE);
        args.putFloat(ARG_VALUE, value);
        args.putInt(ARG_DONATE_ID, donationId);
        fragment.setArguments(args);
        return fragment;
    }

    public PayoutFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        method = (PayoutMethod) getArguments().getSerializable(ARG_METHOD);
        value = getArguments().getFloat(ARG_VALUE);
        // Built once here and reused by showLoading for both requests of a payout.
        loading = App.getProgressDialog(getActivity(), getString(R.string.balance__payout));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Donations use their own layout; the other methods share one and reveal their fields in
        // initUi.
        if (getArguments().getSerializable(ARG_METHOD) == PayoutMethod.DONATE)
        {
            rootView = inflater.inflate(R.layout.fragment_donate_payout, container, false);
        }
        else
        {
            rootView = inflater.inflate(R.layout.fragment_payout, container, false);
        }

        getActivity().setTitle(method.getNameResId());

        // Initialise the Layout, Listeners and Data
        initUi();
        setListener();
        fillUp();

        return rootView;
    }

    private void initUi()
    {
        txtValue = (TextView) rootView.findViewById(R.id.payout__value);
        btnPayout = (Button) rootView.findViewById(R.id.payout__payout_button);
        fedtAccountHolder = (FormEditText) rootView.findViewById(R.id.payout__banktransfer_account_holder);
        llIban = (LinearLayout) rootView.findViewById(R.id.payout__banktransfer_iban_layout);
        fedtIban = (FormEditText) rootView.findViewById(R.id.payout__banktransfer_iban);
        fedtmail = (FormEditText) rootView.findViewById(R.id.payout__paypal_mail);
        txtText1 = (TextView) rootView.findViewById(R.id.payout__text1);
        txtText2 = (TextView) rootView.findViewById(R.id.payout__text2);
        txtText3 = (TextView) rootView.findViewById(R.id.payout__text3);
        txtText4 = (TextView) rootView.findViewById(R.id.payout_donate_linktitle);
        chkCheck = (CheckBox) rootView.findViewById(R.id.chkiban);

        // Only the chosen method's fields are made visible, and the IBAN field also gets the
        // grouping watcher; DONATE changes nothing here.
        switch (method)
        {
            case IBAN:
                fedtAccountHolder.setVisibility(View.VISIBLE);
                llIban.setVisibility(View.VISIBLE);
                fedtIban.addTextChangedListener(new GroupedTextWatcher());
                break;
            case PAYPAL:
                fedtmail.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void setListener()
    {
        // Focus validation applies only to the bank and PayPal fields; a donation has no checked
        // inputs.
        if (method != PayoutMethod.DONATE)
        {
            fedtAccountHolder.setOnFocusChangeListener(this);
            fedtIban.setOnFocusChangeListener(this);
            fedtmail.setOnFocusChangeListener(this);
        }
        btnPayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both the field checks and the confirmation checkbox must pass before anything is
                // sent. Invalid fields show their own errors, and an unchecked box shows the toast
                // below.
                if (areInputsValid())
                {
                    if (chkCheck.isChecked())
                    {
                        // The request runs asynchronously and is started before the analytics
                        // event, so the event is recorded whatever the server answers.
                        createBalances();
                        int gaMethodId;
                        switch (method)
                        {
                            case IBAN:
                                gaMethodId = R.string.ga__label__payout_method__iban;
                                break;
                            case PAYPAL:
                                gaMethodId = R.string.ga__label__payout_method__paypal;
                                break;
                            case DONATE:
                                EventHelper
                                        .event(R.string.ga__category__balance, R.string.ga__action__balance__donate,
                                               donationConfig.value1 + " : " + donationConfig.key);
                                // Returns after its own event so the generic payout event below is
                                // not also sent for donations.
                                return;
                            default:
                                gaMethodId = android.R.string.unknownName;
                                break;
                        }
                        EventHelper.event(R.string.ga__category__balance, R.string.ga__action__balance__payout, gaMethodId);
                    }
                    else
                    {
                        Toast.makeText(getActivity(), getString(R.string.payout__inputsinvalid),
                                       Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void fillUp()
    {
        txtValue.setText(App.currencySignFormat.format(value));
        switch (method)
        {
            case IBAN:
                txtText1.setText(getString(R.string.payout__banktransfer_inform));
                txtText2.setText(getString(R.string.payout__banktransfer_inform1));
                txtText3.setText(getString(R.string.payout__banktransfer_inform2));
                chkCheck.setText(getString(R.string.check__balance__bank));

                break;
            case PAYPAL:
                txtText1.setText(getString(R.string.payout__paypal_inform));
                txtText2.setText(getString(R.string.payout__paypal_inform1));
                txtText3.setText(getString(R.string.payout__paypal_inform2));
                chkCheck.setText(getString(R.string.check__balance__paypal));

                break;
            case DONATE:
                // The option is looked up by the id stored by the donation factory; Bundle.getInt
                // gives 0 when no id was stored.
                donationConfig = App.getInstance().getDonateOptions().get(getArguments().getInt(ARG_DONATE_ID));
                txtText1.setText(donationConfig.value1);
                // A missing or empty second text hides its view instead of leaving a blank line.
                if ((donationConfig.value2 == null) || donationConfig.value2.isEmpty())
                {
                    txtText2.setVisibility(View.GONE);
                }
                else
                {
                    txtText2.setText(donationConfig.value2);
                }
                txtText3.setText(donationConfig.value3);
                txtText4.setText(donationConfig.value4);
                txtText4.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(
                                (donationConfig.value4.startsWith("http") ? "" : "http://") + donationConfig.value4));
                        try
                        {
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            // A failure to open the link, such as no app handling it, is logged
                            // and the screen stays as it is.
                            Log.w(TAG, "Can't display " + donationConfig.value4, e);
                        }
                    }
                });
                break;
        }
    }

    private void showLoading(boolean show)
    {
        if (show)
        {
            loading.show();
        }
        else
        {
            loading.dismiss();
        }
    }

    /**
     * First step of a payout: creates a balance on the server and, on success, passes its id to
     * payout. An unsuccessful answer or a request error ends in onError, which dismisses the
     * loading dialog.
     */
    private void createBalances()
    {
        showLoading(true);
        App.getInstance().getApiHelper().createBalances(new Response.Listener<CreateBalanceResponse>()
        {
            @Override
            public void onResponse(CreateBalanceResponse response)
            {
                if (response.isSuccessful())
                {
                    long balanceId = response.getResult().getId();
                    payout(balanceId);
                }
                else
                {
                    onError();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                onError();
            }
        });
    }

    /**
     * Second step: sends the payout for the new balance. IBAN and PAYPAL report to this fragment's
     * onResponse and onErrorResponse; DONATE treats any answer as success, and only its request
     * errors go to onErrorResponse.
     */
    private void payout(long balanceId)
    {
        switch (method)
        {
            case IBAN:
                String accountHolder = fedtAccountHolder.getText().toString();
                // The IBAN sent is built the same way as the one checked in isValidIban: the
                // prefix plus the input with spaces removed. The app's string keeps the payout
                // going when the screen was closed after the balance was created.
                String iban = App.getInstance().getString(R.string.payout__iban_startValue) +
                              fedtIban.getText().toString().replace(" ", "");
                App.getInstance().getApiHelper().payoutIban(balanceId, accountHolder, iban, this, this);
                break;
            case PAYPAL:
                String paypal = fedtmail.getText().toString();
                App.getInstance().getApiHelper().payoutPaypal(balanceId, paypal, this, this);
                break;
            case DONATE:
                // A donation sends the selected option together with the texts of the holder and
                // mail fields.
                App.getInstance().getApiHelper()
                        .payoutDonate(balanceId, App.getInstance().getDonateOptions()
                                .get(getArguments().getInt(ARG_DONATE_ID)), fedtAccountHolder.getText().toString(),
                                      fedtmail.getText().toString(), new Response.Listener<Object>()
                                {
                                    @Override
                                    public void onResponse(Object response)
                                    {
                                        onSuccess();
                                    }
                                }, this);
                break;
        }
    }

    @Override
    public void onResponse(StatusResponse response)
    {
        if (response.isSuccessful())
        {
            onSuccess();
        }
        else
        {
            onError();
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError)
    {
        // Request errors show a different message from the one onError shows for unsuccessful
        // responses. A closed screen shows none.
        if (isAdded())
        {
            Toast.makeText(getActivity(), getString(R.string.payout__customerrormsg), Toast.LENGTH_SHORT).show();
        }
        showLoading(false);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (!hasFocus)
        {
            int id = v.getId();
            switch (method)
            {
                case IBAN:
                    if (id == R.id.payout__banktransfer_account_holder)
                    {
                        accountHolderValid = fedtAccountHolder.testValidity();
                    }
                    else if (id == R.id.payout__banktransfer_iban)
                    {
                        ibanValid = isValidIban();
                    }
                    break;
                case PAYPAL:
                    if (id == R.id.payout__paypal_mail)
                    {
                        paypalValid = fedtmail.testValidity();
                    }
                    break;
            }
        }
    }

    /**
     * Builds the full IBAN from the prefix resource and the input with outer and inner spaces
     * removed, checks its length, then applies the mod-97 rule. Every failure sets an error on the
     * IBAN field and returns false.
     */
    public boolean isValidIban()
    {
        String accountNumber;
        String newAccountNumber;
        boolean valid = false;
        accountNumber = getString(R.string.payout__iban_startValue) + fedtIban.getText().toString().trim().replace(" ",
                                                                                                                  ""); //Filter Spaces if some were entered
        int size = accountNumber.length();
        // To check that the number is not out of bounds(Not valid)
        if ((size >= IBANNUMBER_MIN_SIZE) && (size <= IBANNUMBER_MAX_SIZE))
        {
            // Move the first 4 characters to the end of the String
            newAccountNumber = accountNumber.substring(4) + accountNumber.substring(0, 4);
            // Replace letters in the IBAN Number String by two digits, A=10,B=11..., and save in a new String
            StringBuilder numericAccountNumber = new StringBuilder();
            for (int i = 0; i < newAccountNumber.length(); i++)
            {
                // Character.getNumericValue gives 0 to 9 for digits and 10 to 35 for letters of
                // either case, so after rotation a tail of "AT61" becomes "102961".
                numericAccountNumber.append(Character.getNumericValue(newAccountNumber.charAt(i)));
            }
            // BigInteger is used because the digit string can run to 68 digits, far beyond long. A
            // character that is neither a letter nor a digit, such as '-', has a negative value,
            // whose minus sign makes the number invalid.
            BigInteger ibanNumber = numericAccountNumber.indexOf("-") < 0
                    ? new BigInteger(numericAccountNumber.toString()) : BigInteger.ZERO;

            //Check if the remainder is 1
            if (ibanNumber.mod(PayoutFragment.IBANNUMBER_MAGIC_NUMBER).intValue() == 1)
            {
                valid = true;
            }
            if (!valid)
            {
                fedtIban.setError(getString(R.string.error_iban_invalid));
            }
        }
        else
        {
            fedtIban.setError(getString(R.string.error_iban_invalid));
        }
        return valid;
    }

    /**
     * All fields are mandatory.
     */
    private boolean areInputsValid()
    {
        boolean valid = true;
        switch (method)
        {
            case IBAN:
                accountHolderValid = fedtAccountHolder.testValidity();
                ibanValid = isValidIban();
                if (accountHolderValid && ibanValid)
                {
                    valid = true;
                }
                else
                {
                    valid = false;
                }
                break;
            case PAYPAL:
                paypalValid = fedtmail.testValidity();
                if (paypalValid)
                {
                    valid = true;
                }
                else
                {
                    valid = false;
                }
                break;
            case DONATE:
                valid = true;
                break;
        }
        return valid;
    }

    private void onError()
    {
        // The dialog is dismissed before the attached check so it closes even when the screen has
        // gone; the toast needs an attached activity.
        showLoading(false);
        if (!isAdded())
        {
            return;
        }
        Toast.makeText(getActivity(), getString(R.string.payout__errormsg), Toast.LENGTH_SHORT).show();
    }

    private void onSuccess()
    {
        showLoading(false);
        if (!isAdded())
        {
            return;
        }
        Toast.makeText(getActivity(), getString(R.string.payout__success), Toast.LENGTH_SHORT).show();
        // Success closes the whole host activity, not only this fragment.
        getActivity().finish();
    }

    /**
     * Appends a space once a group is complete: two characters before the first space, four after
     * each later one. For example, "12" becomes "12 ", and "12 3456" (last space at 2, length 7 =
     * 2 + 5) becomes "12 3456 "; "123" with no space is left as it is.
     */
    private String formatIbanInput(String ibanInput)
    {
        int spaceIndex = ibanInput.lastIndexOf(" ");

        int inputLength = ibanInput.length();

        if (inputLength >= 2)
        {
            if (spaceIndex == -1)
            {
                // With no space, spaceIndex is -1, so this holds only for a length of exactly 2.
                if (spaceIndex + 3 == inputLength) // first group has 2 characters
                {
                    ibanInput = ibanInput + " ";
                }
            }
            else if (spaceIndex + 5 == inputLength)  // following groups have 4 characters after the space
            {
                ibanInput = ibanInput + " ";
            }
        }
        return ibanInput;
    }

    /**
     * Reformats the IBAN field after each edit except a single-character deletion, so a trailing
     * space can be backspaced without being put back.
     */
    private class GroupedTextWatcher implements TextWatcher
    {
        private boolean isDelete;

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // start > 0 means a deletion at the very first position still counts as an edit, so
            // the text is reformatted.
            this.isDelete = start > 0
                            && count == 1
                            && after == 0;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        public void afterTextChanged(Editable editable)
        {
            // The watcher detaches itself before setText, which would otherwise call
            // afterTextChanged again and recurse; it reattaches at the end.
            PayoutFragment.this.fedtIban.removeTextChangedListener(this);
            if (!this.isDelete)
            {
                PayoutFragment.this.fedtIban
                        .setText(formatIbanInput(PayoutFragment.this.fedtIban.getText().toString()));
                // Places the cursor after the last character so typing continues at the end of the
                // reformatted text.
                PayoutFragment.this.fedtIban.setSelection(PayoutFragment.this.fedtIban.getText().length());
            }
            PayoutFragment.this.fedtIban.addTextChangedListener(this);
        }
    }
}
