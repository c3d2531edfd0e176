/*
 * Defines each stored app setting with its default, its value type, an optional unit and an
 * optional string resource shown for an empty value. Each constant's name, via toString(), is its
 * SharedPreferences key. PrefsReader reads these keys from the default preferences, falls back to
 * the constant's defaults, and builds summary text for preference screens.
 */
package com.syvoria.personaltracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

public enum Setting
{
	check_gps_setting(true),
	event_arobbery_beep(false),
	event_immobility_enable(false),
	event_arobbery_startcall(false),
	event_mandown_beep(false),
	event_immobility_beep(false),
	disconnect_with_screen_off(true),
	event_bt_button_fall(false),
	event_bt_button_beep(false),
	/**
	 * A third argument of -1 means a stored 0 is shown as a number with its unit, so this default
	 * reads "10 s".
	 */
	event_arobbery_prealarm(10,"s",-1), 
	event_immobility_detect_time(60,"s",-1),
	event_bt_button_prealarm(10,"s",-1), 
	/**
	 * For string settings the third argument is the text resource shown instead of an empty value;
	 * 0, as for rec_centre_ip, leaves the summary empty.
	 */
	app_pin(ValueType.str,"",R.string.empty),
	event_mandown_prealarm(10,"s",-1),
	event_immobility_prealarm(10,"s",-1),
	event_mandown_mode(0),
	event_mandown_shake_threshold(50,ValueType.numr),
	event_immobility_threshold(50,ValueType.numr),
	
	rec_centre_ip(ValueType.str,"",0),
	/**
	 * An empty unit rather than null makes the summary end in a space, e.g. "9016 ", and a stored
	 * 0 shows the empty-value resource.
	 */
	rec_centre_tcp_port(9016,"",R.string.empty),
	rec_centre_udp_port(9001,"",R.string.empty),	
	rec_centre_sms_number(ValueType.str,"",R.string.empty),
	rec_centre_phone_number(ValueType.str,"",R.string.empty),
	
	tracking_time(300,"s",-1),
	tracking_time_alarmed(5,"s",-1),
	tracking_mode(2),
	
	info_center_web(ValueType.str,"",R.string.empty),
	info_center_mail(ValueType.str,"",R.string.empty),
	info_center_phone(ValueType.str,"",R.string.empty),
	must_restart_at_boot(false),
	auto_answer_call(false),
	presencecheck(0,"m",-1),
	presenceto(5,"m",-1),
	presencesound(25,"s",-1),
	privacyowner(true),
	presencesendposition(false);

	public enum ValueType
	{
		num,
		str,
		bool,
		pass,
		numr,
		numpw,
		strpw,
		samedef_ifempty;
	}

	private String unit;
	private boolean defaultBool;
	private int defaultInt;
	private int fallbackInt;
	private String defaultString;
	/**
	 * For numbers, -1 turns the empty-value text off; for strings, only a positive id is used.
	 */
	private int emptyResId;
	
	ValueType valueType;

	Setting(boolean defaultBool)
	{
		this.valueType = ValueType.bool;
		this.defaultBool = defaultBool;
	}
	
	Setting(int value)
	{
		this(value, null, 0);
	}

	// Only numr and numpw are accepted as type; any other keeps num
	Setting(int value, ValueType vt)
	{
		this(value, null, 0);
		
		this.fallbackInt = value;
		if (vt==ValueType.numr || vt==ValueType.numpw)
			this.valueType = vt;
	}
	
	
	Setting(int value, String unit, int emptyResId)
	{
		this.valueType = ValueType.num;
		this.defaultInt = value;
		this.unit = unit;
		this.emptyResId = emptyResId;
	}
	
	Setting(ValueType vt, String strValue, int emptyResId)
	{
		this.valueType = vt;
		this.defaultString = strValue;
		this.emptyResId = emptyResId;
	}

