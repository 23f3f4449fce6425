/*
 * Shows a paged list of leads fetched through Webservices, with a bottom-sheet player for call
 * recordings. Loading is a chain: onCreate asks for a leads overview, the overview event supplies
 * the page and widget ids, and later getLeads calls reuse them with the shared page, date range,
 * filter and search fields. Every fresh load (filter result, refresh, search submit, search
 * collapse, reloadData) resets page to 0, clears leadArray and shows the adapter's loading state.
 * Scrolling near the end requests the next page. Results arrive as EventBus events on the main
 * thread and are appended to leadArray, which the adapter shares.
 */
package com.talmetec.tapclicks.fragments;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.DateUtils;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.TapClicksApp;
import com.talmetec.tapclicks.Utils;
import com.talmetec.tapclicks.activity.DetailLeadActivity;
import com.talmetec.tapclicks.activity.FilterLeadsActivity;
import com.talmetec.tapclicks.activity.MainActivity;
import com.talmetec.tapclicks.adapters.LeadsAdapter;
import com.talmetec.tapclicks.events.EventLeadsFinished;
import com.talmetec.tapclicks.events.EventLeadsOverviewFinished;
import com.talmetec.tapclicks.models.ClientModel;
import com.talmetec.tapclicks.models.LeadData;
import com.talmetec.tapclicks.services.Webservices;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.tubb.smrv.SwipeMenuRecyclerView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadsFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, LeadsAdapter.OnLeadClickListener,
		SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

	public static final String TAG = "LeadsFragment";

	/**
	 * Request code for the filter screen; onActivityResult matches it to apply the returned
	 * filters.
	 */
	public static final int ACTIVITY_FILTER = 130;
	/**
	 * Request code for the lead detail screen; its result replaces the row at selectedLead.
	 */
	public static final int ACTIVITY_DETAILS = 330;

	private ClientModel selectedModel;
	/**
	 * Must still index the same row when the detail result returns, because leadArray.set writes
	 * to this position without checking it.
	 */
	private int selectedLead;

	private Spinner spinDate;

	private String dateRange;
	private int spinnerSelection = -1;

	private boolean isBeginning = false;
	private boolean anotherBeginning = false;
	private Bundle savedState = null;

	/**
	 * Layout keys from the overview response, in the iteration order of the JSON object; only the
	 * first is read.
	 */
	private ArrayList<String> resultKeyArray;

	private BottomSheetBehavior bottomSheetBehavior;
	private ImageView audioButton;
	private TextView textTitle, textDate, textCurrentTime, textTotalTime,
			textViewRange;
	private String textRange;
	private SeekBar seekBar;
	private ImageButton playButton;

	private SwipeRefreshLayout swipeLayout;
	private LeadsAdapter mAdapter;
	private ArrayList<LeadData> leadArray;
	private LinearLayoutManager layoutManager;

	/**
	 * Both stay null until the overview event fills them, and every getLeads call passes them
	 * unchanged.
	 */
	private String pageId, widgetId;

	/**
	 * Set true before each getLeads request and cleared when the leads event arrives; the scroll
	 * listener and onRefresh check it so two requests do not overlap.
	 */
	private boolean isLoading = false;
	private boolean noData = false;
	/**
	 * Zero-based page index; fresh loads reset it to 0 and loadMoreData adds one.
	 */
	private int page = 0;
	private int totalItemCount, lastVisibleItem;
	/**
	 * The next page is requested once the last visible position is within this many rows of the
	 * item count.
	 */
	private int visibleThreshold = 1;

	/**
	 * True only when the last response held exactly 10 rows, which is taken to mean another page
	 * may exist.
	 */
	private boolean hasMore = false;

	/**
	 * Created in onCreate, replaced in toggleSpeaker, released in onDestroy, and released and set
	 * to null in stopPlaying.
	 */
	private MediaPlayer mp;

	private boolean isPlaying = false;
	/**
	 * Adapter row whose audio is marked as playing; -1 means none.
	 */
	private int playingPosition = -1;
	private boolean canPlay = false;
	private boolean isSpeaker = false;

	/**
	 * Position in milliseconds saved by pausePlaying for resumePlaying; stopPlaying sets it to -1.
	 */
	private int currentLength;

	/**
	 * Runs mUpdateTimeTask on the thread that created the fragment.
	 */
	private Handler mHandler = new Handler();

	/**
	 * The filters are null when not applied and are passed as they stand to every getLeads call.
	 */
	private String qualityFilter = null;
	private String statusFilter = null;
	private String typeFilter = null;
	private String searchTerm = null;

	/**
	 * Sets up the list and player state, then starts the overview request that leads to the first
	 * page load.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		mp = new MediaPlayer();

		resultKeyArray = new ArrayList<String>();

		leadArray = new ArrayList<LeadData>();

		// Default range for the API until the filter screen returns another.
		dateRange = DateUtils.getLast30DaysForAPI();

		// Registration happens before the overview request, so the fragment is already subscribed
		// when the result event is posted; onDestroy unregisters it.
		EventBus.getDefault().register(this);
		// An empty string is sent when no token is stored.
		String token = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext()).getString(Constants.TOKEN,
				"");
		Webservices.getLeadsOverview(getActivity(), token);
	}

	/**
	 * Inflates the layout, hides the player sheet, wires the list to leadArray through the
	 * adapter, and attaches the scroll, play and speaker listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_leads_new, container,
				false);

		TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tabs);
		tabLayout.addTab(tabLayout.newTab().setText("New"));
		tabLayout.addTab(tabLayout.newTab().setText("Hot"));
		tabLayout.addTab(tabLayout.newTab().setText("In Progress"));
		tabLayout.addTab(tabLayout.newTab().setText("Closed"));

		// get the bottom sheet view
		LinearLayout llBottomSheet = (LinearLayout) root
				.findViewById(R.id.bottom_sheet);

		// init the bottom sheet behavior
		bottomSheetBehavior = BottomSheetBehavior.from(llBottomSheet);

		// The player sheet starts hidden; stopPlaying(true) is the only code here that hides it
		// again.
		bottomSheetBehavior
				.setState(BottomSheetBehavior.STATE_HIDDEN);

		textTitle = (TextView) root.findViewById(R.id.text_title);
		textDate = (TextView) root.findViewById(R.id.text_date);
		textCurrentTime = (TextView) root.findViewById(R.id.text_time_start);
		textTotalTime = (TextView) root.findViewById(R.id.text_time_end);
		seekBar = (SeekBar) root.findViewById(R.id.seek_bar);
		playButton = (ImageButton) root.findViewById(R.id.image_play);
		audioButton = (ImageView) root.findViewById(R.id.image_audio);

		swipeLayout = (SwipeRefreshLayout) root
				.findViewById(R.id.swipe_refresh);
		SwipeMenuRecyclerView recyclerView = (SwipeMenuRecyclerView) root.findViewById(R.id.services_recycler);


		swipeLayout.setOnRefreshListener(this);
		// Pull-to-refresh stays disabled until the first EventLeadsFinished arrives and enables
		// it, so it cannot fire before a leads request has completed.
		swipeLayout.setRefreshing(false);
		swipeLayout.setEnabled(false);

		mAdapter = new LeadsAdapter(getActivity(), leadArray, this);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(mAdapter);
		// Triggers paging: with 11 items and the last visible at position 10, 11 <= 10 + 1 holds
		// and loadMoreData runs, provided no load is running, the list is not empty and hasMore is
		// set.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				totalItemCount = layoutManager.getItemCount();
				lastVisibleItem = layoutManager.findLastVisibleItemPosition();
				if (!isLoading && !leadArray.isEmpty() && hasMore
						&& totalItemCount <= lastVisibleItem + visibleThreshold) {
					loadMoreData();
				}
			}
		});

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override public void onTabSelected(TabLayout.Tab tab) {
				Toast.makeText(getActivity(), "Not implemented yet", Toast.LENGTH_LONG).show();
			}

			@Override public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// Play toggles the current player; see handlePlayBack.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePlayBack();
			}
		});

		// Tapping the speaker row rebuilds the player on the other audio stream.
		root.findViewById(R.id.layout_speaker).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleSpeaker();
					}
				});

		return root;
	}

	/**
	 * Adds the search action and routes submit, text change, expand and collapse to this fragment.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.leads_menu, menu);
		MenuItem item = menu.findItem(R.id.action_search);
		if (item != null) {
			SearchView searchView = (SearchView)item.getActionView();
			// Lets the expanded search field use the full toolbar width instead of its default
			// cap.
			searchView.setMaxWidth(Integer.MAX_VALUE);
			searchView.setQueryHint(getString(R.string.hint_search));
			searchView.setOnQueryTextListener(this);
			item.setOnActionExpandListener(this);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The timer callback is removed before the player is released, so mUpdateTimeTask does not run
	 * against a released player.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		mHandler.removeCallbacks(mUpdateTimeTask);

		if (mp != null) {
			mp.release();
		}
	}

	/**
	 * Applies results from the filter and detail screens; other request codes and non-OK results
	 * are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ACTIVITY_FILTER: {
			if (resultCode == Activity.RESULT_OK) {
				// Every filter is cleared first, so a filter missing from the extras is removed.
				// dateRange is not cleared and keeps its old value when EXTRA_DATE is absent.
				// searchTerm is kept.
				selectedModel = null;
				qualityFilter = null;
				statusFilter = null;
				typeFilter = null;

				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras
							.containsKey(FilterLeadsActivity.EXTRA_CLIENT)) {
						selectedModel = extras
							.getParcelable(FilterLeadsActivity.EXTRA_CLIENT);
					}

					if (extras
							.containsKey(FilterLeadsActivity.EXTRA_QUALITY)) {
						qualityFilter = extras
							.getString(FilterLeadsActivity.EXTRA_QUALITY);
					}

					if (extras
							.containsKey(FilterLeadsActivity.EXTRA_STATUS)) {
						statusFilter = extras
							.getString(FilterLeadsActivity.EXTRA_STATUS);
					}

					if (extras
							.containsKey(FilterLeadsActivity.EXTRA_TYPE)) {
						typeFilter = extras
							.getString(FilterLeadsActivity.EXTRA_TYPE);
					}

					if (extras
							.containsKey(FilterLeadsActivity.EXTRA_DATE)) {
						dateRange = extras
							.getString(FilterLeadsActivity.EXTRA_DATE);
					}
				}

				// The host toolbar shows the chosen client's name, or hides its filter label when
				// no client is selected.
				if (selectedModel != null) {
					if (getActivity() instanceof MainActivity) {
						((MainActivity) getActivity()).setFilter(selectedModel
							.getName());
					}

				} else {
					if (getActivity() instanceof MainActivity) {
						((MainActivity) getActivity()).hideFilter();
					}

				}

				// Starts a fresh load from page 0 with the new filters; the list is cleared before
				// the adapter switches to its loading state.
				page = 0;
				isLoading = true;
				String token = PreferenceManager.getDefaultSharedPreferences(
					getActivity().getApplicationContext()).
					getString(Constants.TOKEN, "");
				leadArray.clear();
				mAdapter.setLoading();
				Webservices.getLeads(getActivity(), token, pageId, widgetId, dateRange,
					page, qualityFilter, statusFilter, typeFilter, searchTerm);
			}
			break;
		}

		// Replaces the edited row with the lead returned by the detail screen and redraws only
		// that row.
		case ACTIVITY_DETAILS: {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey(DetailLeadActivity.EXTRA_LEAD)) {
						LeadData updatedLead = extras.getParcelable(DetailLeadActivity.EXTRA_LEAD);
						leadArray.set(selectedLead, updatedLead);
						mAdapter.notifyItemChanged(selectedLead);
					}
				}
			}
		}
		break;
		}
	}

	/**
	 * Opens the filter screen with the current filters so it starts from them. Null filters are
	 * left out, and dateRange is always sent.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_filter:
			Intent intent = new Intent(getActivity(),
				FilterLeadsActivity.class);

			if (selectedModel != null) {
				intent.putExtra(FilterLeadsActivity.EXTRA_CLIENT,
					selectedModel);
			}

			if (qualityFilter != null) {
				intent.putExtra(FilterLeadsActivity.EXTRA_QUALITY,
					qualityFilter);
			}

			if (statusFilter != null) {
				intent.putExtra(FilterLeadsActivity.EXTRA_STATUS,
					statusFilter);
			}

			if (typeFilter != null) {
				intent.putExtra(FilterLeadsActivity.EXTRA_TYPE,
					typeFilter);
			}

			intent.putExtra(FilterLeadsActivity.EXTRA_DATE,
				dateRange);

			startActivityForResult(intent, ACTIVITY_FILTER);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A pull during a running load only stops the spinner. Otherwise the list reloads from page 0
	 * with the current filters and search.
	 */
	@Override public void onRefresh() {
		if (!isLoading) {
			page = 0;
			isLoading = true;
			String token = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext()).getString(
				Constants.TOKEN, "");
			leadArray.clear();
			mAdapter.setLoading();
			Webservices.getLeads(getActivity(), token, pageId, widgetId, dateRange,
				page, qualityFilter, statusFilter, typeFilter, searchTerm);
		} else {
			swipeLayout.setRefreshing(false);
		}
	}

	/**
	 * The query is stored in searchTerm, so later page loads and refreshes keep it until the
	 * search view collapses. Logs an analytics event with the query, then reloads from page 0.
	 */
	@Override public boolean onQueryTextSubmit(String query) {

		page = 0;
		isLoading = true;
		searchTerm = query;

		Properties properties = new Properties();
		properties.put("app_name", getString(R.string.app_name));
		properties.put("logged_in_email", PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.EMAIL, null));
		properties.put("logged_in_domain", PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.BASE_URL, null));
		properties.put("keyword", query);
		Analytics.with(TapClicksApp.getInstance()).track(getString(R.string.app_name) + " - Searched Lead Data", properties);

		String token = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext()).getString(
				Constants.TOKEN, "");

		leadArray.clear();
		mAdapter.setLoading();
		Webservices.getLeads(getActivity(), token, pageId, widgetId, dateRange,
			page, qualityFilter, statusFilter, typeFilter, searchTerm);

		Utils.hideKeyboard(getActivity());

		return true;
	}

	/**
	 * Typing alone starts no load; only submit does.
	 */
	@Override public boolean onQueryTextChange(String newText) {
		return true;
	}


	/**
	 * Returning true lets the search view expand.
	 */
	@Override
	public boolean onMenuItemActionExpand(MenuItem menuItem) {
		return true;
	}

	/**
	 * Reloads only when a search was applied; setting searchTerm to null before the request brings
	 * back the unsearched list.
	 */
	@Override
	public boolean onMenuItemActionCollapse(MenuItem menuItem) {
		if (searchTerm != null) {
			page = 0;
			isLoading = true;
			searchTerm = null;
			String token = PreferenceManager.getDefaultSharedPreferences(
					getActivity().getApplicationContext()).getString(
					Constants.TOKEN, "");
			leadArray.clear();
			mAdapter.setLoading();
			Webservices.getLeads(getActivity(), token, pageId, widgetId, dateRange,
				page, qualityFilter, statusFilter, typeFilter, searchTerm);
		}

		return true;
	}

	@Override public void onLeadClick(int position) {
		// The field keeps the row index for onActivityResult.
		selectedLead = position;
		LeadData lead = leadArray.get(position);

		Properties properties = new Properties();
		properties.put("app_name", getString(R.string.app_name));
		properties.put("logged_in_email", PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.EMAIL, null));
		properties.put("logged_in_domain", PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.BASE_URL, null));
		// The lead's raw JSON from the server is sent with the analytics event.
		properties.put("lead_details", lead.server_feed);
		Analytics.with(TapClicksApp.getInstance()).track(getString(R.string.app_name) + " - Entered Edit View", properties);

		Intent intent = new Intent(getActivity(), DetailLeadActivity.class);
		intent.putExtra(DetailLeadActivity.EXTRA_LEAD, lead);
		startActivityForResult(intent, ACTIVITY_DETAILS);
	}


	/**
	 * Uses the first link found in call_url. A type of "mp3" goes to the host's local player, any
	 * other type goes to its web player, and a lead with no link does nothing.
	 */
	@Override public void onAudioClick(int position) {
		LeadData lead = leadArray.get(position);

		String[] url = Utils.extractLinks(lead.call_url);
		if (url.length != 0) {
			Uri myUri = Uri.parse(url[0]);
			String extension = Utils.getMimeType(getContext(), myUri);
			if (extension.equals("mp3")) {
				((MainActivity) getActivity()).playAudio(lead, position);
			} else {
				((MainActivity) getActivity()).playWebAudio(lead, position);
			}
		}
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
	 */
	@Override public void onPhoneClick(int position) {
		LeadData lead = leadArray.get(position);
		Intent intent = new Intent(Intent.ACTION_DIAL,
			Uri.fromParts("tel", lead.phone, null));
		startActivity(intent);
	}

	/**
	 * Opens a chooser of mail apps with a mailto address for the lead.
	 */
	@Override public void onEmailClick(int position) {
		LeadData lead = leadArray.get(position);
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
			"mailto", lead.email, null));
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	/**
	 * Opens the detail screen like onLeadClick but sends no analytics event.
	 */
	public void editSelected(int position) {
		// Same as onLeadClick: the field keeps the index.
		selectedLead = position;
		final LeadData lead = leadArray.get(position);

		Intent intent = new Intent(getActivity(), DetailLeadActivity.class);
		intent.putExtra(DetailLeadActivity.EXTRA_LEAD, lead);
		startActivityForResult(intent, ACTIVITY_DETAILS);
	}

	/**
	 * Pulls the src value from an HTML audio snippet. The offset 13 is the 12 characters of
	 * "<source src=" plus the opening quote. The loop copies characters until the next quote,
	 * which it consumes. Example: <source src="/calls/a.mp3"> gives /calls/a.mp3, which lacks
	 * "https" and so is prefixed with the stored base URL. A value containing "https" anywhere is
	 * returned as it is.
	 */
	private String processUrl(String url) {
		// skips past the opening quote of the src attribute
		String extract = url.substring(url.indexOf("<source src=") + 13);
		StringBuilder sb = new StringBuilder();
		char c = extract.charAt(0);
		while (c != '\"') {
			c = extract.charAt(0);
			if (c != '\"') {
				sb.append(c);
			}
			extract = extract.substring(1);
		}
		String passedUrl = sb.toString();
		if (passedUrl.contains("https")) {
			return passedUrl;
		} else {
			String userUrl = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.BASE_URL, null);
			return userUrl + passedUrl;
		}
	}

	/**
	 * Releases the player and resets the sheet's controls. The adapter is told to clear the old
	 * playingPosition before that field is reset to -1. The sheet is hidden only when closePlayer
	 * is true.
	 */
	private void stopPlaying(boolean closePlayer) {
		isPlaying = false;
		currentLength = -1;
		if (mp != null) {
			mp.release();
		}
		mp = null;
		seekBar.setProgress(0);
		textCurrentTime.setText("0:00");
		textTotalTime.setText("0:00");
		mHandler.removeCallbacks(mUpdateTimeTask);
		mAdapter.setPlaying(playingPosition, -1);
		playButton.setImageResource(R.drawable.ic_play_white);
		playingPosition = -1;
		if(closePlayer) {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		}
	}

	/**
	 * Saves the paused position so resumePlaying can seek back to it.
	 */
	private void pausePlaying() {
		isPlaying = false;
		mp.pause();
		currentLength = mp.getCurrentPosition();
	}

	/**
	 * Expects pausePlaying to have run first, so that currentLength holds a real position.
	 */
	private void resumePlaying() {
		isPlaying = true;
		mp.seekTo(currentLength);
		mp.start();
	}

	/**
	 * Setting isLoading before the request keeps further scroll events from asking for the same
	 * page again. The request uses the next page with unchanged filters and search.
	 */
	private void loadMoreData() {
		mAdapter.isLoadingMore();
		isLoading = true;
		page += 1;

		String token = PreferenceManager.getDefaultSharedPreferences(
			getActivity().getApplicationContext()).getString(Constants.TOKEN, "");
		Webservices.getLeads(getActivity(), token, pageId, widgetId, dateRange,
			page, qualityFilter, statusFilter, typeFilter, searchTerm);
	}

	/**
	 * Does nothing unless canPlay is set. Start also begins the timer updates, and pause only
	 * stops the player and swaps the icon.
	 */
	private void handlePlayBack() {
		if (canPlay) {
			if (!isPlaying) {
				isPlaying = true;
				mp.start();
				updateProgressBar();
				playButton.setImageResource(R.drawable.ic_pause_white);
			} else {
				isPlaying = false;
				mp.pause();
				playButton.setImageResource(R.drawable.ic_play_white);
			}
		}
	}

	/**
	 * Rebuilds the player from audio.mp3 in the app's files directory. The position is read first
	 * because stopPlaying releases mp and sets it to null. Passing false keeps the sheet open.
	 * STREAM_MUSIC is used when switching to speaker and STREAM_VOICE_CALL when switching back.
	 * Playback starts in the prepared callback after prepareAsync. Exceptions are only printed.
	 */
	private void toggleSpeaker() {
		File mediaStorageDir = new File(getActivity().getFilesDir(),
			"audio.mp3");

		try {
			int position = mp.getCurrentPosition();
			stopPlaying(false);
			mp = new MediaPlayer();
			mp.setDataSource(mediaStorageDir.getAbsolutePath());

			if (canPlay && mp != null) {
				if (!isSpeaker) {
					isSpeaker = true;
					audioButton.setImageResource(R.drawable.ic_speaker_white);
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				} else {
					isSpeaker = false;
					audioButton.setImageResource(R.drawable.ic_sound_white);
					mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				}
				mp.seekTo(position);
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer player) {
						player.start();
					}
				});
				mp.prepareAsync();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update timer on seekbar
	 */
	private void updateProgressBar() {
		// Schedules the first timer tick 100 ms ahead; the task then reschedules itself.
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Updates the elapsed time and seek bar every 100 ms
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			long currentDuration = mp.getCurrentPosition();

			// Displaying time completed playing
			textCurrentTime.setText(Utils.milliSecondsToTimer(currentDuration));

			// Updating progress bar
			int progress = (int) (currentDuration);
			seekBar.setProgress(progress);

			// Running this again after 100 milliseconds
			mHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Only the first layout and its first widget are used. Their ids drive every later getLeads
	 * call. A successful overview with no layouts, like one without widgets, requests no leads.
	 */
	public void onEventMainThread(EventLeadsOverviewFinished le) {
		if (le.mOk) {
			try {
				JSONObject pageObject = le.mData.getJSONObject("page");
				JSONObject layouts = pageObject.getJSONObject("layouts");

				// Stored for every later getLeads call.
				pageId = pageObject.getString("id");

				Iterator<String> baseJsonIterator = layouts.keys();

				// Cleared first so a repeated overview does not add keys on top of earlier ones.
				resultKeyArray.clear();
				while (baseJsonIterator.hasNext()) {
					resultKeyArray.add(baseJsonIterator.next());
				}

				if (resultKeyArray.isEmpty())
					return;
				JSONObject layout = layouts.getJSONObject(resultKeyArray.get(0));

				if (layout.has("widgets")) {
					JSONObject widgets = layout.getJSONObject("widgets");

					Iterator<String> keys = widgets.keys();
					if (keys.hasNext()) {
						JSONObject widget = widgets.getJSONObject(keys.next());
						widgetId = widget.getString("id");

						// The widget id is also saved to preferences under Constants.WIDGET_ID.
						PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putString(Constants.WIDGET_ID, widgetId).apply();

						String token = PreferenceManager.getDefaultSharedPreferences(
								getActivity().getApplicationContext()).getString(Constants.TOKEN, "");
						// First leads request; page is still 0 unless something changed it
						// earlier.
						Webservices.getLeads(getActivity(), token, pageId, widgetId, dateRange, page, qualityFilter, statusFilter, typeFilter, searchTerm);
					}
				}
			} catch (JSONException e) {
				// A malformed overview is only printed; the adapter is not told that the load
				// failed.
				e.printStackTrace();
			}
		} else {
			mAdapter.loadFailed();
		}
	}

	/**
	 * Appends one page of leads. The spinner is stopped and isLoading cleared on success or
	 * failure, which re-allows paging and refresh.
	 */
	public void onEventMainThread(EventLeadsFinished le) {
		if (!swipeLayout.isEnabled()) {
			swipeLayout.setEnabled(true);
		}
		swipeLayout.setRefreshing(false);

		isLoading = false;
		if (le.mOk) {
			try {
				// A full page of 10 rows sets hasMore; 7 rows clears it, so scrolling stops
				// requesting pages.
				if (le.mData.length() == 10) {
					hasMore = true;
				} else {
					hasMore = false;
				}

				// Converts each JSON row to a LeadData. Text fields equal to "null" or empty count
				// as absent and leave the LeadData field untouched.
				for (int i = 0; i < le.mData.length(); i++) {
					JSONObject feed = le.mData.getJSONObject(i);

					LeadData dataHolder = new LeadData();
					dataHolder.server_feed = feed.toString();

					dataHolder.id = feed.getString("id");

					if (feed.has("first_name")) {
						String firstName = feed.getString("first_name");
						if (!firstName.equals("null") && !firstName.isEmpty()) {
							dataHolder.name = firstName;
						}
					}

					if (feed.has("last_name")) {
						String lastName = feed.getString("last_name");
						if (!lastName.equals("null") && !lastName.isEmpty()) {
							dataHolder.lastName = lastName;
						}
					}

					if (feed.has("campaign_name")) {
						dataHolder.source = feed.getString("campaign_name");
					} else {
						dataHolder.source = "";
					}

					if (feed.has("type")) {
						dataHolder.type = feed.getString("type");
					} else {
						dataHolder.type = "";
					}

					// A missing quality, or one equal to "null", shows as "New".
					if (feed.has("quality")) {
						String quality = feed.getString("quality");
						if (quality.equals("null")) {
							dataHolder.quality = "New";
						} else {
							dataHolder.quality = quality;
						}
					} else {
						dataHolder.quality = "New";
					}

					if (feed.has("formatted_customer_number")) {
						String formattedCustomerNumber = feed.getString("formatted_customer_number");
						if (!formattedCustomerNumber.isEmpty() && !formattedCustomerNumber.equals("null")) {
							dataHolder.formattedPhone = formattedCustomerNumber;
						}
					}

					if (feed.has("customer_number")) {
						String customerNumber = feed.getString("customer_number");
						if (!customerNumber.isEmpty() && !customerNumber.equals("null")) {
							dataHolder.phone = customerNumber;
						}
					}

					if (feed.has("customer_email")) {
						String customerMail = feed.getString("customer_email");
						if (!customerMail.isEmpty() && !customerMail.equals("null")) {
							dataHolder.email = customerMail;
						}
					}

					// A status that is missing, empty or "null" becomes "New".
					if (feed.has("status")) {
						String status = feed.getString("status");
						if (!status.isEmpty() && !status.equals("null")) {
							dataHolder.status = status;
						} else {
							dataHolder.status = "New";
						}
					} else {
						dataHolder.status = "New";
					}

					// Recordings marked "Not recorded" are skipped; HTML snippets are reduced to
					// their source URL through processUrl.
					if (feed.has("call_was_recorded")) {
						String callWasRecorded = feed
							.getString("call_was_recorded");
						if (!callWasRecorded.isEmpty()
							&& !callWasRecorded.equals("null")
							&& !callWasRecorded.equals("Not recorded")) {

							if (callWasRecorded.contains("<source")) {
								dataHolder.call_url = processUrl(callWasRecorded);
							} else {
								dataHolder.call_url = callWasRecorded;
							}
						}
					}

					if (feed.has("duration")) {
						String duration = feed.getString("duration");
						if (!duration.isEmpty() && !duration.equals("null")) {
							dataHolder.duration = duration;
						}
					}

					if (feed.has("formatted_timestamp")) {
						dataHolder.date = feed
							.getString("formatted_timestamp");
					}

					if (feed.has("timestamp")) {
						// The timestamp is read as an int; rows without one get 0.
						dataHolder.dateMillis = feed.getInt("timestamp");
					} else {
						dataHolder.dateMillis = 0;
					}

					// A deal amount that does not parse as a number becomes -1; a missing one
					// leaves the LeadData default.
					if (feed.has("deal_amount")) {
						String amount = le.mData.getJSONObject(i).getString(
							"deal_amount");
						try {
							dataHolder.amount = Double.parseDouble(amount);
						} catch (Exception e) {
							dataHolder.amount = -1;
						}
					}

					if (feed.has("state")) {
						String state = feed.getString("state");
						if (!state.isEmpty() && !state.equals("null")) {
							dataHolder.location = state;
						}
					}

					// Each row is added to the shared list before the adapter is notified, so the
					// adapter sees the new item.
					leadArray.add(dataHolder);
					mAdapter.addLead();
				}
				mAdapter.addLead();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			mAdapter.loadFailed();
		}
	}

	/**
	 * Public reload from page 0 with the current filters and search. Unlike onRefresh it does not
	 * check isLoading.
	 */
	public void reloadData() {
		page = 0;
		isLoading = true;
		String token = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext()).getString(
				Constants.TOKEN, "");
		leadArray.clear();
		mAdapter.setLoading();
		Webservices.getLeads(getActivity(), token, pageId, widgetId, dateRange,
			page, qualityFilter, statusFilter, typeFilter, searchTerm);
	}
}
