/*
 * Requests the overview page when created. When the result arrives, it collects the widgets of the
 * first layout, gives each a palette colour, sorts them by display_order and installs a four-tab
 * pager. Every page gets the same widget list together with its own date range.
 */
package com.talmetec.tapclicks.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.DateUtils;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.events.EventOverviewFinished;
import com.talmetec.tapclicks.services.Webservices;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesTabsFragment extends Fragment {
    /**
     * Assigned in onCreateView and used by the event handler to install the pager adapter.
     */
    private ViewPager pager;

    /**
     * Each page fragment stores this same list object, not a copy.
     */
    private ArrayList<JSONObject> servicesArray;


    public void onEventMainThread(EventOverviewFinished event) {
        if (event.mOk) {
            try {
                JSONObject page = event.mData.getJSONObject("page");
                JSONObject layouts = page.getJSONObject("layouts");
                // Only the layout under the first key the iterator returns is read.
                String key = layouts.keys().next();
                JSONObject templateElement = layouts.getJSONObject(key);
                JSONObject metadata = page.getJSONObject("metadata");
                JSONArray chart_palette = metadata.getJSONArray("chart_palette");
                if (templateElement.has("widgets")){
                    JSONObject widgets = templateElement.getJSONObject("widgets");
                    Iterator<String> iter = widgets.keys();
                    while (iter.hasNext()) {
                        String element = iter.next();
                        JSONObject results = widgets.getJSONObject(element);
                        // Each widget is tagged with the first palette colour as a one-element
                        // array, or with a placeholder colour if the palette is empty.
                        if (chart_palette.length() > 0) {
                           results.put("chart_palette", new String[]{chart_palette.getString(0)});
                        } else {
                           results.put("placeholder_color", "#456");
                        }
                        // Widgets are appended to the existing list, which is never cleared, so a
                        // second successful event would add them again.
                        servicesArray.add(results);
                    }
                    Collections.sort(servicesArray, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject lhs, JSONObject rhs) {
                            try {
                                // Sorts in ascending display_order, so 3 against 1 returns 2 and
                                // the widget with 1 comes first. A widget missing the key compares
                                // as equal.
                                return lhs.getInt("display_order") - rhs.getInt("display_order");
                            } catch (JSONException e) {
                                // Missing display order: treat as equal
                            }
                            return 0;
                        }
                    });

                    // The pager is set only when the layout has widgets. Index 2 is the weekly
                    // range, which matches the range of the request made in onCreate.
                    pager.setAdapter(new SampleFragmentPagerAdapter(getChildFragmentManager(), getActivity()));
                    pager.setCurrentItem(2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        servicesArray = new ArrayList<JSONObject>();
        // Registration happens before the request so that its result event is received.
        EventBus.getDefault().register(this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String token = sharedPref.getString(Constants.TOKEN, "");
        Webservices.getOverview(getActivity(), token, DateUtils.getWeeklyDateForAPI());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_services_tabs, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.viewpager);
        TabLayout tabs = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        tabs.setupWithViewPager(pager);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Adapter for the date range pages
     */
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the length of dateRanges and of tabTitles, because positions index into both.
         */
        final int PAGE_COUNT = 4;
        /**
         * The ranges are computed once, when the adapter is created.
         */
        private String[] dateRanges = { DateUtils.getPastMonthDateForAPI(),
                DateUtils.getMonthlyDateForAPI(),
                DateUtils.getWeeklyDateForAPI(),
                DateUtils.getDailyDateForAPI()
        };
        private String tabTitles[];
        private Context context;

        public SampleFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
            tabTitles = getActivity().getResources().getStringArray(R.array.entries_filters);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a new fragment with its values set before it is attached, so its
            // onCreateView already has the widget list and date range.
            Fragment fragment = new ServicesItemFragment();
            ((ServicesItemFragment) fragment).setInitialValues(servicesArray, dateRanges[position]);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

    }
}