	/**
	 * Keeps the context for resource lookups and fetches the default preferences once, at
	 * construction.
	 */
	public static class PrefsReader
	{

		protected Context ctx;
		protected SharedPreferences preferences;
		

		public PrefsReader(Context ctx)
		{
			this.ctx = ctx;
			preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		}
		

		public boolean getBool(Setting s)
		{
			// The enum name is the key, so renaming a constant leaves its saved value unread.
			return preferences.getBoolean(s.toString(), s.defaultBool);
		}

		public double getDouble(String key)
		{
			// Doubles are stored as the raw bits of a long; a missing key gives bits 0L, which is
			// 0.0.
			return Double.longBitsToDouble(preferences.getLong(key, 0L));
		}

		/**
		 * The value is kept as a string, or as an int (the presence values that the setup and the
		 * centre store): a missing key gives defaultInt, and text that does not parse gives
		 * fallbackInt, which is set only by the (int, ValueType) constructor.
		 */
		public int getIntOrFallback(Setting s)
		{
			try
			{
				// Reading through getAll skips getInt's type check, so a stored "25" and a stored
				// 25 both give 25.
				Object v = preferences.getAll().get(s.toString());

				if (v == null)
					return s.defaultInt;
				else
				{
					return Integer.parseInt(v.toString());
				}
			}
			catch (Exception e)
			{
				return s.fallbackInt;
			}
		}

		public int getInt(Setting s)
		{
			// Only for values stored as ints; a string under the key makes getInt throw
			// ClassCastException.
			return preferences.getInt(s.toString(), s.defaultInt);
		}

		public String getString(Setting s)
		{
			return preferences.getString(s.toString(), s.defaultString);
		}

		/**
		 * pass, bool and samedef_ifempty have no case here and give an empty string.
		 */
		public String getSummary(Setting s)
		{
			String v = "";
			switch (s.valueType)
			{
			// Shows one asterisk per character, so "1234" becomes "****".
			case numpw:
				String pwstr = getString(s);
				StringBuilder sb = new StringBuilder(pwstr.length());
				for (int i = 0; i < pwstr.length(); i++)
				{
					sb.append("*");
				}
				v = sb.toString();
				break;
			case strpw:
				v = getString(s);
				if ((v == null || v.length() == 0) && s.emptyResId > 0) // Muestra el valor vacio si ese es su significado
					v = ctx.getString(s.emptyResId);
				else
				{
					sb = new StringBuilder(v.length());
					int i;
					for (i = 0; i < v.length(); i++)
					{
						sb.append("*");
					}
					v = sb.toString();
				}
				break;
			case num:
				int value = getIntOrFallback(s);
				// presencecheck defaults to 0 with resource -1 and gives "0 m"; tracking_time
				// gives "300 s".
				if (value == 0 && s.emptyResId != -1)
					v = ctx.getString(s.emptyResId);
				else
				{
					v = value + "";
					if (s.unit != null)
						v += " " + s.unit;
				}
				break;
			case numr:
				value = getInt(s);
				v = value + "";
				break;
			case str:
				v = getString(s);
				if (v == null || v.length() == 0)
				{
					if (s.emptyResId > 0)
						v = ctx.getString(s.emptyResId);
				}
				break;
			}
			return v;
		}

		public void bindSummary(Setting s, Preference p)
		{
			if (p == null)
				return;
			CharSequence summary;
			ValueType vt=s.valueType;
			// Password and boolean preferences keep the summary they already have.
			if (vt == ValueType.pass || vt==ValueType.bool)
				return;
			if (p instanceof ListPreference)
			{
				ListPreference lp = (ListPreference)p;
				int setting = getIntOrFallback(s);
				// The stored integer indexes the list entries, so it must be from 0 to the entry
				// count minus one; tracking_mode's default 2 selects the third entry.
				summary = lp.getEntries()[setting];
			}
			else
			{
				summary = getSummary(s);
			}
			p.setSummary(summary);
		}

	}

}
