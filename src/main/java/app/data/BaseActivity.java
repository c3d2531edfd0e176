package app.data;

import android.support.v4.app.FragmentActivity;

/**
 * Base of MainActivity: a support FragmentActivity, so its pages are support fragments.
 */
public class BaseActivity extends FragmentActivity {
}
