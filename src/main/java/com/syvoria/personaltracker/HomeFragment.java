/*
 * Drives the home tab: the panic button, the photo and call buttons, the connection status
 * indicator and a toolbar switch that turns the communication service on or off. Each button first
 * checks MainActivity.isConfigured, and the photo and call buttons also check
 * NavnetCoreService.linkSuspended. A photo goes from a permission check to
 * dispatchTakePictureIntent, which stores the target file in ImageCapture.photoFile, and then to
 * onActivityResult, which hands it to ImageCapture. The host must be a MainActivity that
 * implements OnHomeListener, because onAttach and updateConnStatus cast it. The switch listener is
 * detached while code sets the switch, so those updates do not start or stop services.
 */
package com.syvoria.personaltracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.navcore.NavnetCoreService;
import com.syvoria.trigger.AppService;

import app.data.Section;

import java.io.File;
import java.io.IOException;

/**
 * Implements a fragment for the "Home" tab. It is responsible for handling:
 *  - Emergency button click
 *  - Take picture button click
 *  - Phone call button click
 *  - Connection status
 *  - Tracker enable switch on the toolbar
 *
 */
public class HomeFragment extends Fragment
{
    /**
     * Set in onAttach; onStart reads the countdown from it, so attach must happen before start.
     */
    private OnHomeListener listener;
    private ImageView connStatusImage;

    /**
     * Indexed by the comm icon code from MainActivity; for code 1 this entry is not used, because
     * updateConnStatus shows the animation instead.
     */
    private int[] connStatusIcons = {
            R.drawable.ic_connection_green,
            R.drawable.ic_connection_red_4,
            R.drawable.ic_connection_red_4,
            R.drawable.ic_no_access
    };

    private MenuItem enableMenuItem;
    /**
     * Taken from the menu in onCreateOptionsMenu and null until then, which is why updateSwitch
     * and setSwitchClickable check for null.
     */
    private Switch enableSwitch;
    private TextView connStatusText;
    private ImageButton callButton;

    /**
     * Interface for listener
     */
    public interface OnHomeListener {
        /**
         * onStart restarts the presence countdown whenever this returns a value above zero.
         */
        int getCountDownValue();
    }

    /**
     * Shows a dialog that can't be cancelled, with one OK button that only closes it. The message
     * view exists only after show(), so it is centered afterwards.
     */
    private void showPresenceDisableDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(requireActivity());
        builder.setMessage(getResources().getString(R.string.presence_disable));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.new_config_ok_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alertDialog = builder.show();
        TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Creates a temporary file for the photo and saves its location into a global variable.
     *
     * @throws IOException If the call to File.createTempFile fails
     */
    String lastPhotoPath;
    /**
     * Creates a uniquely named lastshot…jpg in the app's external pictures directory and stores it
     * in the shared ImageCapture.photoFile, which the camera result handling reads later.
     */
    private void createImageFile() throws IOException {
        // Create an image file name
        ImageCapture.photoFile = File.createTempFile(
                "lastshot",  /* prefix */
                ".jpg",         /* suffix */
                getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );
        lastPhotoPath = ImageCapture.photoFile.getAbsolutePath();
    }

