/*
 * Shows a two-page swipeable tutorial before taking a photo and reports back whether the user
 * chose to go on. The pager adapter builds one PhotoTutorialFragment per page, packing title,
 * text, image, button flag and background colour into its argument bundle, and the fragment binds
 * those values to its views when its view is created. A circle indicator follows the pager.
 * Continuing finishes with RESULT_OK, while cancelling finishes without setting a result, so the
 * caller gets Android's default RESULT_CANCELED.
 */
package at.torlabex.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

public class PhotoTutorialActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_tutorial);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PhotoTutorialPagerAdapter(getSupportFragmentManager()));

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
    }

    /**
     * Carries no extras, since the tutorial needs nothing from its caller.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, PhotoTutorialActivity.class);
    }

    /**
     * Non-static so getItem can reach the activity's resources for the page colours.
     */
    private class PhotoTutorialPagerAdapter extends FragmentPagerAdapter {
        public PhotoTutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only position 0 gets the first page; any other position, in practice 1 since
            // getCount is 2, gets the second page, which is the only one that shows the button.
            if (position == 0) {
                return PhotoTutorialFragment.newInstance(
                        R.string.tutorial_1_title,
                        R.string.tutorial_1_text,
                        R.drawable.codebox,
                        false,
                        getResources().getColor(R.color.light_background));
            }
            return PhotoTutorialFragment.newInstance(
                    R.string.tutorial_2_title,
                    R.string.tutorial_2_text,
                    R.drawable.photobox,
                    true,
                    getResources().getColor(R.color.circle_indicator));
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Sets RESULT_OK before finishing so the launching screen can tell this apart from a cancel;
     * the view argument is not used.
     */
    public void startCamera(View view) {
        setResult(RESULT_OK);
        finish();
    }

    public void cancel(View view) {
        finish();
    }

    /**
     * Static with an implicit no-argument constructor so the framework can recreate it; all of its
     * content comes from the argument bundle, which is kept across recreation.
     */
    public static class PhotoTutorialFragment extends Fragment {
        private static final String ARG_TITLE = "arg_title";
        private static final String ARG_TEXT = "arg_text";
        private static final String ARG_IMAGE = "arg_image";
        private static final String ARG_HAS_BUTTON = "arg_has_button";
        private static final String ARG_BG_COLOR = "arg_bg_color";

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment PhotoTutorialFragment.
         */
        public static Fragment newInstance(int title, int text, int image, boolean hasButton, int bgColor) {
            Fragment fragment = new PhotoTutorialFragment();
            Bundle args = new Bundle();
            // Title, text and image are resource ids rather than literal values, while the
            // background colour is an already resolved colour int.
            args.putInt(ARG_TITLE, title);
            args.putInt(ARG_TEXT, text);
            args.putInt(ARG_IMAGE, image);
            args.putInt(ARG_BG_COLOR, bgColor);
            args.putBoolean(ARG_HAS_BUTTON, hasButton);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.fragment_photo_tutorial, container, false);
            Bundle arguments = getArguments();

            // Without arguments the inflated layout is returned unbound.
            if (arguments != null) {
                bindArguments(view, arguments);
            }
            return view;
        }

        private void bindArguments(View view, Bundle arguments) {
            if (view == null || arguments == null) {
                return;
            }
            view.setBackgroundColor(arguments.getInt(ARG_BG_COLOR));

            TextView tv = (TextView) view.findViewById(R.id.title);
            int title = arguments.getInt(ARG_TITLE);
            tv.setText(title);

            tv = (TextView) view.findViewById(R.id.text);
            int text = arguments.getInt(ARG_TEXT);
            tv.setText(text);

            ImageView iv = (ImageView) view.findViewById(R.id.image);
            iv.setImageResource(arguments.getInt(ARG_IMAGE));

            Button b = (Button) view.findViewById(R.id.button2);
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the other
            // views stay where they are on the page without the button.
            b.setVisibility(arguments.getBoolean(ARG_HAS_BUTTON) ? View.VISIBLE : View.INVISIBLE);
        }
    }

}
