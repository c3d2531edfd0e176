/*
 * Shows an about screen with info-center contact details read from the default shared preferences,
 * the app version, and rows that open a browser, an email chooser, a phone call or a manual
 * viewer. The call row needs CALL_PHONE, and when it is missing the permission is requested and
 * onRequestPermissionsResult places the call once it is granted. Before dialing, a
 * PhoneStateListener is registered and callPending is set. The listener turns callPending into
 * callActive on off-hook and unregisters itself on the following idle, and onDestroy unregisters
 * it as well.
 */
package app.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.personaltracker.MainActivity;
import com.syvoria.personaltracker.PdfActivity;
import com.syvoria.personaltracker.R;

import android.support.v4.content.ContextCompat;

import java.util.Locale;

public class AboutFragment extends Fragment {
    /**
     * Kept as a field rather than a local so onRequestPermissionsResult can still dial it after
     * the permission prompt returns.
     */
    private String phoneNumber;
    /**
     * Set just before a call is started here, so the listener can tell that call's off-hook apart
     * from other call activity.
     */
    private boolean callPending = false;
    /**
     * Set only when a pending call goes off-hook; the next idle report clears it and unregisters
     * the listener.
     */
    private boolean callActive = false;
    private TelephonyManager telephonyManager;
    private CallStateListener phoneStateListener;

    /**
     * The section is stored as a Serializable under "section_number" and read back in onAttach.
     */
    public static AboutFragment newInstance(Section section) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putSerializable("section_number", section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast to MainActivity, so this fragment must be attached to one; it reports
        // which section is now shown.
        if (context instanceof Activity)
            ((MainActivity) context).setCurrentPage((Section) this.getArguments().get("section_number"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single listener instance is created per fragment, so every listen call registers and
        // unregisters the same object.
        phoneStateListener = new CallStateListener(requireActivity());
        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // Each entry defaults to an empty string, which the click handlers below treat as "not
        // configured" and answer with an error toast.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        final String mail = settings.getString("info_center_mail", "");
        phoneNumber = settings.getString("info_center_phone", "");
        final String website = settings.getString("info_center_web", "");
        ((TextView) rootView.findViewById(R.id.secondLineEmailCenter)).setText(mail);
        ((TextView) rootView.findViewById(R.id.secondLinePhoneCenter)).setText(phoneNumber);
        ((TextView) rootView.findViewById(R.id.secondLineCenterWebsite)).setText(website);
        final LinearLayout llCompany = rootView.findViewById(R.id.llCompany);
        llCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent defaultBrowser = new Intent();
                defaultBrowser.setAction(Intent.ACTION_VIEW);
                defaultBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
                defaultBrowser.setData(Uri.parse("http://" + getString(R.string.sub_developer_site)));
                startActivity(defaultBrowser);
            }
        });
        final LinearLayout llContact = rootView.findViewById(R.id.llContact);
        llContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // EXTRA_EMAIL takes an array of recipient addresses, here with a single entry.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.sub_developer_email)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.req_mail) + " " + getString(R.string.app_name));
                // The chooser, with an empty title, lets the user pick which mail app handles the
                // message.
                startActivity(Intent.createChooser(emailIntent, ""));
            }
        });
        final LinearLayout llWebsite = rootView.findViewById(R.id.llCenterWebsite);
        llWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (website.length() != 0) {
                    Intent defaultBrowser = new Intent();
                    defaultBrowser.setAction(Intent.ACTION_VIEW);
                    defaultBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
                    defaultBrowser.setData(Uri.parse((website.startsWith("http://") || website.startsWith("https://")) ? website : ("http://" + website)));
                    startActivity(defaultBrowser);
                } else Toast.makeText(requireActivity(), R.string.err_site, Toast.LENGTH_LONG).show();
            }
        });
        final LinearLayout llEmailCenter = rootView.findViewById(R.id.ll_email_center);
        llEmailCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mail.length() != 0) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.req_mail) + " " + getString(R.string.app_name));
                    startActivity(Intent.createChooser(emailIntent, ""));
                } else
                    Toast.makeText(requireActivity(), R.string.err_mail, Toast.LENGTH_LONG).show();
            }
        });
        final LinearLayout llPhoneCenter = rootView.findViewById(R.id.ll_phone_center);
        llPhoneCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phoneNumber.length() != 0) {
                    // Without CALL_PHONE, nothing is dialed here; the call is retried from
                    // onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // 3: request code of the call permission, handled in onRequestPermissionsResult
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 3);
                        return;
                    }
                    // The listener is registered before the call starts, so the off-hook report
                    // for this call is not missed.
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    callPending = true;
                    Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                    startActivity(phoneIntent);
                } else
                    Toast.makeText(requireActivity(), R.string.err_phone_number, Toast.LENGTH_LONG).show();
            }
        });
        final TextView tvVersion = rootView.findViewById(R.id.firstLineSwVersion);
        tvVersion.setText(getString(R.string.tit_version));
        final TextView tvValueVersion = rootView.findViewById(R.id.secondLinewVersion);
        PackageInfo pInfo = null;
        try {
            // If the package lookup fails, pInfo stays null and the version value row is left
            // empty.
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // For example, versionName "1.2" with versionCode 7 is shown as "1.2  Build: 7", with two
        // spaces.
        if (pInfo != null) tvValueVersion.setText(pInfo.versionName + "  Build: " + pInfo.versionCode);
        final LinearLayout llManual = rootView.findViewById(R.id.llManual);
        llManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent manualIntent = new Intent(view.getContext(), PdfActivity.class);
                // getDisplayLanguage names the language in the default locale, so a German device
                // yields "Deutsch". The three listed names pick a localized manual, and every
                // other language gets the English one.
                switch (Locale.getDefault().getDisplayLanguage()) {
                    case "Deutsch":
                        manualIntent.putExtra("URL", getString(R.string.sub_manual_de));
                        break;
                    case "italiano":
                        manualIntent.putExtra("URL", getString(R.string.sub_manual_it));
                        break;
                    case "fran\u00e7ais":
                        manualIntent.putExtra("URL", getString(R.string.sub_manual_fr));
                        break;
                    default:
                        manualIntent.putExtra("URL", getString(R.string.sub_manual_en));
                }
                startActivityForResult(manualIntent, 0);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // A call that never went off-hook and back to idle leaves the listener registered.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches request code 3 passed to requestPermissions in the call row handler.
        if (requestCode == 3) {
            // grantResults can be empty when the permission request is interrupted, so its length
            // is checked before the first entry is read.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                callPending = true;
                Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                startActivity(phoneIntent);
            }
        }
    }

    /**
     * An inner, non-static class, so it reads and changes the fragment's call flags and
     * telephonyManager directly.
     */
    class CallStateListener extends PhoneStateListener {
        Context context;

        CallStateListener(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // This toast appears on every off-hook report while the listener is
                    // registered, not only for the call started here.
                    Toast.makeText(requireActivity(), R.string.call_start, Toast.LENGTH_LONG).show();
                    if (callPending) {
                        callPending = false;
                        callActive = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // An IDLE report before the call goes off-hook leaves the listener registered
                    // until onDestroy, since only callActive leads to unregistering here.
                    if (callActive) {
                        callActive = false;
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                    }
                    break;
            }
        }
    }

}