    /**
     * Takes a picture using the default photo app
     */
    private int RESULT_TAKE_PICTURE = 1;
    private static final int MY_PERMISSIONS_REQUEST_TAKE_PICTURE = 5;
    /**
     * Goes on only when some activity can handle ACTION_IMAGE_CAPTURE. The camera app writes
     * straight to the file through a content URI from the FileProvider authority, so the result
     * intent carries no image data.
     */
    private void dispatchTakePictureIntent()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            try
            {
                createImageFile();
            } catch (IOException ex)
            {
            }
            // Continue only if the File was successfully created
            if (ImageCapture.photoFile != null)
            {
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.syvoria.personaltracker.provider",
                        ImageCapture.photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                try
                {
                    // The request code RESULT_TAKE_PICTURE is matched in onActivityResult.
                    startActivityForResult(takePictureIntent, RESULT_TAKE_PICTURE);
                } catch (ActivityNotFoundException anfe)
                {
                }
            }
        }
    }

    /**
     * Returns a new fragment instance
     *
     * @param sectionNumber The page in the main activity this fragment belongs to
     * @return  The fragment instance
     */
    public static HomeFragment newInstance(Section sectionNumber)
    {
        // The section is stored as a serializable argument so it survives fragment re-creation;
        // onAttach reads it back and passes it to MainActivity.
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putSerializable("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public HomeFragment() {
    }

    /**
     * Sets the listener that enables or disables the tracker when the switch is toggled
     */
    private void setSwitchListener() {
        // Turning on initializes and starts the comm service. Turning off with a presence check
        // above zero shows the dialog, stops the presence timer, requests a position and asks
        // service 1 for an immediate transmission; without a presence check it only stops service
        // 1. The stored status is written before either branch.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int presenceCheck = new NavigationState.Settings2(getActivity()).getPresenceCheck();
                MainActivity.setCommServiceStatus(requireActivity(), isChecked);
                if (isChecked) {
                    AppService.newServiceIntent(requireActivity()).initCommService().start();
                } else {
                    if (presenceCheck > 0) {
                        showPresenceDisableDialog();
                        AppService.newServiceIntent(requireActivity()).presenceToTimerStop().start();
                        AppService.requestPosition(getActivity(), 3);
                        AppService.newServiceIntent(requireActivity()).selectService(1).withNextTx(0).start();
                    } else {
                        AppService.newServiceIntent(requireActivity()).stopServiceFor(1).start();
                    }
                    // Locks the switch after turning off; setSwitchClickable unlocks it later.
                    enableSwitch.setClickable(false);
                }
            }
        });
    }

    /**
     * Updates the value of the power switch
     * @param isChecked New state of the switch
     */
    public void updateSwitch(boolean isChecked) {
        if (enableSwitch != null) {
            // Detaching the listener first keeps setChecked from firing onCheckedChanged, which
            // would start or stop services as if the user had toggled the switch.
            enableSwitch.setOnCheckedChangeListener(null);
            enableSwitch.setChecked(isChecked);
            setSwitchListener();
        }
    }

    /**
     * Reads the status text and icon code from MainActivity. It first installs a looping animation
     * of four red frames, 800 ms each; codes 0, 2 and 3 replace it with a still icon, and code 1
     * starts it.
     */
    public void updateConnStatus()
    {
        // Returns while detached, because the casts below need the host activity.
        if (getActivity() == null)
            return;

        String connStatus = ((MainActivity) getActivity()).getCommStatusText();
        int commIcon = ((MainActivity) getActivity()).getCommIcon();

        connStatusText.setText(connStatus);
        AnimationDrawable d = new AnimationDrawable();
        d.addFrame(getResources().getDrawable(R.drawable.ic_connection_red_1), 800);
        d.addFrame(getResources().getDrawable(R.drawable.ic_connection_red_2), 800);
        d.addFrame(getResources().getDrawable(R.drawable.ic_connection_red_3), 800);
        d.addFrame(getResources().getDrawable(R.drawable.ic_connection_red_4), 800);
        d.setOneShot(false);
        connStatusImage.setImageDrawable(d);
        switch (commIcon) {
            case 0:
            case 2:
            case 3:
                d.stop();
                connStatusImage.setImageResource(connStatusIcons[commIcon]);
                break;
            case 1:
                d.start();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Receiving result from camera activity
        if (requestCode == RESULT_TAKE_PICTURE && resultCode == Activity.RESULT_OK)
        {
            // Only a successful camera result reaches ImageCapture; cancelled captures are
            // ignored.
            ImageCapture.captureImage(getActivity(), "", 1);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // getArguments is null unless the fragment was built with newInstance, so that factory is
        // required.
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            Bundle args = getArguments();
            Section page = (Section) args.get("section_number");
            ((MainActivity) activity).setCurrentPage(page);

            try {
                // Rethrows with a message naming the activity, so a wrong host fails at attach
                // time.
                listener = (HomeFragment.OnHomeListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnHomeListener");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        enableMenuItem = menu.findItem(R.id.enable_pt);

        // Take a reference to the privacyowner preference
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to true, so the switch is hidden only when the preference is explicitly false.
        Boolean privacyOwner = sharedPreferences.getBoolean("privacyowner", true);
        if (!privacyOwner)
            enableMenuItem.setVisible(false);

        enableSwitch = (Switch)enableMenuItem.getActionView();
        // The switch can be toggled only once the app is configured.
        if (!MainActivity.isConfigured(requireActivity(), true))
            enableSwitch.setClickable(false);
        else
            enableSwitch.setClickable(true);

        // Set before the listener is attached, so showing the current uploader state does not
        // trigger it.
        enableSwitch.setChecked(NavnetCoreService.uploaderRunning);

        setSwitchListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Without this, onCreateOptionsMenu is not called and the enable switch is never created.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        Button button = (Button) rootView.findViewById(R.id.txtDisplayedTab);

        //Set up button click listeners
        button.setOnClickListener ( new View.OnClickListener() {
            public void onClick(View v)
            {
                if (!MainActivity.isConfigured(requireActivity(), true))
                    return;
                // A tap raises a ROBBERY alarm through AppService.
                AppService.newServiceIntent(requireActivity()).prepareAlarmExtra(EventType.ROBBERY).start();

            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view) {
                if (!MainActivity.isConfigured(requireActivity(), true))
                    return false;
                AppService.newServiceIntent(requireActivity()).prepareAlarmExtra(EventType.ROBBERY_FAST).start();
                // Returning true consumes the long press, so the tap handler does not also send
                // ROBBERY; the unconfigured case returns false and the tap handler repeats the
                // same check.
                return true;
            }
        });

        //For displaying connection status
        connStatusText = (TextView) rootView.findViewById(R.id.txtConnStatus);
        connStatusImage = (ImageView) rootView.findViewById(R.id.imgConnStatus);

        ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.takePhoto);
        //Handle take picture button click
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!MainActivity.isConfigured(requireActivity(), true))
                    return;
                // A suspended link blocks both photo and call with a long toast.
                if (NavnetCoreService.linkSuspended) {
                    Toast.makeText(getActivity(), R.string.cd_not_auth, Toast.LENGTH_LONG).show();
                    return;
                }

                // Both storage permissions must be granted; if either is missing, both are
                // requested and onRequestPermissionsResult continues.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_TAKE_PICTURE);
                }
            }
        });

        callButton = (ImageButton) rootView.findViewById(R.id.makeCall);
        //Handle call button click
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!MainActivity.isConfigured(requireActivity(), true))
                    return;
                if (NavnetCoreService.linkSuspended) {
                    Toast.makeText(getActivity(), R.string.cd_not_auth, Toast.LENGTH_LONG).show();
                    return;
                }
                CallHelper callHelper = new CallHelper();
                callHelper.startCall(getActivity());
            }
        });

        return rootView;
    }

    /**
     * Starts the camera once the permissions needed for the photo are granted
     * @param requestCode   Determines action to be taken based on the type of permission
     * @param permissions   An array containing all permissions
     * @param grantResults  Results for the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {

        switch (requestCode) {
            // Launches the camera when the first result is a grant; a denial or a cancelled
            // request with empty arrays does nothing.
            case MY_PERMISSIONS_REQUEST_TAKE_PICTURE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    dispatchTakePictureIntent();
                    return;
                }
                break;
            }
        }
    }

    @Override   
    public void onResume()
    {
        super.onResume();
        // Refreshes the indicator each time the tab returns to the foreground.
        updateConnStatus();
    }

    /**
     * Unlocks the switch that was locked after turning off; does nothing before the menu exists.
     */
    public void setSwitchClickable() {
        if (enableSwitch != null)
            enableSwitch.setClickable(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes a pending presence countdown with the PRESENCE_FAIL code whenever the host
        // reports a value above zero.
        int cnt = listener.getCountDownValue();
        if (cnt > 0)
            MainActivity.startCountDown(getActivity(), EventType.PRESENCE_FAIL.getCode(), cnt);
    }

    /**
     * Needs onCreateOptionsMenu to have run first, since enableMenuItem is set there.
     */
    public void setMenuItemVisible(boolean value) {
        enableMenuItem.setVisible(value);
    }
}
