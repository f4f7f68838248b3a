/*
 * Shows the signed-in user's profile for editing and sends the changes to the server when the save
 * menu item is chosen. fillUp copies the cached user into the fields, and text and spinner changes
 * call updateProgress, which counts the five filled fields into a percentage and marks the form as
 * changed. somethingChanged is shared between updateProgress, save and onBackPressed: a back press
 * with unsaved edits is consumed once with a message, and a successful save clears the flag.
 * getUserPostHelper turns the form back into a request, splitting the name field into first and
 * last name and formatting the birthday from the Calendar kept as the view's tag. Changes to the
 * push switch are posted at once, independently of the save action.
 */
package at.torlabex.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import at.torlabex.android.view.ProgressLoadingListener;
import at.torlabex.mobile.R;
import at.torlabex.mobile.adapter.GenderAdapter;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.dialogs.DatePickerFragment;
import at.torlabex.mobile.model.UserPostHelper;
import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.model.volley.User;
import at.torlabex.mobile.util.App;
import at.torlabex.mobile.util.UserManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * the profile settings fragment
 */
public class ProfileFragment extends Fragment implements TextWatcher, AdapterView.OnItemSelectedListener {
    public static final String TAG = ProfileFragment.class.getSimpleName();
    private ProgressBar progress;
    private TextView progressText;
    private EditText edtZip, edtCity;
    private ImageView imgProfile, imgProfilePh;
    private TextView edtMail, dateBirthday;
    private EditText edtName;
    private Spinner stvSex;
    private Switch mSwtPushEnabled;
    private User user;
    /**
     * Set by every updateProgress call and cleared after the initial fill, after a successful
     * save, and after a consumed back press.
     */
    private boolean somethingChanged = false;

