/*
 * Loads the user's dashboards, shows one section of one dashboard as a list of chart and media
 * cards, and fills each card when its data reply arrives. onCreate requests the dashboard list.
 * The EventDashboardMainFinished handler filters that list, picks a dashboard and requests its
 * details. The EventDashboardFinished handler collects the section keys, gathers the first
 * section's widgets into servicesArray sorted by display_order, and calls setUpTemplate, which
 * rebuilds chartResults with one DashboardData per card. Per-card replies come back as
 * EventServicesDashboardFinished or EventMediaWidgetFinished, keyed by list position, and fill
 * that card's chart fields. The spinner, custom date dialog, filter activity, dashboard list and
 * section dialog all re-enter this path, either by clearing the lists and requesting details again
 * or by calling setUpTemplate on the current servicesArray.
 */
package com.talmetec.tapclicks.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.DateUtils;
import com.talmetec.tapclicks.GraphIcons;
import com.talmetec.tapclicks.NumberUtils;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.activity.FilterActivity;
import com.talmetec.tapclicks.activity.MainActivity;
import com.talmetec.tapclicks.adapters.DashboardAdapter;
import com.talmetec.tapclicks.custom_views.VerticalSpaceItemDecoration;
import com.talmetec.tapclicks.dialogs.CustomDateRangeDialog;
import com.talmetec.tapclicks.events.EventDashboardFinished;
import com.talmetec.tapclicks.events.EventDashboardMainFinished;
import com.talmetec.tapclicks.events.EventMediaWidgetFinished;
import com.talmetec.tapclicks.events.EventServicesDashboardFinished;
import com.talmetec.tapclicks.models.ClientModel;
import com.talmetec.tapclicks.models.DashboardData;
import com.talmetec.tapclicks.services.Webservices;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardsFragment extends Fragment implements DashboardAdapter.OnDashboardClickListener,
		CustomDateRangeDialog.OnDateSelectedListener {

	@SuppressWarnings("unused")
	public static final String TAG = "DashboardsFragment";
	/**
	 * Request code passed to startActivityForResult for FilterActivity and matched again in
	 * onActivityResult.
	 */
	public static final int ACTIVITY_FILTER = 120;
	/**
	 * resultsArray holds the listed dashboards in server order, so a row in the dashboard dialog
	 * is an index into it. servicesArray holds the current section's widget JSON, sorted by
	 * display_order; setUpTemplate rebuilds the cards from it each time the date range changes.
	 */
	private ArrayList<JSONObject> resultsArray, servicesArray;
	/**
	 * Keys of the current dashboard's page.layouts in iteration order. Index 0 is the section
	 * shown first, and a size above one makes the section menu item visible.
	 */
	private ArrayList<String> resultKeyArray;
	private DashboardAdapter mAdapter;
	/**
	 * overrideDashboardId is -1 when unset and is consumed once by the dashboard list handler.
	 * spinnerSelection is -1 until the spinner reports a choice; it keeps the spinner hidden and
	 * lets each fixed range ignore a repeated selection of itself.
	 */
	private int overrideDashboardId = -1, spinnerSelection = -1;
	/**
	 * One DashboardData per card, in adapter order; the per-card events carry an index into this
	 * list. It is handed to DashboardAdapter at construction and is only cleared and refilled in
	 * this class, never reassigned.
	 */
	private ArrayList<DashboardData> chartResults;
	private Spinner spinDate;
	/**
	 * currentDashboardId is compared with each reply's dashboardId to drop replies for other
	 * dashboards. dateRange is the API form of the chosen period, and textRange the display form
	 * restored when the view is recreated.
	 */
	private String currentDashboardId, dateRange, textRange;
	/**
	 * Both flags absorb selections of the custom entry that the spinner reports after the view is
	 * recreated, so the custom date dialog does not reopen on its own.
	 */
	private boolean isBeginning = false, anotherBeginning = false;
	private TextView textViewRange;
	/**
	 * Survives from onDestroyView to the next onCreateView of the same fragment instance; it is
	 * non-null only when the custom range was selected.
	 */
	private Bundle savedState = null;
	/**
	 * Filter chosen in FilterActivity, sent back to it when the filter screen is reopened so it
	 * can start from the current choice.
	 */
	private ClientModel selectedModel;
	private int type;
	/**
	 * The "page" object of the current dashboard; showSectionsDialog and handleNewSection read its
	 * layouts and metadata.
	 */
	private JSONObject dashboardResult;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
		// The lists are created before onCreateView passes chartResults to the adapter, and they
		// live as long as the fragment does.
		resultsArray = new ArrayList<>();
		servicesArray = new ArrayList<>();
		chartResults = new ArrayList<>();
		resultKeyArray = new ArrayList<>();
		// The default period is the past month, which matches spinner entry 0.
		dateRange = DateUtils.getPastMonthDateForAPI();
		// Registration here is paired with unregister in onDestroy, so the onEventMainThread
		// handlers receive events for the whole life of the fragment.
		EventBus.getDefault().register(this);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		String userToken = sp.getString(Constants.TOKEN, "");
		// The reply handler dereferences mAdapter, which onCreateView creates, so it relies on the
		// view having been built before the reply is handled.
		Webservices.getDashboardMain(getActivity(), userToken);
	}

	/**
	 * Handles the results of the EventDashboardMainFinished event triggered when our API call to get
	 * all the dashboards finishes.
	 *
	 * @param event an {@link EventDashboardMainFinished}
	 */
	public void onEventMainThread(EventDashboardMainFinished event) {
		// A failed reply is ignored and the previously loaded lists stay as they were.
		if (event.mOk) {
			chartResults.clear();
			resultsArray.clear();
			try {
				for (int i = 0; i < event.mDashboards.length(); i++) {
					JSONObject jo = event.mDashboards.getJSONObject(i);

					// Only entries with all three keys are considered. The reads of title,
					// reporting_profiles and can_be_listed throw JSONException when their key is
					// missing or has the wrong type; that jumps to the catch, ends the loop and
					// selects no dashboard for this reply.
					if (jo.has("type") && jo.has("display_order") && jo.has("unique_id")) {
						int displayOrder = jo.getInt("display_order");
						String type = jo.getString("type");
						String title = jo.getString("title");
						// The returned array is not used. The call only makes a dashboard without
						// a reporting_profiles array throw.
						jo.getJSONArray("reporting_profiles");
						boolean canBeListed = jo.getBoolean("can_be_listed");
						// Example: type "dash", display_order 3, title "Sales", can_be_listed true
						// is listed. A display_order of 0, or a title such as "Client Overview",
						// excludes the entry.
						if (type.equals("dash") && displayOrder > 0 && !title.contains("Overview") && canBeListed) {
							resultsArray.add(jo);
						}
					}
				}

				// Rebuilds the options menu so onCreateOptionsMenu sees the new list.
				getActivity().invalidateOptionsMenu();

				// The first dashboard that passed the filter is the default. With none listed, only
				// the override can be shown.
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				String userToken = sp.getString(Constants.TOKEN, "");
				// Every listed entry has an id read here; a missing id throws and ends the handler
				// in the catch.
				String id = resultsArray.isEmpty() ? null : resultsArray.get(0).getString("id");

				// The override wins even when no dashboard passed the filter. It is reset so that
				// later reloads fall back to the first listed dashboard.
				if (overrideDashboardId != -1) {
					currentDashboardId = String.valueOf(overrideDashboardId);
					overrideDashboardId = -1;
				} else if (id != null) {
					currentDashboardId = id;
				} else {
					// Nothing can be shown, so no details request is made.
					mAdapter.isEmpty();
					return;
				}

				// Make the call to webservices to get the details for the dashboard just selected
				mAdapter.changeDashboard(currentDashboardId);
				// The reply is handled by the EventDashboardFinished overload, which drops it
				// unless its dashboardId still equals currentDashboardId.
				Webservices.getDashboard(getActivity(), userToken, currentDashboardId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An EventBus method to handle our selected dashboard details download event
	 *
	 * @param eventDashboard the object with the details of the
	 *                       selected dashboard
	 */
	public void onEventMainThread(EventDashboardFinished eventDashboard) {
		// Replies for any other dashboard are dropped, for example when another dashboard was
		// picked from the list while this one was loading.
		if (eventDashboard.mOk && eventDashboard.dashboardId.equals(currentDashboardId)) {
			chartResults.clear();
			try {
				// page and page.layouts are required; a missing one throws, and the catch hides
				// the spinner.
				JSONObject page = eventDashboard.mData.getJSONObject("page");
				JSONObject layouts = page.getJSONObject("layouts");
				// The cast requires the host activity to be MainActivity.
				if (page.has("title")) {
					((MainActivity) getActivity()).setDashboardTitle(page.getString("title"));
				}

				// We store the dashboard result for use with the section dialog if the
				// user wishes to show it
				dashboardResult = page;

				// Add all the sections within the dashboard's layouts to an
				// arraylist so we may make requests later when needed.
				Iterator<String> keys = layouts.keys();
				// Refilled on each reply, so the section menu and dialog always reflect the
				// dashboard most recently loaded.
				resultKeyArray.clear();
				while (keys.hasNext()) {
					String key = keys.next();
					resultKeyArray.add(key);
				}

				// Refresh the menu
				getActivity().invalidateOptionsMenu();

				// Use the widgets of the first section
				JSONObject services = layouts.getJSONObject(resultKeyArray.get(0));
				// page.metadata.chart_palette is required; if it is missing, the whole section
				// fails into the catch.
				JSONObject metadata = page.getJSONObject("metadata");
				JSONArray colors = metadata.getJSONArray("chart_palette");

				// A first section without a widgets key leaves the spinner and adapter as they
				// were.
				if (services.has("widgets")) {
					final JSONObject widgets = services.getJSONObject("widgets");
					Iterator<String> widgetKeys = widgets.keys();
					//We store a JSONArray with all the services/widgets so we may sort it later
					while (widgetKeys.hasNext()) {
						String widgetId = widgetKeys.next();
						JSONObject widget = widgets.getJSONObject(widgetId);

						// This tests the "type" key of the widgets container, not of each widget;
						// when the key is present, every widget is tagged with the container's
						// value.
						if (widgets.has("type")) {
							widget.put("service_chart_type", widgets.getString("type"));
						}

						// Records the map key on the widget object itself, since the object does
						// not otherwise carry it.
						widget.put("widget_id", widgetId);
						// The whole palette is stored on every widget; setUpTemplate reads it back
						// as the card's color_array.
						widget.put("color_palettes", colors);

						// Attach the first color palette to the widget
						if (colors.length() > 0) {
							// chart_palette keeps only the first palette entry. An empty palette
							// instead tags the widget with a placeholder colour.
							widget.put("chart_palette", new String[]{colors.getString(0)});
						} else {
							widget.put("placeholder_color", "#456");
						}
						// Widgets are appended without clearing here. The paths that switch
						// dashboard, filter or section clear servicesArray before requesting new
						// details.
						servicesArray.add(widget);
					}

					// Sort the array
					Collections.sort(servicesArray, new Comparator<JSONObject>() {
						@Override
						public int compare(JSONObject lhs, JSONObject rhs) {
							int a = 0, b = 0;
							try {
								a = lhs.getInt("display_order");
								b = rhs.getInt("display_order");
							} catch (JSONException e) {
								return 0;
							}
							return a - b;
						}
					});

					// A section with widgets shows the range spinner and builds the cards; an
					// empty one hides the spinner and leaves the adapter empty.
					if (!servicesArray.isEmpty()) {
						spinDate.setVisibility(View.VISIBLE);
						setUpTemplate(servicesArray);
					} else {
						spinDate.setVisibility(View.GONE);
						mAdapter.isEmpty();
					}
				}
			} catch (JSONException e) {
				// A malformed page hides the range spinner and leaves the adapter with no cards.
				e.printStackTrace();
				spinDate.setVisibility(View.GONE);
				mAdapter.isEmpty();
			}
		}
	}

	/**
	 * Processes the data of a single chart and updates the corresponding item.
	 *
	 * @param event EventServiceDashboardFinished request for getting chart data
	 */
	public void onEventMainThread(EventServicesDashboardFinished event) {
		// mPosition indexes chartResults. setUpTemplate and the dialogs refill it, so a reply for
		// a card no longer at that position, or no longer shown, is dropped.
		if (event.mPosition >= chartResults.size() || chartResults.get(event.mPosition) != event.mDashboard)
			return;
		// This is the same object the request was made for, because the identity check above
		// passed, so every field written below lands on that card.
		DashboardData result = chartResults.get(event.mPosition);

		// A failed reply, or one for another dashboard, goes to the else branch at the end, which
		// clears the chart fields and still redraws the card.
		if (event.mOk && event.dashboardId.equals(currentDashboardId)) {
			try {
				// The raw feed is kept so onDebugClick can include it in the debug e-mail.
				result.server_feed = event.rawFeed;
				// Working buffers. Each chart type fills the ones it needs and then assigns them
				// to the card's fields.
				ArrayList<Double> chartMetric_yaxis = new ArrayList<>();
				ArrayList<String> chartMetric_xaxis = new ArrayList<>();
				ArrayList<ArrayList<Double>> btwn_yaxis = new ArrayList<>();
				ArrayList<ArrayList<String>> btwn_xaxis = new ArrayList<>();
				ArrayList<Integer> chartMetric_color = new ArrayList<>();
				ArrayList<JSONObject> multi_groupedData = new ArrayList<>();

				// When the second grouping level is log_date, the rows are sorted before any chart
				// is built. Dates are compared as strings, so the order is descending
				// lexicographic order of the log_date text.
				if (result.is_multi_grouped && result.chartMultiGroupMetric.size() > 1) {
					if (result.chartMultiGroupMetric.get(1).getString("grouped_field").equals("log_date")) {
						// A non-empty multi_groupedData later tells the bar and line branches that
						// sorting has already happened; otherwise they copy the rows in reply
						// order.
						for (int i = 0; i < event.mData.length(); i++) {
							multi_groupedData.add(event.mData.getJSONObject(i));
						}

						// Sort the array, newest date first
						Collections.sort(multi_groupedData, new Comparator<JSONObject>() {
							@Override
							public int compare(JSONObject lhs, JSONObject rhs) {
								String a = "";
								String b = "";
								try {
									a = lhs.getString("log_date");
									b = rhs.getString("log_date");
								} catch (JSONException e) {
									return 0;
								}
								return b.compareTo(a);
							}
						});
					}
				}

				// Process the data result according to the chart type
				switch (result.chart_type) {
					case "funnelchart": {
						ArrayList<String> funnelChart_label = new ArrayList<>();
						ArrayList<Double> funnelChart_values = new ArrayList<>();

						// Every row of every metric becomes one funnel step, but colours are added
						// once per metric. With 2 labelled metrics and 3 rows there are 6 labels
						// and values and only 2 colours.
						if (result.chartMetric != null) {
							int counter = 0;
							for (JSONObject resultData : result.chartMetric) {
								if (resultData.has("metric_field")) {
									String metricField = resultData.getString("metric_field");
									for (int chartLength = 0; chartLength < event.mData.length(); chartLength++) {
										JSONObject data = event.mData.getJSONObject(chartLength);
										double valueDouble = 0;
										if (data.has(metricField)) {
											String value = data.getString(metricField);
											// Text with a colon, such as a time, is counted as 0,
											// as is the text "null"; a row that lacks the field
											// also contributes 0.
											if (value.contains(":")) {
												showMaintenanceAlert();
												valueDouble = 0;
											} else if (!value.equals("null")) {
												valueDouble = Double.parseDouble(value);
											}
										}
										if (resultData.has("metric_label")) {
											String label = resultData.getString("metric_label");
											// The step label is the metric label, three spaces,
											// and the value shortened by NumberUtils.
											String valueText = label + "   "
													+ NumberUtils.shortenFormat(valueDouble);
											funnelChart_label.add(valueText);
											funnelChart_values.add(valueDouble);
										}
									}
								}
								// counter is the metric index and does not wrap. A palette shorter
								// than the metric list makes getString throw, which skips the rest
								// of this chart in the catch and leaves the funnel fields
								// unassigned.
								if (result.color_array != null) {
									chartMetric_color.add(Color.parseColor(result.color_array.getString(counter)));
								} else {
									chartMetric_color.add(Color.CYAN);
								}
								counter++;
							}
							result.funnelChart_label = funnelChart_label;
							result.funnelChart_values = funnelChart_values;
							result.chartMetric_color = chartMetric_color;
						}
					}
					break;
					case "barchart": {
						ArrayList<String> btwn_legend = new ArrayList<>();

						if (result.chartMetric != null) {
							// Without multi-grouping, each metric is one bar series, with one
							// point per row and x labels taken from formatted_log_date.
							if (!result.is_multi_grouped) {
								int colorIndex = 0;
								for (JSONObject metrics_object : result.chartMetric) {
									String metric_field = metrics_object.getString("metric_field");
									String metric_format = metrics_object.getString("metric_format");

									//Metric components
									ArrayList<Double> valueAxis = new ArrayList<>();
									ArrayList<String> dateAxis = new ArrayList<>();
									for (int i = 0; i < event.mData.length(); i++) {
										JSONObject data = event.mData.getJSONObject(i);
										// Metrics in "bool" format add no points, but still get a
										// colour, an empty series and a legend entry.
										if (!metric_format.equals("bool") && data.has(metric_field)) {
											String value = data.getString(metric_field);
											double metric_value;
											// A JSON null, read as the text "null", is plotted as 0.
											if (value.contains(":") || value.equals("null")) {
												showMaintenanceAlert();
												metric_value = 0;
											} else {
												metric_value = Double.parseDouble(value);
											}
											// Every row that has the metric must also carry
											// formatted_log_date, or the chart ends in the catch.
											String check = data.getString("formatted_log_date");
											valueAxis.add(metric_value);
											dateAxis.add(check);
										}
									}

									// colorIndex does not wrap here, unlike in the grouped branch,
									// so more metrics than palette entries throws.
									if (result.color_array != null) {
										chartMetric_color.add(Color.parseColor(result.color_array.getString(colorIndex)));
									} else {
										chartMetric_color.add(Color.CYAN);
									}
									btwn_yaxis.add(valueAxis);
									btwn_xaxis.add(dateAxis);
									if (metrics_object.has("metric_label")) {
										btwn_legend.add(metrics_object.getString("metric_label"));
									}
									colorIndex++;
								}
							} else {
								// Grouped bars walk the rows in order. A new stack is closed each
								// time the second-level group value changes, using one reused pair
								// of buffers.
								ArrayList<JSONObject> groupedList = result.chartMultiGroupMetric;
								ArrayList<Double> valueAxis = new ArrayList<>();
								ArrayList<String> dateAxis = new ArrayList<>();

								// Skip charts with more than 1000 rows of data
								if (event.mData.length() <= 1000) {
									// In case the json data isn't sorted
									if (multi_groupedData.size() == 0) {
										// Rows are copied in reply order when the pre-sort above
										// did not apply.
										for (int i = 0; i < event.mData.length(); i++) {
											multi_groupedData.add(event.mData.getJSONObject(i));
										}
									}
									// valueLabel is the legend text of the most recent row;
									// currentBtwnMetric is the second-level group value of the
									// stack being filled.
									String valueLabel = "";
									String currentBtwnMetric = "";
									int colorCount = 0;
									// The outer loop walks the rows and the inner loop the
									// metrics, so the stack-closing checks below run once per
									// metric for each row.
									for (int i = 0; i < multi_groupedData.size(); i++) {
										JSONObject data = multi_groupedData.get(i);
										for (JSONObject resultData : result.chartMetric) {
											String metric_field = resultData.getString("metric_field");
											String metric_format = resultData.getString("metric_format");

											if (!metric_format.equals("bool")) {
												//Metric components
												if (data.has(metric_field)) {
													String value = data.getString(metric_field);
													// Values in datetime or time format add no bar
													// value.
													if (!metric_format.equals("datetime") && !metric_format.equals("time")) {
														// A JSON null, read as the text "null", is plotted as 0.
														valueAxis.add(value.equals("null") ? 0 : Double.parseDouble(value));
													} else {
														showMaintenanceAlert();
													}
												}

												// Axis and legend labels are only built when there
												// are two grouping levels.
												if (groupedList.size() > 1) {
													//Grouped by components
													JSONObject firstGroupedMetric = groupedList.get(0);
													if (firstGroupedMetric.has("grouped_field")) {
														String groupedField = firstGroupedMetric.getString("grouped_field");
														if (groupedField.equals("log_date")) {
															//Check to see if weekly or monthly chart
															String check = data.getString("formatted_log_date");
															// Counts the spaces in formatted_log_date: a label
															// with two spaces gives weeklyCheck 2. Both branches
															// below convert log_date in the same way.
															int origDateLength = check.length();
															int trimDateLength = check.replaceAll(" ", "").length();
															int weeklyCheck = origDateLength - trimDateLength;

															String btwn_day;
															//Weekly charts
															if (weeklyCheck == 2) {
																btwn_day = DateUtils.convertDateForGraph(data.getString("log_date"));
															}
															//Monthly Charts
															else {
																btwn_day = DateUtils.convertDateForGraph(data.getString("log_date"));
															}

															dateAxis.add(btwn_day);
														} else {
															String groupedValue = data.getString(groupedField);
															// Values longer than 7 characters keep the text from
															// index 4 onward plus "...", so "Campaign A" becomes
															// "aign A...".
															if (groupedValue.length() > 7) {
																groupedValue = groupedValue.substring(4) + "...";
															}

															// With more than 10 rows only every tenth row gets a
															// label and the rest get ""; with 10 rows or fewer,
															// this branch adds no axis label.
															if (multi_groupedData.size() > 10) {
																if (i % 10 == 0) {
																	dateAxis.add(groupedValue);
																} else {
																	dateAxis.add("");
																}
															}
														}
													}

													//Legend label of the second grouped field
													JSONObject secondGroupedMetric = groupedList.get(1);
													// The legend entry is "group value: metric label",
													// built from the row's second-level field.
													if (secondGroupedMetric.has("grouped_field")
															&& resultData.has("metric_label")) {
														String group_field = secondGroupedMetric.getString("grouped_field");
														String metric_label = resultData.getString("metric_label");

														//If we are using the log_date as a grouped field
														if (group_field.equals("log_date")) {
															String check = data.getString("formatted_log_date");
															int weeklyCheck = check.length() - check.replaceAll(" ", "").length();
															if (weeklyCheck == 2) {
																String date = DateUtils.convertDateForGraph(data.getString("log_date"));
																valueLabel = date + ": " + metric_label;
															} else {
																String date = DateUtils.convertDateForGraph(data.getString("log_date"));
																valueLabel = date + ": " + metric_label;
															}
														} else {
															String old_label = data.getString(group_field);
															if (old_label.length() > 7) {
																old_label = old_label.substring(4) + "...";
																valueLabel = old_label + ": " + metric_label;
															} else {
																valueLabel = old_label + ": " + metric_label;
															}
															// For a non-date second group, the legend text is
															// also appended to the axis labels.
															dateAxis.add(valueLabel);
														}
													}
												}
											}

											//Should a new bar stack be started?
											if (groupedList.size() <= 1) {
												// With a single grouping level no stack is ever
												// closed, so the bar series list stays empty.
												continue;
											}
											JSONObject secondGroupedMetric = groupedList.get(1);
											// On the last row, the current buffers become the
											// final stack. The buffer lists themselves are added
											// here, not copies.
											if (i + 1 >= multi_groupedData.size()) {
												btwn_legend.add(valueLabel);
												if (result.color_array != null) {
													// The palette wraps: with 3 colours, the fourth
													// stack uses index 0 again.
													if (colorCount >= result.color_array.length()) {
														colorCount = 0;
													}
													chartMetric_color.add(Color.parseColor(result.color_array.getString(colorCount)));
													colorCount++;
												} else {
													chartMetric_color.add(Color.CYAN);
												}
												btwn_yaxis.add(valueAxis);
												btwn_xaxis.add(dateAxis);
												continue;
											}
											JSONObject nextElement = multi_groupedData.get(i + 1);
											JSONObject currentElement = multi_groupedData.get(i);
											// If the second level has no grouped_field, no stack
											// is closed for this row.
											if (!secondGroupedMetric.has("grouped_field")) {
												continue;
											}
											String group_field = secondGroupedMetric.getString("grouped_field");
											String nextBtwnMetric;
											if (group_field.equals("log_date")) {
												if (nextElement.has(group_field)) {
													nextBtwnMetric = String.valueOf(nextElement.getInt(group_field));
												} else {
													nextBtwnMetric = "";
												}
												// currentBtwnMetric is first set from the first row
												// that reaches this point.
												if (currentBtwnMetric.isEmpty() && currentElement.has(group_field)) {
													currentBtwnMetric = String.valueOf(currentElement.getInt(group_field));
												}
											} else {
												nextBtwnMetric = nextElement.getString(group_field);
												if (currentBtwnMetric.isEmpty()) {
													currentBtwnMetric = currentElement.getString(group_field);
												}
											}
											// Example with second-level values A, A, B: at row 1
											// the next value B differs from A, so rows 0 and 1 are
											// closed as one stack and currentBtwnMetric becomes B;
											// row 2 is the last row and closes the second stack.
											if (!currentBtwnMetric.equals(nextBtwnMetric)) {
												btwn_legend.add(valueLabel);
												if (result.color_array != null) {
													if (colorCount >= result.color_array.length()) {
														colorCount = 0;
													}
													chartMetric_color.add(Color.parseColor(result.color_array.getString(colorCount)));
													colorCount++;
												} else {
													chartMetric_color.add(Color.CYAN);
												}

												// Copies are required because valueAxis and dateAxis
												// are cleared and reused for the next stack.
												ArrayList<Double> temp_value = new ArrayList<>();
												ArrayList<String> temp_day = new ArrayList<>();
												temp_value.addAll(valueAxis);
												temp_day.addAll(dateAxis);
												btwn_yaxis.add(temp_value);
												btwn_xaxis.add(temp_day);
												valueAxis.clear();
												dateAxis.clear();
												currentBtwnMetric = nextBtwnMetric;
											}
										}
									}
								}
							}
						}

						// Axis lists and legend are packed into one JSONObject under fixed keys,
						// and the colours are stored alongside on the card.
						JSONObject metric_barChart = new JSONObject();
						metric_barChart.put("barChart_xaxis", btwn_xaxis);
						metric_barChart.put("barChart_yaxis", btwn_yaxis);
						metric_barChart.put("barChart_legends", btwn_legend);
						result.metric_barChart = metric_barChart;
						result.chartMetric_color = chartMetric_color;
					}
					break;
					case "combinationchart": {
						ArrayList<String> btwn_plotType = new ArrayList<>();
						ArrayList<String> btwn_legend = new ArrayList<>();

						if (result.chartMetric != null) {
							// Get the number of bars we have to make
							int bars = result.chartMetric.size() / 2;

							// Populate arraylist with the names of the metrics we wish to display
							// in the graph as bars
							ArrayList<String> barMetrics = new ArrayList<>();
							// Bars are matched by metric_field, so a later metric with the same
							// field as a bar metric is also drawn as a bar.
							for (int i = 0; i < bars; i++) {
								String metricField = result.chartMetric.get(i).getString("metric_field");
								barMetrics.add(metricField);
							}

							result.chartMetric.get(0).getString("metric_field");

							int colorIndex = 0;
							for (JSONObject resultData : result.chartMetric) {
								ArrayList<Double> valueAxis = new ArrayList<>();
								ArrayList<String> temp_xaxis = new ArrayList<>();

								if (resultData.has("metric_field")) {
									String metricField = resultData.getString("metric_field");

									// Check if we are appending stacked or line values
									if (barMetrics.contains(metricField)) {
										btwn_plotType.add("bar");
									} else {
										btwn_plotType.add("line");
									}

									//Metric components
									for (int i = 0; i < event.mData.length(); i++) {
										JSONObject data = event.mData.getJSONObject(i);
										double metric_value = 0;
										if (data.has(metricField)) {
											String value = data.getString(metricField);
											// This tests contains("null") rather than equality;
											// either match, or a colon, plots 0.
											if (value.contains(":") || value.contains("null")) {
												showMaintenanceAlert();
												metric_value = 0;
											} else {
												metric_value = Double.parseDouble(value);
											}
										}
										// Each row adds a point and an x label even when the
										// metric is missing, so every series has one point per
										// row.
										String check = data.getString("formatted_log_date");
										valueAxis.add(metric_value);
										temp_xaxis.add(check);
									}
								}

								if (result.color_array != null) {
									chartMetric_color.add(Color.parseColor(result.color_array
											.getString(colorIndex)));
								} else {
									chartMetric_color.add(Color.CYAN);
								}

								btwn_yaxis.add(valueAxis);
								btwn_xaxis.add(temp_xaxis);
								// metric_label is required here; setUpTemplate only keeps metrics
								// with a non-empty label.
								btwn_legend.add(resultData.getString("metric_label"));
								colorIndex++;
							}
						}
						JSONObject metric_comboChart = new JSONObject();
						metric_comboChart.put("labels", btwn_legend);
						metric_comboChart.put("comboChart_xaxis", btwn_xaxis);
						metric_comboChart.put("comboChart_yaxis", btwn_yaxis);
						metric_comboChart.put("comboChart_plotType", btwn_plotType);
						result.metric_comboChart = metric_comboChart;
						result.chartMetric_color = chartMetric_color;
					}
					break;
					case "linechart": {
						if (result.chartMetric != null) {
							// Grouped lines split the rows into one line per second-level group
							// value, using reused buffers like the grouped bar branch.
							if (result.is_multi_grouped) {
								ArrayList<JSONObject> groupedList = result.chartMultiGroupMetric;
								ArrayList<String> btwn_legend = new ArrayList<>();
								ArrayList<Double> chartMetric_value = new ArrayList<>();
								// Holds the x labels of the line being filled.
								ArrayList<String> levelThreeMetric = new ArrayList<>();

								// Skip charts with more than 1000 rows of data
								if (event.mData.length() <= 1000) {
									// In case the json data isn't sorted
									if (multi_groupedData.size() == 0) {
										for (int i = 0; i < event.mData.length(); i++) {
											multi_groupedData.add(event.mData.getJSONObject(i));
										}
									}

									String currentBtwnMetric = "";
									int colorCount = 0;
									for (int i = 0; i < multi_groupedData.size(); i++) {
										JSONObject data = multi_groupedData.get(i);
										for (JSONObject resultData : result.chartMetric) {
											//Metric components
											String metric_field = resultData.getString("metric_field");
											// Colon values are skipped entirely, while the x label
											// below is still added, so a line's x and y lists can
											// differ in length.
											if (data.has(metric_field)) {
												String value = data.getString(metric_field);
												if (value.contains(":")) {
													showMaintenanceAlert();
												} else {
													// A JSON null, read as the text "null", is plotted as 0.
													chartMetric_value.add(value.equals("null") ? 0 : Double.parseDouble(value));
												}
											}

											//Grouped by components
											if (groupedList.size() > 1) {
												JSONObject firstGroupedMetric = groupedList.get(0);
												if (firstGroupedMetric.has("grouped_field")) {
													String groupedField = firstGroupedMetric.getString("grouped_field");
													// Both date branches convert log_date in the same
													// way.
													if (groupedField.equals("log_date")) {
														String btwn_day3 = data.getString("formatted_log_date");
														int checkAgainst = btwn_day3.length() - btwn_day3
																.replaceAll(" ", "").length();
														if (checkAgainst == 2) {
															levelThreeMetric.add(DateUtils.convertDateForGraph(data
																	.getString("log_date")));
														} else {
															levelThreeMetric.add(DateUtils.convertDateForGraph(data
																	.getString("log_date")));
														}
													} else {
														String groupedValue = data.getString(groupedField);
														if (groupedValue.length() > 7) {
															levelThreeMetric.add(groupedValue.substring(4) + "...");
														} else {
															levelThreeMetric.add(groupedValue);
														}
													}
												}
											}

											// With one grouping level no line is closed, so the
											// line series list stays empty.
											if (groupedList.size() <= 1) {
												continue;
											}
											JSONObject secondGroupedMetric = groupedList.get(1);

											// Last row: close the current line
											if (i + 1 >= multi_groupedData.size()) {
												// On the last row, the legend is the bare group
												// value, without a metric label, and the live
												// buffers are added rather than copies.
												btwn_legend.add(currentBtwnMetric);
												if (result.color_array != null) {
													if (colorCount >= result.color_array.length()) {
														colorCount = 0;
													}
													chartMetric_color.add(Color.parseColor(result.color_array
															.getString(colorCount)));
													colorCount++;
												} else {
													chartMetric_color.add(Color.CYAN);
												}
												btwn_yaxis.add(chartMetric_value);
												btwn_xaxis.add(levelThreeMetric);
												continue;
											}

											JSONObject nextElement = multi_groupedData.get(i + 1);
											JSONObject currentElement = multi_groupedData.get(i);
											if (!(secondGroupedMetric.has("grouped_field")
													&& resultData.has("metric_label"))) {
												continue;
											}
											String group_field = secondGroupedMetric.getString("grouped_field");
											String metric_label = resultData.getString("metric_label");
											String nextBtwnMetric;

											// Example with second-level values A, A, B and one
											// metric: row 0 sets currentBtwnMetric to A and closes
											// its one point under "A: label"; row 1 sees B next
											// and closes under "B: label"; row 2 closes the rest
											// under "B".
											if (group_field.equals("log_date")) {
												if (nextElement.has(group_field)) {
													nextBtwnMetric = String.valueOf(nextElement.getInt(group_field));
												} else {
													nextBtwnMetric = "";
												}
												// The first time a group value is read, the legend
												// and colour are added, and whatever has been
												// buffered so far is closed as its own line.
												if (currentBtwnMetric.isEmpty() && currentElement.has(group_field)) {
													currentBtwnMetric = String.valueOf(currentElement.getInt(group_field));
													btwn_legend.add(currentBtwnMetric + ": " + metric_label);
													if (result.color_array != null) {
														if (colorCount >= result.color_array.length()) {
															colorCount = 0;
														}
														chartMetric_color.add(Color.parseColor(result.color_array
																.getString(colorCount)));
														colorCount++;
													} else {
														chartMetric_color.add(Color.CYAN);
													}
													ArrayList<Double> temp_value = new ArrayList<>();
													ArrayList<String> temp_day = new ArrayList<>();
													temp_value.addAll(chartMetric_value);
													temp_day.addAll(levelThreeMetric);
													btwn_yaxis.add(temp_value);
													btwn_xaxis.add(temp_day);
													chartMetric_value.clear();
													levelThreeMetric.clear();
												}
											} else {
												nextBtwnMetric = nextElement.getString(group_field);
												if (currentBtwnMetric.isEmpty()) {
													currentBtwnMetric = currentElement.getString(group_field);
													btwn_legend.add(currentBtwnMetric + ": " + metric_label);
													if (result.color_array != null) {
														if (colorCount >= result.color_array.length()) {
															colorCount = 0;
														}
														chartMetric_color.add(Color.parseColor(result.color_array
																.getString(colorCount)));
														colorCount++;
													} else {
														chartMetric_color.add(Color.CYAN);
													}
													ArrayList<Double> temp_value = new ArrayList<>();
													ArrayList<String> temp_day = new ArrayList<>();
													temp_value.addAll(chartMetric_value);
													temp_day.addAll(levelThreeMetric);
													btwn_yaxis.add(temp_value);
													btwn_xaxis.add(temp_day);
													chartMetric_value.clear();
													levelThreeMetric.clear();
												}
											}

											// A new legend entry starts when the grouped value changes
											if (currentBtwnMetric.equals(nextBtwnMetric)) {
												continue;
											}
											// A series is only flushed, with its colour, when it
											// has buffered points, so a group change straight
											// after a flush adds no empty series.
											if (chartMetric_value.size() > 0) {
												if (result.color_array != null) {
													if (colorCount >= result.color_array.length()) {
														colorCount = 0;
													}
													chartMetric_color.add(Color.parseColor(result.color_array
															.getString(colorCount)));
													colorCount++;
												} else {
													chartMetric_color.add(Color.CYAN);
												}
												btwn_legend.add(nextBtwnMetric + ": " + metric_label);
												ArrayList<Double> temp_value = new ArrayList<>();
												ArrayList<String> temp_day = new ArrayList<>();
												temp_value.addAll(chartMetric_value);
												temp_day.addAll(levelThreeMetric);
												btwn_yaxis.add(temp_value);
												btwn_xaxis.add(temp_day);
												chartMetric_value.clear();
												levelThreeMetric.clear();
											}
											// The group value moves on even when nothing was
											// buffered to close.
											currentBtwnMetric = nextBtwnMetric;
										}
									}
								}
								// Replaces the legend list set by setUpTemplate with the
								// group-based legends.
								result.chartMetric_legend = btwn_legend;
							} else {
								// Without grouping, each metric is one line with a point for every
								// row; missing, colon, "null" or unparseable values stay 0.
								int colorIndex = 0;
								for (JSONObject resultData : result.chartMetric) {
									//Metric components
									ArrayList<Double> metric_value = new ArrayList<>();
									ArrayList<String> metric_day = new ArrayList<>();

									if (resultData.has("metric_field")) {
										String metric_field = resultData.getString("metric_field");
										for (int i = 0; i < event.mData.length(); i++) {
											JSONObject data = event.mData.getJSONObject(i);
											double value = 0;
											if (data.has(metric_field)) {
												String temp_check = data.getString(metric_field);
												if (temp_check.contains(":") || temp_check.contains("null")) {
													showMaintenanceAlert();
												} else {
													// A non-numeric value is caught here, leaving that
													// point at 0 instead of ending the chart.
													try {
														value = Double.parseDouble(temp_check);
													} catch (NumberFormatException e) {
														e.printStackTrace();
													}
												}
											}

											String check = data.getString("formatted_log_date");
											metric_value.add(value);
											metric_day.add(check);
										}
									}

									if (result.color_array != null) {
										chartMetric_color.add(Color.parseColor(result.color_array
												.getString(colorIndex)));
									} else {
										chartMetric_color.add(Color.CYAN);
									}

									btwn_yaxis.add(metric_value);
									btwn_xaxis.add(metric_day);
									colorIndex++;
								}
							}
						}
						// Assigned even when chartMetric is null, in which case the card gets
						// empty lists.
						result.metric_lineGraph_xaxis = btwn_xaxis;
						result.metric_lineGraph_yaxis = btwn_yaxis;
						result.chartMetric_color = chartMetric_color;
					}
					break;
					case "piechart": {
						if (result.chartMetric != null) {
							// Any data view other than trafficsources gives one slice per metric,
							// holding the sum of all its rows.
							if (!result.metric_data_view.equals("trafficsources")) {
								int arraySize = 0;
								for (JSONObject metrics_object : result.chartMetric) {
									if (metrics_object.has("metric_field")
											&& metrics_object.has("metric_format")) {
										String metric_field = metrics_object.getString("metric_field");
										String metric_format = metrics_object.getString("metric_format");
										double metric_value = 0;
										// groupColor restarts at 0 for each metric.
										int groupColor = 0;

										for (int i = 0; i < event.mData.length(); i++) {
											JSONObject data = event.mData.getJSONObject(i);
											if (data.has(metric_field)) {
												String value = data.getString(metric_field);
												if (!metric_format.equals("string") && !value.equals("null")) {
													double rowValue = Double.parseDouble(value);
													metric_value = metric_value + rowValue;
													// With exactly one metric and a non-empty first
													// group name, each row also becomes its own labelled
													// slice. Rows 10, 20 and 30 give y values 10, 20, 30
													// and then the total 60, with three labels and four
													// colours.
													if (result.chartMetric.size() == 1 && (result.groupbyName != null
															&& !result.groupbyName[0].equals(""))) {
														String valueText = data.getString(result.groupbyName[0]) + "   "
																+ NumberUtils.shortenFormat(rowValue);
														chartMetric_xaxis.add(valueText);
														chartMetric_yaxis.add(rowValue);
														if (result.color_array != null) {
															// The palette wraps around, as for the slices below.
															if (groupColor >= result.color_array.length()) {
																groupColor = 0;
															}
															chartMetric_color.add(Color.parseColor(result.color_array
																	.getString(groupColor)));
														} else {
															chartMetric_color.add(Color.CYAN);
														}
														groupColor++;
													}
												}
											}
										}

										// The metric total is always appended; for "string" format
										// it stays 0.
										chartMetric_yaxis.add(metric_value);

										// arraySize wraps across metrics, so the slice colours
										// cycle through the palette.
										if (result.color_array != null) {
											if (arraySize >= result.color_array.length()) {
												arraySize = 0;
											}
											chartMetric_color.add(Color.parseColor(result.color_array.getString
													(arraySize)));
											arraySize++;
										} else {
											chartMetric_color.add(Color.CYAN);
										}
										// Totals are labelled only when there is more than one
										// metric.
										if (metrics_object.has("metric_label") && !metric_format
												.equals("string") && result.chartMetric.size() > 1) {
											String label = metrics_object.getString("metric_label");
											String valueText = label + "   "
													+ NumberUtils.shortenFormat(metric_value);
											chartMetric_xaxis.add(valueText);
										}
									}
								}
							} else if (result.chartGroupedMetric != null
									&& result.chartGroupedMetric.has("metric_field")) {
								String groupedField = result.chartGroupedMetric.getString("metric_field");
								int colorCounter = 0;
								int arraySize = 0;
								for (JSONObject metrics_object : result.chartMetric) {
									if (metrics_object.has("metric_field")
											&& metrics_object.has("metric_format")) {
										String metric_field = metrics_object.getString("metric_field");
										String metric_format = metrics_object.getString("metric_format");

										for (int i = 0; i < event.mData.length(); i++) {
											JSONObject data = event.mData.getJSONObject(i);
											if (data.has(metric_field)) {
												String value = data.getString(metric_field);
												// A JSON null, read as the text "null", gives no slice.
												if (!metric_format.equals("string") && !value.equals("null")) {
													double metric_value = Double.parseDouble(value);
													chartMetric_yaxis.add(metric_value);
													String shortValue = NumberUtils.shortenFormat(metric_value);
													// Date groups are labelled with the converted
													// log_date. colorCounter counts the metrics already
													// processed, so from the third metric on, labels
													// also include the metric field.
													if (!shortValue.isEmpty() && groupedField.equals("log_date")) {
														String cleanLog = DateUtils.convertDateForGraph(data
																.getString("log_date"));
														String temp = cleanLog + " " + shortValue;
														if (colorCounter > 1) {
															temp = cleanLog + ": " + metric_field + " " + shortValue;
														}
														chartMetric_xaxis.add(temp);
													} else if (data.has(groupedField) && !shortValue.isEmpty()) {
														String groupedValue = data.getString(groupedField);
														String temp = groupedValue + " " + shortValue;
														if (colorCounter > 1) {
															temp = groupedValue + ": " + metric_field + " " + shortValue;
														}
														chartMetric_xaxis.add(temp);
													}

													if (result.color_array != null) {
														if (arraySize >= result.color_array.length()) {
															arraySize = 0;
														}
														chartMetric_color.add(Color.parseColor(result.color_array
																.getString(arraySize)));
														arraySize++;
													} else {
														chartMetric_color.add(Color.CYAN);
													}
												}
											}
										}
									}
									colorCounter++;
								}
							}
						}
						result.metric_pieChart_xaxis = chartMetric_xaxis;
						result.metric_pieChart_yaxis = chartMetric_yaxis;
						result.chartMetric_color = chartMetric_color;
					}
					break;
					case "gaugechart": {
						String metric_data_format = "";
						if (result.chartMetric != null) {
							int counter = 0;
							for (JSONObject resultData : result.chartMetric) {
								// Metrics in "string" format are skipped. Reading metric_format
								// throws if it is absent, which ends the chart in the catch.
								if (resultData.has("metric_field")
										&& !resultData.getString("metric_format").equals("string")) {
									String metric_field = resultData.getString("metric_field");
									double metric_value = 0;
									int colorIndex = 0;

									for (int i = 0; i < event.mData.length(); i++) {
										JSONObject data = event.mData.getJSONObject(i);
										if (data.has(metric_field)) {
											String value = data.getString(metric_field);
											if (value.contains(":") || value.equals("null")) {
												showMaintenanceAlert();
											} else {
												double rowValue = Double.parseDouble(value);
												metric_value = metric_value + rowValue;
												// With group names, each row becomes its own entry,
												// labelled from the row field named
												// groupbyName[counter], where counter is the
												// metric's index.
												if (result.groupbyName != null && !result.groupbyName[0].equals("")) {
													String valueText = data.getString(result.groupbyName[counter]) + "   "
															+ NumberUtils.shortenFormat(rowValue);
													chartMetric_xaxis.add(valueText);
													chartMetric_yaxis.add(rowValue);

													// The chart's format comes from the metric at index
													// 1; with fewer than two metrics it stays "".
													if (counter == 1) {
														metric_data_format = resultData.getString("metric_format");
													}

													if (result.color_array != null) {
														chartMetric_color.add(Color.parseColor(result.color_array
																.getString(colorIndex)));
													} else {
														chartMetric_color.add(Color.CYAN);
													}
													colorIndex++;
												}
											}
										}
									}

									// The total entry is only added when the card has no grouping;
									// its label is the shortened value and the metric label joined
									// by ";".
									if (resultData.has("metric_label") && result.groupby == null) {
										if (result.color_array != null) {
											chartMetric_color.add(Color.parseColor(result.color_array
													.getString(counter)));
										} else {
											chartMetric_color.add(Color.CYAN);
										}
										String label = resultData.getString("metric_label");
										chartMetric_xaxis.add(NumberUtils.shortenFormat(metric_value)
												+ ";" + label);
										chartMetric_yaxis.add(metric_value);
										if (counter == 1) {
											metric_data_format = resultData.getString("metric_format");
										}
									}
									counter++;
								}
							}
						}
						// Stored even when empty, replacing any earlier format on the card.
						result.metric_format = metric_data_format;
						result.metric_pieChart_xaxis = chartMetric_xaxis;
						result.metric_pieChart_yaxis = chartMetric_yaxis;
						result.chartMetric_color = chartMetric_color;
					}
					break;
					case "datagrid": {
						ArrayList<String> labelsArray = new ArrayList<>();
						ArrayList<String> fieldsArray = new ArrayList<>();
						ArrayList<String> formatsArray = new ArrayList<>();
						if (result.chartMetric != null) {
							for (JSONObject data : result.chartMetric) {
								// Metrics without a label are left out, so the three lists stay
								// aligned for metrics built by setUpTemplate.
								if (data.has("metric_label")) {
									labelsArray.add(data.getString("metric_label"));

									if (data.has("metric_field")) {
										fieldsArray.add(data.getString("metric_field"));
									}

									if (data.has("metric_format")) {
										formatsArray.add(data.getString("metric_format"));
									}
								}
							}

							// Create the grid metric object
							JSONObject metricDatagridObject = new JSONObject();
							metricDatagridObject.put("datagrid_labels", labelsArray);
							metricDatagridObject.put("datagrid_fields", fieldsArray);
							metricDatagridObject.put("datagrid_formats", formatsArray);
							// The raw rows are handed over unchanged, and the grid object is
							// stored in the metric_barChart field.
							metricDatagridObject.put("datagrid_values", event.mData);

							result.metric_barChart = metricDatagridObject;
							result.chartMetric_color = chartMetric_color;
						}
					}
					break;
					case "bignumber": {
						// One list of value texts shared by all metrics and all their rows.
						ArrayList<String> valueLabels = new ArrayList<>();

						if (result.chartMetric != null) {
							for (JSONObject metrics_object : result.chartMetric) {
								if (!metrics_object.has("metric_field")) {
									continue;
								}
								String metric_field = metrics_object.getString("metric_field");

								for (int i = 0; i < event.mData.length(); i++) {
									JSONObject data = event.mData.getJSONObject(i);
									if (data.has(metric_field)) {
										String value = data.getString(metric_field);
										// The text "null" is kept as a marker so the label check
										// below can see it.
										if (value.equals("null")) {
											valueLabels.add("null");
										} else {
											String metric_format = metrics_object.getString("metric_format");
											// "percent" adds a "%" suffix and "currency" a "$"
											// prefix. Any other format falls back to the raw text
											// when it does not parse as a number.
											switch (metric_format) {
												case "percent":
													valueLabels.add(NumberUtils.shortenFormat(Double
															.parseDouble(value)) + "%");
													break;
												case "currency":
													valueLabels.add("$" + NumberUtils.shortenFormat(Double
															.parseDouble(value)));
													break;
												default:
													try {
														valueLabels.add(NumberUtils.shortenFormat(Double
																.parseDouble(value)));
													} catch (NumberFormatException e) {
														valueLabels.add(value);
													}
													break;
											}
										}
									}
								}

								// Only label metrics whose last value is not null
								if (metrics_object.has("metric_label") && !valueLabels.isEmpty()
										&& !valueLabels.get(valueLabels.size() - 1).equals("null")) {
									// This checks the last entry of the shared list, which belongs
									// to an earlier metric if this metric added no values.
									chartMetric_xaxis.add(metrics_object.getString("metric_label"));
								}
							}
						}

						// Big numbers use only the first palette colour.
						if (result.color_array != null) {
							chartMetric_color.add(Color.parseColor(result.color_array.getString(0)));
						} else {
							chartMetric_color.add(Color.CYAN);
						}
						JSONObject metric_basicChart = new JSONObject();
						metric_basicChart.put("title_label", chartMetric_xaxis);
						metric_basicChart.put("value_label", valueLabels);
						result.metric_basicChart = metric_basicChart;
						result.chartMetric_color = chartMetric_color;
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Clears the chart fields so the card no longer shows data from an earlier reply.
			result.metric_barChart = null;
			result.metric_comboChart = null;
			result.metric_lineGraph_xaxis = null;
			result.metric_lineGraph_yaxis = null;
			result.metric_pieChart_xaxis = null;
			result.metric_pieChart_yaxis = null;
		}

		chartResults.set(event.mPosition, result);
		// Redraws the card for both success and failure.
		mAdapter.notifyItemChanged(event.mPosition);
	}

	/**
	 * Processes the content of a single media widget and updates the corresponding item.
	 *
	 * @param event the media widget request result
	 */
	public void onEventMainThread(EventMediaWidgetFinished event) {
		// A reply for a card no longer at its position, or no longer shown, is dropped. Only a
		// failed reply leaves the item untouched and skips the redraw.
		if (event.mPosition >= chartResults.size() || chartResults.get(event.mPosition) != event.mDashboard)
			return;
		// This is the same object the media request was made for.
		DashboardData result = chartResults.get(event.mPosition);

		if (event.mOk) {
			try {
				// A reply without JSON falls back to its plain text, which is shown as HTML.
				if (event.mData != null) {
					result.server_feed = event.rawFeed;
					JSONObject metadata = event.mData.getJSONObject("metadata");
					String mediaContent = metadata.getString("content");
					if (mediaContent.contains("src=")) {
						String[] words = mediaContent.split(" ");
						for (String srcText : words) {
							if (srcText.contains("www.")) {
								srcText = srcText.replace("src=", "").replace("\\\\", "").replace("\"", "");
								// A value already containing "https" is kept; otherwise every
								// "http" becomes "https". A value with neither gets an "https:"
								// prefix.
								if (srcText.contains("https")) {
									result.metric_media_url = srcText;
								} else if (srcText.contains("http")) {
									srcText = srcText.replace("http", "https");
									result.metric_media_url = srcText;
								} else {
									srcText = "https:" + srcText;
									result.metric_media_url = srcText;
								}
								break;
							}
						}
						if (result.metric_media_url == null) {
							result.metric_media_html = mediaContent;
						}
					} else {
						result.metric_media_html = mediaContent;
					}
				} else {
					result.metric_media_html = event.mDataText;
				}
				// The redraw happens only on success; a JSON error leaves the card as it was.
				mAdapter.notifyItemChanged(event.mPosition);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_services, container, false);
		// The range text is written when a range is chosen and restored below after recreation.
		textViewRange = (TextView) view.findViewById(R.id.textViewRange);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner, getActivity
				().getResources().getStringArray(R.array.entries_filters));
		adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);

		// 16 dp converted to pixels: at density 2.0 this is 32 px, used as the gap between cards.
		int verticalSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
				.getDisplayMetrics());

		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.services_recycler);
		spinDate = (Spinner) view.findViewById(R.id.services_spinner);

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(getActivity(), verticalSpace, 0));
		// The adapter receives the current range and dashboard id; later changes reach it through
		// changeDateRange and changeDashboard.
		mAdapter = new DashboardAdapter(getActivity(), recyclerView, chartResults, this, dateRange, currentDashboardId);
		recyclerView.setAdapter(mAdapter);
		spinDate.setAdapter(adapter);

		// Restores the custom-range flags saved in onDestroyView so that the spinner's reports of
		// entry 4 after recreation do not open the dialog.
		if (savedState != null) {
			isBeginning = savedState.getBoolean("started");
			anotherBeginning = true;
		}

		// spinnerSelection guards each fixed range, so re-reporting the current entry does not
		// rebuild the cards. The -1 starting value lets the first report of entry 0 through.
		spinDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						if (spinnerSelection != 0) {
							spinnerSelection = 0;
							dateRange = DateUtils.getPastMonthDateForAPI();
							textRange = DateUtils.getPastMonthDateForTextView();
							textViewRange.setText(textRange);
							// Rebuilds the cards from the current section's widgets with the new
							// range.
							setUpTemplate(servicesArray);
						}
						break;
					case 1:
						if (spinnerSelection != 1) {
							spinnerSelection = 1;
							dateRange = DateUtils.getMonthlyDateForAPI();
							textRange = DateUtils.getMonthlyDateForTextView();
							textViewRange.setText(textRange);
							setUpTemplate(servicesArray);
						}
						break;
					case 2:
						if (spinnerSelection != 2) {
							spinnerSelection = 2;
							dateRange = DateUtils.getWeeklyDateForAPI();
							textRange = DateUtils.getWeeklyDateForTextView();
							textViewRange.setText(textRange);
							setUpTemplate(servicesArray);
						}
						break;
					case 3:
						if (spinnerSelection != 3) {
							spinnerSelection = 3;
							dateRange = DateUtils.getDailyDateForAPI();
							textRange = DateUtils.getDailyDateForTextView();
							textViewRange.setText(textRange);
							setUpTemplate(servicesArray);
						}
						break;
					case 4:
						// Both flags are true after a restore, so the first two reports of entry 4
						// are absorbed and the third opens the dialog. Without a restore, the
						// dialog opens at once, and its chosen range is handled in onDateSelected.
						spinnerSelection = 4;
						if (isBeginning || anotherBeginning) {
							if (isBeginning) {
								isBeginning = false;
							} else {
								anotherBeginning = false;
							}
						} else {
							CustomDateRangeDialog cdialog;
							cdialog = new CustomDateRangeDialog();
							cdialog.show(getChildFragmentManager(), "CustomDate");
						}
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The spinner stays hidden until a range is reported or a section with widgets is shown.
		if (spinnerSelection == -1) {
			spinDate.setVisibility(View.GONE);
		}
		// Re-displays the chosen range when the view is recreated.
		if (textRange != null) {
			textViewRange.setText(textRange);
		}
		return view;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate.
		super.onDestroy();
		// Remove the event bus registered to this fragment
		EventBus.getDefault().unregister(this);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the custom range is remembered across view recreation; any other selection clears
		// the saved state.
		if (spinnerSelection == 4) {
			savedState = saveState();
		} else {
			savedState = null;
		}
	}

	/**
	 * saves spinner selection if custom range is selected
	 *
	 * @return bundle of custom range state
	 */
	private Bundle saveState() {
		// The bundle only holds the "started" flag, which onCreateView reads back into
		// isBeginning.
		Bundle state = new Bundle();
		state.putBoolean("started", true);

		return state;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful filter result triggers a reload.
		if (requestCode == ACTIVITY_FILTER && resultCode == Activity.RESULT_OK) {
			// A result without both extras clears the filter and hides its banner.
			selectedModel = null;
			Bundle bundle = data.getExtras();
			if (bundle != null && bundle.containsKey(FilterActivity.EXTRA_MODEL)
					&& bundle.containsKey(FilterActivity.EXTRA_TYPE)) {
				type = bundle.getInt(FilterActivity.EXTRA_TYPE);
				selectedModel = bundle.getParcelable(FilterActivity.EXTRA_MODEL);
			}

			// The cast requires the host activity to be MainActivity.
			if (selectedModel != null) {
				((MainActivity) getActivity()).setFilter(getString(R.string.text_viewing_filter,
						selectedModel.getName()));
			} else {
				((MainActivity) getActivity()).hideFilter();
			}

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			String userToken = sp.getString(Constants.TOKEN, "");

			// The lists are cleared before the request so that the details reply rebuilds
			// servicesArray for the current dashboard and the adapter shows loading meanwhile.
			servicesArray.clear();
			chartResults.clear();
            mAdapter.setLoading();
            mAdapter.changeDashboard(currentDashboardId);
			Webservices.getDashboard(getActivity(), userToken, currentDashboardId);
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// resultsArray is assigned in onCreate and never set to null in this class, so the
		// dashboard menu is inflated on every call.
		if (resultsArray != null) {
			inflater.inflate(R.menu.dashboard_menu, menu);
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// While impersonating, the impersonated user type is lowercased and defaults to "client";
		// otherwise the stored type is compared as it is.
		boolean isImpersonating = sp.getBoolean(Constants.IS_IMPERSONATING, false);
		String userType;
		if (isImpersonating) {
			userType = PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getString(Constants.IMPERSONATING_USER_TYPE, "client").toLowerCase();
		} else {
			userType = PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getString(Constants.USER_TYPE, "client");
		}

		// Client users cannot open the filter screen.
		if (userType.equals("client")) {
			menu.findItem(R.id.action_filter).setVisible(false);
		}

		// Toggle the section selection dialog button appearance according to the status
		if (resultKeyArray.size() > 1) {
			MenuItem showSections = menu.findItem(R.id.action_section_menu);
			showSections.setVisible(true);
		} else {
			MenuItem showSections = menu.findItem(R.id.action_section_menu);
			showSections.setVisible(false);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_dashboard_menu) {
			if (resultsArray != null) {
				showDashboardListDialog();
			}
			// Only the dashboard item returns true directly; the filter and section items fall
			// through to the superclass result.
			return true;
		} else if (item.getItemId() == R.id.action_filter) {
			Intent it = new Intent(getActivity(), FilterActivity.class);
			// The current filter is passed so the filter screen can show it.
			if (selectedModel != null) {
				it.putExtra(FilterActivity.EXTRA_TYPE, type);
				it.putExtra(FilterActivity.EXTRA_MODEL, selectedModel);
			}
			startActivityForResult(it, ACTIVITY_FILTER);
		//We display the dialog used to select a single dashboard section and load its widgets/services
		} else if (item.getItemId() == R.id.action_section_menu) {
			showSectionsDialog();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDashboardClick(int view) {

	}

	/**
	 * Lets a debug user e-mail the API, parameters and feed of a widget.
	 *
	 * @param position the position of the dashboard widget
	 */
	@Override
	public void onDebugClick(int position) {
		// Available only to users whose stored IS_DEBUG flag is true.
		Context context = getActivity().getApplicationContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean debugUser = sp.getBoolean(Constants.IS_DEBUG, false);

		if (debugUser) {
			// Get the dashboard object
			DashboardData dashboardData = chartResults.get(position);

			// All three server fields must be present; server_feed is set by the per-card handlers
			// only after a successful reply.
			if (dashboardData.server_api != null && dashboardData.server_feed != null &&
					dashboardData.server_parameters != null) {
				// Concatenate all the elements into a string to send in an email body
				String emailBody = getString(R.string.text_debug_email, dashboardData.server_api,
						dashboardData.server_parameters, dashboardData.server_feed);
				// ACTION_SENDTO with a mailto: URI limits the choice to e-mail apps, and
				// resolveActivity avoids starting an intent that no app handles.
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_TEXT, emailBody);
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		}
	}


	/**
	 * Shows the card's data view name in a small popup anchored to the tapped icon.
	 */
	@Override
	public void onIconClicked(View v, int position) {
		// Get the dashboard object
		DashboardData dashboardData = chartResults.get(position);

		// Simply generate a popup window if we have a data source
		if (dashboardData.data_source != null) {
			// Generate the popup view
			PopupWindow popupWindow = new PopupWindow(getActivity());
			LayoutInflater layoutInflater = getLayoutInflater();
			View customPopupView = layoutInflater.inflate(R.layout.popup_data_source, null);
			popupWindow.setContentView(customPopupView);
			TextView dataSourceTextView = (TextView) customPopupView.findViewById(R.id.text_popup);
			dataSourceTextView.setText(dashboardData.data_source);

			// Set the height and the width of the popup view
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

			// Outside-touchable and focusable let a tap elsewhere or the back key close the popup.
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);

			int verticalOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
					getResources().getDisplayMetrics());
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			// The popup drops below the icon, raised by 16 dp so it overlaps the icon slightly.
			popupWindow.showAsDropDown(v, 0, -verticalOffset);
		}
	}


	@Override
	public void onDateSelected(Calendar firstCalendar, Calendar secondCalendar) {
		// Applies the custom range chosen in the dialog and rebuilds the cards from the current
		// section's widgets.
		dateRange = DateUtils.getCustomRange(firstCalendar, secondCalendar);
		textRange = DateUtils.getCustomRangeForTextView(firstCalendar, secondCalendar);
		textViewRange.setText(textRange);
		setUpTemplate(servicesArray);
	}

	/**
	 * iterates through each JSON result and seperates each service/chart into
	 * individual {@link DashboardData} objects
	 *
	 * @param metrics the json array of widget results to list
	 */
	private void setUpTemplate(ArrayList<JSONObject> metrics) {
		// The adapter is reset and given the new range before any card is added; each added card
		// is then reported with addDashboard, so adapter positions match chartResults indices.
		chartResults.clear();
        mAdapter.setLoading();
        mAdapter.changeDateRange(dateRange);

		// Loop through all the widgets we have
		for (JSONObject widgetObj : metrics) {
			// Create a temporary service object to add to our list of services
			DashboardData tempResult = new DashboardData();
			// Each card starts unloaded until its data reply arrives.
			tempResult.isLoaded = false;

			// The catch is inside the loop, so one malformed widget only drops that widget's card.
			try {
				// Start generating the service object
				JSONObject metadata = widgetObj.getJSONObject("metadata");

				// org.json returns JSON null as the text "null", so that value is treated as
				// absent.
				if (metadata.has("filter_set_id")) {
					String filterSetId = metadata.getString("filter_set_id");
					if (!(filterSetId.equals("null"))) {
						tempResult.filter_set_id = filterSetId;
					}
				}

				// Get the default relativeDateRange (if available)
				if (metadata.has("relative_date_range")) {
					// This local shadows the dateRange field. "default" and "custom" are ignored
					// as well, leaving the card on the fragment's range.
					String dateRange = metadata.getString("relative_date_range");
					if (!(dateRange.equals("null")) && !(dateRange.equals("default"))
							&& !(dateRange.equals("custom"))) {
						tempResult.relativeDateRange = dateRange;
					}
				}

				// We only get charts/service details for widgets with a data source object
				JSONObject dataSourceObj = null;
				// A data_source that is missing or not an object makes the widget a non-data
				// widget, handled in the else branch.
				if (metadata.has("data_source") && metadata.get("data_source") instanceof JSONObject) {
					dataSourceObj = metadata.getJSONObject("data_source");
				}

				if (dataSourceObj != null) {
					// The metadata title is used unless it is empty; otherwise the data source's
					// id_name is used. Titles starting with "Untitled" are then blanked.
					if (metadata.has("title")) {
						if (!metadata.getString("title").equals("")) {
							tempResult.chart_title = metadata.getString("title");
						} else {
							tempResult.chart_title = dataSourceObj.getString("id_name");
						}
					} else {
						tempResult.chart_title = dataSourceObj.getString("id_name");
					}

					if (tempResult.chart_title.startsWith("Untitled")) {
						tempResult.chart_title = "";
					}

					if (dataSourceObj.has("data_view_name")) {
						tempResult.data_source = dataSourceObj.getString("data_view_name");
					}

					//Get the custom start and end of the template
					if (metadata.has("start_date_override") && metadata.has("end_date_override")) {
						String custom_start = metadata.getString("start_date_override");
						String custom_end = metadata.getString("end_date_override");
						if (!(custom_start.equals("null")) && !(custom_end.equals("null"))) {
							tempResult.customStart = custom_start;
							tempResult.customEnd = custom_end;
						}
					}

					if (metadata.has("is_multi_grouped")) {
						tempResult.is_multi_grouped = metadata.getBoolean("is_multi_grouped");
					} else {
						tempResult.is_multi_grouped = false;
					}

					// Service metric type (services/categories)
					if (dataSourceObj.has("type")) {
						String serviceType = dataSourceObj.getString("type");
						// A type containing "service" maps to services and one containing
						// "category" to categories; any other type, or none, maps to services.
						if (serviceType.contains("service")) {
							tempResult.metric_serviceType = "services";
						} else if (serviceType.contains("category")) {
							tempResult.metric_serviceType = "categories";
						} else {
							tempResult.metric_serviceType = "services";
						}
					} else {
						tempResult.metric_serviceType = "services";
					}

					// Get metadata data_source id and data_view
					tempResult.metric_id = dataSourceObj.getString("id");
					tempResult.metric_data_view = dataSourceObj.getString("data_view");
					// chart_type selects the branch in the per-card data handler; types it does
					// not list leave the chart fields unset.
					tempResult.chart_type = widgetObj.getString("type");

					// Store the color of the chart template/widget
					if (dataSourceObj.has("color")) {
						// An unparseable colour falls back to cyan; a missing colour leaves the
						// field unchanged.
						try {
							tempResult.color = Color.parseColor(dataSourceObj.getString("color"));
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							tempResult.color = Color.CYAN;
						}
					}

					// Get the color palette of the chart
					if (widgetObj.has("color_palettes")) {
						// This is the palette attached to every widget when the section was
						// collected.
						tempResult.color_array = widgetObj.getJSONArray("color_palettes");
					}

					// Add the widget/service ID
					tempResult.widget_id = widgetObj.getString("id");

					// Add the appropriate chart icon
					if (dataSourceObj.has("icon")) {
						String serviceIcon = dataSourceObj.getString("icon");
						tempResult.chart_icon = GraphIcons.getServiceIcon(serviceIcon);
					} else {
						// Without an icon name, the icon is looked up by the card title.
						tempResult.chart_icon = GraphIcons.getServiceIcon(tempResult.chart_title);
					}

					// Get plot type
					if (metadata.has("draw_options")) {
						JSONObject plotTypeObject = metadata.getJSONObject("draw_options");
						if (plotTypeObject.has("plot_type")) {
							tempResult.plot_type = plotTypeObject.getString("plot_type");
						}
					}

					// Get sorted field
					if (metadata.has("sort_by")) {
						String sortedField = metadata.getString("sort_by");
						if (!sortedField.equals("null")) {
							// Brackets and quotes are stripped, so ["clicks"] becomes clicks.
							tempResult.sorted_by = sortedField.replace("[", "").replace("]", "")
									.replace("\"", "");
						}
					}

					// Get sorted order
					if (metadata.has("sort_order")) {
						String sortedOrder = metadata.getString("sort_order");
						if (!(sortedOrder.equals("null"))) {
							tempResult.sort_order = sortedOrder.toLowerCase();
						}
					}

					// data_columns is required; if it is missing, this card is dropped through the
					// catch.
					JSONObject dataColumns = metadata.getJSONObject("data_columns");
					if (dataColumns.has("grouped")) {
						JSONArray multi_groupby = dataColumns.getJSONArray("grouped");
						// For each grouped entry, field goes to groupby and groupby_name_field to
						// groupbyName. The first entry also becomes chartGroupedMetric, whose
						// grouped_field is the name field, not field.
						if (multi_groupby.length() != 0) {
							// The field from the grouped parameter in the json
							String[] groupby = new String[multi_groupby.length()];
							String[] groupbyName = new String[multi_groupby.length()];
							ArrayList<JSONObject> groupedMetric = new ArrayList<>();

							for (int i = 0; i < multi_groupby.length(); i++) {
								JSONObject groupByObject2 = multi_groupby.getJSONObject(i);
								groupby[i] = groupByObject2.getString("field");
								groupbyName[i] = groupByObject2.getString("groupby_name_field");

								String metric_label = groupByObject2.getString("label");
								String metric_field = groupByObject2.getString("field");
								String metric_format = groupByObject2.getString("format");
								String grouped_label = groupByObject2.getString("groupby_id_field");
								String groupbyFieldName = groupByObject2.getString("groupby_name_field");
								String groupby_field_format = groupByObject2.getString("groupby_field_format");

								// Create the multi-groupby metric object
								JSONObject groupedMetricJO = new JSONObject();
								groupedMetricJO.accumulate("metric_label", metric_label);
								groupedMetricJO.accumulate("metric_field", metric_field);
								groupedMetricJO.accumulate("metric_format", metric_format);
								groupedMetricJO.accumulate("grouped_label", grouped_label);
								groupedMetricJO.accumulate("grouped_field", groupbyFieldName);
								groupedMetricJO.accumulate("grouped_format", groupby_field_format);
								if (i == 0) {
									tempResult.chartGroupedMetric = groupedMetricJO;
								}
								// The multi-group list is filled only for multi-grouped widgets;
								// otherwise the card gets an empty list, not null.
								if (tempResult.is_multi_grouped) {
									groupedMetric.add(groupedMetricJO);
								}
							}
							tempResult.groupby = groupby;
							tempResult.groupbyName = groupbyName;
							tempResult.chartMultiGroupMetric = groupedMetric;
						} else {
							tempResult.groupby = null;
							tempResult.groupbyName = null;
							tempResult.chartMultiGroupMetric = null;
						}
					}

					if (metadata.has("time_grouping")) {
						tempResult.timegrouping_type = metadata.getString("time_grouping");
					} else {
						tempResult.timegrouping_type = "";
					}

					// Metrics with an empty label are dropped; the order of the rest follows
					// "selected" and sets each metric's colour index.
					if (dataColumns.has("selected")) {
						// Typed arraylist for metric
						ArrayList<JSONObject> chartMetric = new ArrayList<>();
						ArrayList<String> chartMetric_legend = new ArrayList<>();
						ArrayList<String> chartMetric_type = new ArrayList<>();

						JSONArray selected = dataColumns.getJSONArray("selected");
						for (int i = 0; i < selected.length(); i++) {
							JSONObject resultData = selected.getJSONObject(i);
							String metric_label = resultData.getString("label");
							String metric_field = resultData.getString("field");
							String metric_format = resultData.getString("format");

							// Create the metric object
							JSONObject metricJO = new JSONObject();
							metricJO.put("metric_label", metric_label);
							metricJO.put("metric_field", metric_field);
							metricJO.put("metric_format", metric_format);

							if (!metric_label.equals("")) {
								chartMetric.add(metricJO);
								chartMetric_legend.add(metric_label);
								chartMetric_type.add(metric_field);
							}
						}
						tempResult.chartMetric = chartMetric;
						tempResult.chartMetric_legend = chartMetric_legend;
						tempResult.chartMetric_type = chartMetric_type;
					}

					// The card is added only after all its fields are read, so a widget that
					// throws partway adds nothing.
					chartResults.add(tempResult);
					mAdapter.addDashboard();
				} else {
					// Media widgets do not include standard data source keys
					if (widgetObj.has("type")) {
						String widgetType = widgetObj.getString("type");
						// Only media widgets are kept among widgets without a data source; any
						// other type is skipped.
						if (widgetType.equals("media")) {
							if (metadata.has("title")) {
								String mediaTitle = metadata.getString("title");
								if (!mediaTitle.equals("")) {
									tempResult.chart_title = metadata.getString("title");
								}
							}

							tempResult.chart_type = widgetType;
							tempResult.timegrouping_type = "";
							tempResult.chartMetric_type = new ArrayList<>();
							tempResult.widget_id = widgetObj.getString("id");

							chartResults.add(tempResult);
							mAdapter.addDashboard();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the loaded data and requests the list of dashboards again.
	 */
	public void reloadData() {
		// All lists are cleared before the request. mAdapter can be null when this is called
		// before onCreateView has run.
		resultsArray.clear();
		chartResults.clear();
		resultKeyArray.clear();
		servicesArray.clear();
		if (mAdapter != null) {
			mAdapter.setLoading();
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		String userToken = sp.getString(Constants.TOKEN, "");
		// The list handler then selects the override dashboard or the first listed one.
		Webservices.getDashboardMain(getActivity(), userToken);
	}

	/**
	 * Sets the id of the dashboard to load instead of the first one once the dashboards are received.
	 *
	 * @param dashboardId the id of the dashboard to load in this fragment
	 */
	public void setStartingDashboardId(int dashboardId) {
		// Must be set before the dashboard list reply is handled; that handler uses it once and
		// resets it to -1.
		this.overrideDashboardId = dashboardId;
	}

	private void showMaintenanceAlert() {
	}

	private void showDashboardListDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Alert);

		// Set the title for the dialog
		builder.setTitle("Select a dashboard to view.");

		// Adding the dashboard titles to an array so we may display them on the list view
		ArrayList<String> arrayList = new ArrayList<>();
		// Every listed dashboard passed the filter's read of title, so the dialog rows line up
		// with resultsArray indices.
		for (int i = 0; i < resultsArray.size(); i++) {
			try {
				JSONObject dashboardResult = resultsArray.get(i);
				if (dashboardResult.has("title")) {
					String title = dashboardResult.getString("title");
					arrayList.add(title);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout
				.dialog_list_item, arrayList);
		// The dialog always pre-checks the first row, whichever dashboard is shown.
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					JSONObject dashboardObject = resultsArray.get(which);
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity()
							.getApplicationContext());
					String userToken = sp.getString(Constants.TOKEN, "");
					String id = dashboardObject.getString("id");

					// The lists are cleared and currentDashboardId set before the request, so the
					// details reply passes the dashboard id check and rebuilds servicesArray from
					// scratch.
					servicesArray.clear();
					chartResults.clear();
                    mAdapter.setLoading();
					currentDashboardId = id;
                    mAdapter.changeDashboard(currentDashboardId);
					Webservices.getDashboard(getActivity(), userToken, id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void showSectionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Alert);

		// Set the title for the dialog
		builder.setTitle("Select a section to view.");

		// Adding the section titles to an array so we may display them on the list view; sections
		// holds each listed title's index in resultKeyArray, as untitled sections are left out.
		ArrayList<String> arrayList = new ArrayList<>();
		final ArrayList<Integer> sections = new ArrayList<>();
		for (int i = 0; i < resultKeyArray.size(); i++) {
			try {
				String layoutTitle = resultKeyArray.get(i);
				// Reads the layouts of the dashboard loaded last; resultKeyArray holds that
				// dashboard's keys.
				JSONObject layouts = dashboardResult.getJSONObject("layouts");
				JSONObject sectionObject = layouts.getJSONObject(layoutTitle);

				if (sectionObject.has("title")) {
					String title = sectionObject.getString("title");
					arrayList.add(title);
					sections.add(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				getActivity().getApplicationContext(), R.layout.dialog_list_item, arrayList);
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Maps the dialog row back to the section's index in resultKeyArray.
				handleNewSection(sections.get(which));
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Loads the widgets of the chosen section the same way the details handler loads the first
	 * one, keeping the current date range.
	 */
	private void handleNewSection(int position) {
		// Cleared first so that only the chosen section's widgets end up in the list.
		servicesArray.clear();
		chartResults.clear();
		mAdapter.setLoading();

		// We get the key value according to the position and load the corresponding section.
		String sectionKey = resultKeyArray.get(position);
		try {
			JSONObject layouts = dashboardResult.getJSONObject("layouts");
			JSONObject services = layouts.getJSONObject(sectionKey);
			JSONObject metadata = dashboardResult.getJSONObject("metadata");
			JSONArray colors = metadata.getJSONArray("chart_palette");

			if (services.has("widgets")) {
				final JSONObject widgets = services.getJSONObject("widgets");
				Iterator<String> keys = widgets.keys();

				// We store a JSONArray with all the services/widgets so we may sort it later
				while (keys.hasNext()) {
					String key = keys.next();
					JSONObject widget = widgets.getJSONObject(key);

					// As in the details handler, this tests the container's "type" key and copies
					// its value onto every widget.
					if (widgets.has("type")) {
						widget.put("service_chart_type", widgets.getString("type"));
					}

					widget.put("widget_id", key);
					widget.put("color_palettes", colors);

					// Attach the first color palette to the widget
					if (colors.length() > 0) {
						widget.put("chart_palette", new String[]{colors.getString(0)});
					} else {
						widget.put("placeholder_color", "#456");
					}
					servicesArray.add(widget);
				}

				// Sort the services/widgets we have
				Collections.sort(servicesArray, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject lhs, JSONObject rhs) {
						int a = 0, b = 0;
						try {
							a = lhs.getInt("display_order");
							b = rhs.getInt("display_order");
						} catch (JSONException e) {
							return 0;
						}
						return a - b;
					}
				});

				// A section with widgets shows the range spinner and builds the cards; an empty
				// section hides the spinner.
				if (!(servicesArray.isEmpty())) {
					spinDate.setVisibility(View.VISIBLE);
					setUpTemplate(servicesArray);
				} else {
					spinDate.setVisibility(View.GONE);
					mAdapter.isEmpty();
				}
			}
		} catch (JSONException e) {
			// A parse failure hides the range spinner and leaves the adapter empty.
			e.printStackTrace();
			spinDate.setVisibility(View.GONE);
			mAdapter.isEmpty();
		}
	}
}
