/*
 * Hosts a preference screen inside a support Fragment by creating a PreferenceManager and calling
 * its non-public members through reflection, with every reflective failure rethrown as
 * RuntimeException. onCreate must create the manager before setPreferencesFromResource is called.
 * Binding to the ListView waits for the view. If preferences are set before onActivityCreated,
 * they are bound there. If they are set afterwards, binding is posted as a handler message.
 * Activity results, stop and destroy are forwarded to the manager, and the screen's state is saved
 * and restored under the "android:preferences" key.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvoria.personaltracker.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class PreferenceListFragment extends Fragment {
    /**
     * The no-argument Handler uses the Looper of the thread that constructs the fragment, so
     * posted binds and focus requests run there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BIND_PREFERENCES:
                    bindPreferenceScreen();
                    break;
            }
        }

    };

    private PreferenceScreen getPreferenceScreen() {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
            method.setAccessible(true);
            return (PreferenceScreen) method.invoke(preferenceManager);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Passed to the PreferenceManager constructor as its first request code.
     */
    private static final int FIRST_REQUEST_CODE = 100;
    private static final int MSG_BIND_PREFERENCES = 1;

    private PreferenceManager preferenceManager;
    private ListView listView;
    /**
     * preferencesSet records that a screen was accepted, and viewCreated that onActivityCreated
     * has run. Together they decide whether binding happens immediately or is posted.
     */
    private boolean preferencesSet, viewCreated;
    private final Runnable focusListRunnable = new Runnable() {
        public void run() {
            listView.focusableViewAvailable(listView);
        }
    };

    /**
     * The hasMessages check folds several quick setPreferencesFromResource calls into one bind.
     */
    private void postBindPreferences() {
        if (!handler.hasMessages(MSG_BIND_PREFERENCES)) {
            handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
        }
    }

    private void checkPreferenceManager() {
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
    }

    private void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
            method.setAccessible(true);
            // The manager returns true only when the screen actually changed, so an unchanged or
            // null screen leaves the flags and the list untouched.
            boolean result = (Boolean) method.invoke(preferenceManager, preferenceScreen);
            if (result && preferenceScreen != null) {
                preferencesSet = true;
                if (viewCreated) {
                    postBindPreferences();
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * getListView throws if no view exists, which is why onDestroyView removes pending bind
     * messages.
     */
    private void bindPreferenceScreen() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.bind(getListView());
        }
    }

    private PreferenceManager createPreferenceManager() {
        try {
            Constructor<PreferenceManager> ctor = PreferenceManager.class.getDeclaredConstructor(Activity.class,int.class);
            ctor.setAccessible(true);
            // Uses getActivity, so this only works once the fragment is attached, as it is by
            // onCreate.
            return ctor.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void dispatchDestroy() {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
            method.setAccessible(true);
            method.invoke(preferenceManager);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityResult",int.class,int.class,Intent.class);
            method.setAccessible(true);
            method.invoke(preferenceManager,requestCode,resultCode,data);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void dispatchStop() {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
            method.setAccessible(true);
            method.invoke(preferenceManager);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Looks the list up once per view and caches it. It throws IllegalStateException before
     * onCreateView has returned a view, and throws if android.R.id.list is missing or is not a
     * ListView.
     */
    private void ensureListView() {
        if (listView != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        View rawListView = root.findViewById(android.R.id.list);
        if (!(rawListView instanceof ListView)) {
            throw new RuntimeException(
                    "Content has view with id attribute 'android.R.id.list'"
                            + " that is not a ListView class");
        }
        listView = (ListView) rawListView;
        if (listView == null) {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is " +
                            "'android.R.id.list'");
        }
        handler.post(focusListRunnable);
    }

    /**
     * Returns null instead of throwing when called before onCreate.
     */
    public Preference findPreference(CharSequence key) {
        if (preferenceManager == null) {
            return null;
        }
        return preferenceManager.findPreference(key);
    }

    public ListView getListView() {
        ensureListView();
        return listView;
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen rootPreferences) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("inflateFromResource",Context.class,int.class,PreferenceScreen.class);
            method.setAccessible(true);
            return (PreferenceScreen) method.invoke(preferenceManager,context,resId,rootPreferences);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getListView here also posts the focus request on the list.
        getListView().setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
        if (preferencesSet) {
            bindPreferenceScreen();
        }
        viewCreated = true;
        // Restores what onSaveInstanceState stored under the same key, after the screen has been
        // bound.
        if (savedInstanceState != null) {
            Bundle container = savedInstanceState
                    .getBundle("android:preferences");
            if (container != null) {
                final PreferenceScreen preferenceScreen = getPreferenceScreen();
                if (preferenceScreen != null) {
                    preferenceScreen.restoreHierarchyState(container);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = createPreferenceManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preference_list_content, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dispatchDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clearing the cached list makes the next view look it up again. Removing the queued
        // runnable and message stops them from touching a view that no longer exists.
        listView = null;
        handler.removeCallbacks(focusListRunnable);
        handler.removeMessages(MSG_BIND_PREFERENCES);
        super.onDestroyView();
    }

    public void setPreferencesFromResource(int preferencesResId) {
        checkPreferenceManager();
        // The current screen is passed as the root, so a second call inflates into the existing
        // screen rather than replacing it.
        PreferenceScreen screen = inflateFromResource(getActivity(),
                preferencesResId, getPreferenceScreen());
        setPreferenceScreen(screen);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            Bundle container = new Bundle();
            preferenceScreen.saveHierarchyState(container);
            outState.putBundle("android:preferences", container);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        dispatchStop();
    }
}