    public ProfileFragment() {
    }

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called and the save item appears.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        initUi(rootView);
        user = UserManager.getInstance().getUser();
        fillUp(user);
        setListener();
        updateProgress();
        // fillUp and the first updateProgress set the flag while loading existing data, so it is
        // cleared here to count only edits made by the user.
        somethingChanged = false;
        return rootView;
    }

    private void initUi(View rootView) {
        progress = (ProgressBar) rootView.findViewById(R.id.progress);
        progressText = (TextView) rootView.findViewById(R.id.progressText);
        edtName = (EditText) rootView.findViewById(R.id.edtName);
        dateBirthday = (TextView) rootView.findViewById(R.id.dateBirthday);
        edtZip = (EditText) rootView.findViewById(R.id.edtZip);
        edtCity = (EditText) rootView.findViewById(R.id.edtCity);
        edtMail = (TextView) rootView.findViewById(R.id.edtMail);

        imgProfile = (ImageView) rootView.findViewById(R.id.imgProfile);
        imgProfilePh = (ImageView) rootView.findViewById(R.id.imgProfilePh);


        stvSex = (Spinner) rootView.findViewById(R.id.stvSex);
        mSwtPushEnabled = (Switch) rootView.findViewById(R.id.swtPushEnabled);
        List<CharSequence> labels = new ArrayList<CharSequence>();
        // The first entry is the gender hint, so spinner position 0 means no gender chosen and
        // later positions line up with the Sex enum ordinals.
        labels.add(getString(R.string.field_gender));
        ArrayAdapter<CharSequence> adapter = GenderAdapter.createFromResource(getActivity(), R.array.array_sex, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stvSex.setAdapter(adapter);
    }

    private void setListener() {
        edtName.addTextChangedListener(this);
        edtZip.addTextChangedListener(this);
        edtCity.addTextChangedListener(this);
        stvSex.setOnItemSelectedListener(this);

        dateBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at the Calendar stored as the view's tag, which is null until
                // a birthday has been loaded or picked.
                DatePickerFragment newFragment = new DatePickerFragment((Calendar) dateBirthday.getTag()) {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Calendar cal = Calendar.getInstance();
                        // DatePicker months and Calendar.set both count from 0, so the month
                        // passes through unchanged; the Calendar is kept as the tag for the next
                        // picker and for getUserPostHelper.
                        cal.set(year, month, day);
                        dateBirthday.setText(App.dateNormal.format(cal.getTime()));
                        dateBirthday.setTag(cal);
                        updateProgress();
                    }
                };
                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.mnSave) {
            save(true);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void fillUp(User user) {
        edtName.setText(user.getFullName());
        edtZip.setText(user.getZipcode());
        edtCity.setText(user.getCity());
        edtMail.setText(user.getEmail());

        if ((user.getPicture() != null) && !user.getPicture().isEmpty()) {
            ImageLoader.getInstance().displayImage(user.getPicture(), imgProfile, new ProgressLoadingListener(imgProfilePh));
        }

        String sex = user.getSex();
        if ((sex != null) && !sex.isEmpty()) {
            ((GenderAdapter) stvSex.getAdapter()).displayItems();
            // Relies on the Sex enum ordinals matching the spinner positions, where position 0 is
            // the hint entry.
            stvSex.setSelection(UserPostHelper.Sex.valueOf(sex).ordinal());
        }

        if (user.getAge() > 0) {
            Calendar cal = Calendar.getInstance();
            // The age value is read as epoch milliseconds; 0 or less leaves the birthday field at
            // its layout text.
            cal.setTime(new Date(user.getAge()));
            dateBirthday.setText(App.dateNormal.format(cal.getTime()));
            dateBirthday.setTag(cal);
        }
        mSwtPushEnabled.setChecked(user.isPushEnabled());
        // The listener is added after setChecked, so filling in the stored value does not post a
        // setting change.
        mSwtPushEnabled.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isSelected) {
                App.getInstance().getApiHelper().postPushSetting(isSelected);
            }
        });

    }

    /**
     * Returns true when the back press was consumed; with unsaved edits the first press only hides
     * the keyboard and shows a message, and since the flag is cleared, a second press goes
     * through.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (somethingChanged) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtCity.getWindowToken(), 0);
            Toast.makeText(getActivity(), R.string.profile_errors, Toast.LENGTH_SHORT).show();
            somethingChanged = false;
            handled = true;
        }
        return handled;
    }

    private void save(final boolean finishOnSuccess) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtCity.getWindowToken(), 0);
        // Uses the current form content; finishOnSuccess decides whether the activity closes after
        // the server accepts.
        App.getInstance().getApiHelper().updateUser(getUserPostHelper(), new Response.Listener<StatusResponse>() {
                    @Override
                    public void onResponse(StatusResponse response) {
                        // The screen may be closed or re-created before the answer arrives.
                        if (getActivity() == null) {
                            return;
                        }
                        // Only a successful response clears somethingChanged, so after a failed
                        // save a back press is still intercepted.
                        if (response.isSuccessful()) {
                            Toast.makeText(getActivity(), R.string.profile_update_success, Toast.LENGTH_SHORT).show();
                            EventHelper.event(R.string.ANALYTICS_SCREEN_PROFILE, R.string.ANALYTICS_PROFILE_ACTION_SAVED, "");
                            somethingChanged = false;
                            if (finishOnSuccess) {
                                getActivity().finish();
                                getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            }
                        } else {
                            Log.e(TAG, "Custom: " + response.getError());
                            Toast.makeText(getActivity(), R.string.profile_update_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "" + error.getMessage());
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.profile_update_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private UserPostHelper getUserPostHelper() {
        UserPostHelper.Builder builder = new UserPostHelper.Builder();
        String name = edtName.getText().toString().trim();
        // lastIndexOf splits at the last space: for "ab cd ef" pos is 5, giving first name "ab cd"
        // and last name "ef".
        int pos = name.lastIndexOf(' ');

        String prename;
        String lastName;
        // pos is -1 for a single word and 0 cannot occur after trim, so one word like "ab" becomes
        // the first name and the last name is empty.
        if (pos > 0) {
            prename = name.substring(0, pos);
        } else {
            prename = name;
        }
        if (pos > 0) {
            lastName = name.substring(pos + 1);
        } else {
            lastName = "";
        }

        builder.name(lastName).prename(prename).zipcode(edtZip.getText().toString())
                .uid(user.getUid());

        builder.city(edtCity.getText().toString());

        // Position 0, the hint, is sent as null; other positions map directly to Sex.values() by
        // index.
        builder.sex(stvSex.getSelectedItemPosition() != 0 ? UserPostHelper.Sex.values()[stvSex.getSelectedItemPosition()] : null);
        // The tag is read only when the field no longer shows the tap-here text, meaning a date
        // was loaded or picked; otherwise an empty age is sent.
        if (!dateBirthday.getText().toString().equals(getString(R.string.txt_tap_here))) {
            Calendar cal = (Calendar) dateBirthday.getTag();
            builder.age(App.dateApiBirthday.format(cal.getTime()));
        } else {
            builder.age("");
        }
        return builder.build();
    }

    //text watcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateProgress();
    }

    private void updateProgress() {
        // Any call marks the form as changed, including calls made while loading, which is why
        // onCreateView resets the flag afterwards.
        somethingChanged = true;
        int count = 0;
        if (edtName.getText().length() > 0) {
            count++;
        }
        if (edtZip.getText().length() > 0) {
            count++;
        }
        if (edtCity.getText().length() > 0) {
            count++;
        }
        int pos = stvSex.getSelectedItemPosition();
        // INVALID_POSITION and the hint at position 0 both count as no gender chosen.
        if (pos != AdapterView.INVALID_POSITION && pos != 0) {
            count++;
        }
        String birthday = dateBirthday.getText().toString().trim();
        if (birthday.length() > 0 && !birthday.equals(getString(R.string.txt_tap_here))) {
            count++;
        }
        progress.setProgress(count);
        // Five fields at 20 percent each; with name, zip and city filled the count is 3, the bar
        // gets 3 and the text reads "60 %".
        progressText.setText(String.format("%d %%", count * 20));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Skips the update when the selection still matches the stored gender, or when both are
        // unset, so the selection set during fillUp does not count as an edit.
        String sex = UserManager.getInstance().getUser().getSex();
        if ((position != 0 || (sex != null && !sex.isEmpty()))
                && (sex == null || sex.isEmpty() || (position != UserPostHelper.Sex.valueOf(sex).ordinal())))
            updateProgress();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
