package com.syvoria.personaltracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.data.LogDatabase;
import app.data.LogFilterFragment;
import app.data.Section;
import app.data.TrackPoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * List of logged track points read from the log database, filtered by the dates and the type
 * stored in the default shared preferences.
 */
public class EventLogFragment extends ListFragment {

    private EventAdapter adapter;
	private ArrayList<TrackPoint> events;
    private LogDatabase logDb;
	/**
	 * First visible row. It is kept across pauses and saved under "positionlv" so the list reopens
	 * at the same place.
	 */
	private int listPosition;

	public EventLogFragment() {
		events = new ArrayList<TrackPoint>();
	}

	/**
	 * Puts a map fragment for numSect into R.id.container. When history is null the
	 * "log_event_array" key is left out, and the map fragment then looks up the current location
	 * instead of drawing logged points.
	 */
	static public void showMapFragment(ArrayList<TrackPoint> history, FragmentManager fm, Section numSect) {
		Fragment mapF = MapFragment.newInstance(numSect);
		Bundle bundle = new Bundle();
		if (history != null) {
			bundle.putParcelableArrayList("log_event_array", history);
		}
		bundle.putSerializable("section_number", numSect);
		mapF.setArguments(bundle);
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.container, mapF);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public static EventLogFragment newInstance(Section sectionNumber) {
		EventLogFragment fragment = new EventLogFragment();
		Bundle args = new Bundle();
		args.putSerializable("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Wraps the same list object it is given, and getCount reads that list, so rows follow changes
	 * to it once notifyDataSetChanged is called.
	 */
	private class EventAdapter extends ArrayAdapter<TrackPoint> {
		private class EventRowHolder {
			TextView timeView;
			TextView nameView;
			ImageView fotoView;
		}

		Context context;
		EventRowHolder holder;
		int layoutRes;
		ArrayList<TrackPoint> events;

		public EventAdapter(Context context, int resource, ArrayList<TrackPoint> events) {
			super(context, resource, events);
			this.layoutRes = resource;
			this.context = context;
			this.events = events;
		}

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are reused: the holder built with findViewById is kept as the row tag, so
			// recycled rows skip the lookups.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutRes, parent, false);
				holder = new EventRowHolder();
				holder.timeView = (TextView) row.findViewById(R.id.his_time_event_item);
				holder.nameView = (TextView) row.findViewById(R.id.his_name_event_item);
				holder.fotoView = (ImageView) row.findViewById(R.id.his_foto);
				row.setTag(holder);
			} else {
				holder = (EventRowHolder) row.getTag();
			}
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
			// time is in seconds and the formatter takes milliseconds, e.g. 1500000000 becomes
			// 1500000000000. The pattern is the same one reloadEvents uses to parse the filter
			// dates.
			String dt = sdf.format(events.get(position).time * 1000L);
			holder.timeView.setText(dt);
			holder.nameView.setText(EventType.getLabelForCode(getActivity(), events.get(position).eventCode));
			// The tag holds the event id, or -1 when the event has no position
			if (events.get(position).latitude != 0.0) {
				// An event logged without a position keeps latitude 0.0, which gives the hidden icon
				// and the -1 tag. Negative latitudes are positions south of the equator.
				holder.fotoView.setVisibility(View.VISIBLE);
				holder.fotoView.setTag(events.get(position).id);

			} else {
				holder.fotoView.setVisibility(View.INVISIBLE);
				holder.fotoView.setTag(-1);
			}

			return row;
		}
	}

	/* Shows a dialog to confirm the clearing of the log */
	private void confirmDelete() {
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					// Only the positive button clears the log; the negative button just closes the
					// dialog.
					clearEvents();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.confirm_removing_log))
				.setPositiveButton(getString(R.string.confirm_action_yes), dialogListener)
				.setNegativeButton(getString(R.string.confirm_action_no), dialogListener).show();
	}

	/* Shows the log filter dialog */
	public void showFilter() {
		LogFilterFragment filterFragment = LogFilterFragment.newInstance(Section.LOG_FILTER);
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.container, filterFragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void clearEvents() {
		// Clears the stored logs, then the list the adapter shows, then redraws the rows.
		logDb.clearLogs();
		events.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Reports the section from the arguments to the host, which this cast requires to be a
		// MainActivity.
		if (context instanceof Activity) {
			((MainActivity) context).setCurrentPage((Section) getArguments().get("section_number"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        logDb = new LogDatabase(requireActivity());
		if(savedInstanceState != null)
			listPosition = savedInstanceState.getInt("positionlv");
		else
			listPosition = 0;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.log_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_log, container, false);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_delete_log) {
			this.confirmDelete();
		} else if (id == R.id.action_filter_log) {
			this.showFilter();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		listPosition = getListView().getFirstVisiblePosition();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        ImageView userImage = (ImageView) v.findViewById(R.id.his_foto);
        // The adapter stored the tag as an int, so it is unboxed as int and widened. A -1 marks a
        // row with no position, and the click then only clears the selection.
        long res = (int) userImage.getTag();
        if (res == -1) {
			l.clearChoices();
			adapter.notifyDataSetChanged();
			return;
		}
        // Nothing is shown if the database returns no row for this value.
        TrackPoint event = logDb.getLog(res);
		if (event != null) {
			ArrayList<TrackPoint> evArray = new ArrayList<>();
			evArray.add(event);
			showMapFragment(evArray, getFragmentManager(), Section.MAP_LOG);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getListView().setSelection(listPosition);

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
                ImageView userImage = (ImageView) v.findViewById(R.id.his_foto);
                // Rows without a position return false, so the long press is not consumed.
                long res = (int) userImage.getTag();
                if (res == -1)
                    return false;

				// Checks every row and opens the map with the whole event list, not just the
				// pressed row.
				for(int i = 0; i < getListAdapter().getCount(); i++)
					getListView().setItemChecked(i, true);
				showMapFragment(events, getFragmentManager(), Section.MAP_LOG);
				return true;
			}

		});
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putInt("positionlv", listPosition);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onStart() {
		super.onStart();
        reloadEvents();
        // reloadEvents runs first, so the adapter wraps the list that was just loaded.
        adapter = new EventAdapter(requireActivity(), R.layout.his_event_list_item, events);
		setListAdapter(adapter);
		getListView().setDividerHeight(1);
	}

	public void reloadEvents() {
		SimpleDateFormat sdf;
		Date dateFrom = null;
		Date dateTo = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String strDFrom = prefs.getString("filter_from", "");
		String strDTo = prefs.getString("filter_to", "");
		String strType = prefs.getString("filter_type", "0");
		sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
		// If either filter date fails to parse, the method returns before touching events, so the
		// previous list stays.
		try {
			dateFrom = sdf.parse(strDFrom);
			dateTo = sdf.parse(strDTo);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		events.clear();
        // The bounds go from milliseconds to seconds to match TrackPoint.time, e.g. 1500000000000
        // becomes 1500000000. A non-numeric filter_type makes parseInt throw
        // NumberFormatException.
        events = logDb.queryLogs(Integer.parseInt(strType), dateFrom.getTime() / 1000, dateTo.getTime() / 1000);
    }
}
