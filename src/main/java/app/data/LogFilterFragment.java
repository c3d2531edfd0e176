/*
 * Edits the filter kept in the default shared preferences and writes it back. onCreateView fills
 * the two date fields and the type spinner from the stored values. The Apply button calls
 * applyFilter, which checks both dates, saves all three keys and then goes back. The spinner's
 * positions and TYPES share one index, so the position picked maps straight to the stored code.
 * Only instances made by newInstance carry a section, and only those report their page to
 * MainActivity.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.syvoria.personaltracker.MainActivity;
import com.syvoria.personaltracker.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The log filter: from and to dates and the event type, saved as filter_from, filter_to and
 * filter_type, which EventLogFragment reads. Inside MainActivity it is built by newInstance; alone
 * in SearchActivity it has no arguments.
 */
public class LogFilterFragment extends Fragment {
    /**
     * The event codes offered, in the order of the type list: all, panic, man down, position.
     */
    private static final int[] TYPES = {0, 1, 2, 4};
    /**
     * String ids of the spinner labels, one for each entry of TYPES at the same index; the two
     * arrays must keep the same length and order.
     */
    private static final int[] TYPE_LABELS = {R.string.none, R.string.panic, R.string.man_down, R.string.position};
    private EditText fromText;
    private EditText toText;
    private Spinner typeSpinner;

    public LogFilterFragment() {
    }

    public static LogFilterFragment newInstance(Section section) {
        LogFilterFragment fragment = new LogFilterFragment();
        Bundle args = new Bundle();
        args.putSerializable("section_number", section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without arguments the host is never cast to MainActivity, so the fragment also works
        // inside another activity.
        if (getArguments() != null)
            ((MainActivity) context).setCurrentPage((Section) getArguments().get("section_number"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_log_filter, container, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        fromText = (EditText) rootView.findViewById(R.id.txtFilterFrom);
        toText = (EditText) rootView.findViewById(R.id.txtFilterTo);
        typeSpinner = (Spinner) rootView.findViewById(R.id.spnFilterType);
        fromText.setText(prefs.getString("filter_from", ""));
        toText.setText(prefs.getString("filter_to", ""));
        String[] labels = new String[TYPES.length];
        int selected = 0;
        for (int i = 0; i < TYPES.length; i++) {
            labels[i] = getString(TYPE_LABELS[i]);
            // The stored code is compared as text: with filter_type "4" the loop selects index 3.
            // A missing key counts as "0", and a code not in TYPES leaves index 0.
            if (String.valueOf(TYPES[i]).equals(prefs.getString("filter_type", "0")))
                selected = i;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setSelection(selected);
        rootView.findViewById(R.id.btnFilterApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilter();
            }
        });
        return rootView;
    }

    /**
     * Saves the filter and goes back: to the log in MainActivity, out of SearchActivity. An empty
     * or unreadable date is reported and nothing is saved.
     */
    void applyFilter() {
        String from = fromText.getText().toString().trim();
        String to = toText.getText().toString().trim();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        try {
            // Both dates must parse with the pattern above, but what is saved is the trimmed input
            // as typed, not a reformatted date.
            sdf.parse(from);
            sdf.parse(to);
        } catch (ParseException e) {
            Toast.makeText(getActivity(), R.string.filter_date_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        // commit writes synchronously, so the log read after going back already sees the new
        // filter.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString("filter_from", from)
                .putString("filter_to", to)
                .putString("filter_type", String.valueOf(TYPES[typeSpinner.getSelectedItemPosition()]))
                .commit();
        // MainActivity's back returns the log and its page; SearchActivity's back finishes it.
        getActivity().onBackPressed();
    }
}
