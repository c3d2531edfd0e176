package com.syvoria.personaltracker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvoria.navcore.NavnetCoreService;
import com.syvoria.trigger.AppService;

/**
 * Hosts the drawer's section list. The host activity must implement NavigationDrawerCallbacks, or
 * onAttach throws.
 */
public class NavigationDrawerFragment extends Fragment{

	/**
	 * Index of the selected section. It is saved under "selected_navigation_drawer_position" and
	 * restored in onCreate.
	 */
	private int selectedPosition=0;

	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks callbacks;

	private boolean userLearnedDrawer;

	private View fragmentContainer;
	
	private DrawerLayout drawerLayout;
	
	private ListView drawerListView;
	
	private ActionBarDrawerToggle drawerToggle;
	
	private boolean fromSavedState;

	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}

	public NavigationDrawerFragment() {
	}

	private void clearDrawerOptions() {
	}

	public boolean isDrawerOpen() {
		// Returns false until setUp has supplied a DrawerLayout.
		return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainer);
	}

	public void selectItem(int position) {
		
		// Only leaving section 1 for another section does anything here. If the uploader is
		// running, the setup is only flagged as pending; otherwise service events 3 and 6 are
		// started. Reselecting 1 does nothing.
		if(selectedPosition==1 && position!=1){
			if(NavnetCoreService.uploaderRunning){
				NavigationState.pendingSetup=true;
			}else{
				AppService.newServiceIntent(getActivity()).selectService(3).restart().start();
				AppService.newServiceIntent(getActivity()).selectService(6).restart().start();
			}
		}
		// Stored even before the list view or drawer exists, so onCreateView can restore the
		// checked row from it.
		selectedPosition=position;
		if(drawerListView!=null){
			drawerListView.setItemChecked(position,true);
		}
		if(drawerLayout!=null){
			drawerLayout.closeDrawer(fragmentContainer);
		}
		// callbacks is null after onDetach, so a selection then only changes local state.
		if(callbacks!=null){
			callbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callbacks=(NavigationDrawerCallbacks) activity;
		} 
		catch (ClassCastException ex) {
			// Rethrown with a message that names the interface the activity is missing.
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// drawerToggle is created only in setUp, so setUp must have run before any configuration
		// change arrives here.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Always true, so setUp never opens the drawer on its own and the opened handler never
		// writes the preference.
		userLearnedDrawer=true;
		if(savedInstanceState!=null){
			selectedPosition=savedInstanceState.getInt("selected_navigation_drawer_position");
			fromSavedState=true;
		}
		// position equals selectedPosition here, so the section-1 branch cannot fire. Views are
		// still null, so this only notifies the activity.
		selectItem(selectedPosition);
	}

	@Override
	public void onCreateOptionsMenu(Menu paramMenu,MenuInflater inflater) {
		if(drawerLayout!=null && isDrawerOpen()){
			clearDrawerOptions();
		}
		super.onCreateOptionsMenu(paramMenu,inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		drawerListView=(ListView)inflater.inflate(R.layout.drawer_main,container,false);
		drawerListView.setBackgroundResource(R.color.nav_drawer_color);
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
				selectItem(position);
			}
		});
		// Icons are read by the same index as R.array.sections, so every section needs an icon at
		// the same position.
		TypedArray icons=getResources().obtainTypedArray(R.array.sections_icons);
		final int[] iconIds=new int[icons.length()];
		for(int i=0;i<iconIds.length;i++) iconIds[i]=icons.getResourceId(i,0);
		icons.recycle();
		drawerListView.setAdapter(new ArrayAdapter<String>(getActionBar().getThemedContext(),R.layout.nav_drawer_list_item,android.R.id.text1,getResources().getStringArray(R.array.sections)){

			@Override
			public View getView(int position,View convertView,ViewGroup parent) {
				View tv=super.getView(position,convertView,parent);
				int id=iconIds[position];
				Drawable drawable = getResources().getDrawable(id);
				TextView txtView=(TextView)tv;
				txtView.setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null);
				// The padding value is in pixels, not dp.
				txtView.setCompoundDrawablePadding(20);
				return tv;
			}
		});
		drawerListView.setItemChecked(selectedPosition,true);
		return drawerListView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks=null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Until the app is configured, no menu item is handled, including the drawer toggle.
		if(!MainActivity.isConfigured(getActivity(),true))return false;
		if(drawerToggle.onOptionsItemSelected(item)){
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selected_navigation_drawer_position",selectedPosition);
	}

	/**
	 * Called by the host once the fragment is attached. It needs the drawer's container id and
	 * must run before any configuration change.
	 */
	public void setUp(int fragmentId,DrawerLayout paramDrawerLayout) {
		fragmentContainer=getActivity().findViewById(fragmentId);
		drawerLayout=paramDrawerLayout;
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,Gravity.START);
		ActionBar actionBar=getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		drawerToggle=new ActionBarDrawerToggle(getActivity(),drawerLayout,R.drawable.ic_drawer,R.string.navigation_drawer_open,R.string.navigation_drawer_close){

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Drawer events can arrive after the fragment is detached, when getActivity()
				// would return null.
				if(!isAdded()){
					return;
				}
				if(!userLearnedDrawer){
					userLearnedDrawer=true;
					SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean("navigation_drawer_learned",true).apply();
				}
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if(!isAdded()){
					return;
				}
				getActivity().invalidateOptionsMenu();
			}
		};
		// The drawer is opened only on a fresh start for a user who has not learned it.
		if(!userLearnedDrawer && !fromSavedState){
			drawerLayout.openDrawer(fragmentContainer);
		}
		// Posted so it runs after the DrawerLayout has been laid out.
		drawerLayout.post(new Runnable(){

			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});
		drawerLayout.setDrawerListener(drawerToggle);
	}
}
