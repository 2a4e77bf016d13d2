package ukrainian.bible;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

public class PreConf extends AppCompatActivity{
	SharedPreferences prefs;
	int modType;

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Applies the stored night mode (default MODE_NIGHT_NO) and logs the open, then starts
	 * Settings with NO_HISTORY so it is dropped from the back stack once the user leaves it, and
	 * finishes so no blank screen stays behind it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
		modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
		AppCompatDelegate.setDefaultNightMode(modType);
		
		Analytics.getInstance(PreConf.this).sendEvent(
				"Settings","Open","From notification");
		Intent prefsIntent = new Intent(PreConf.this, Settings.class);
		prefsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(prefsIntent);
		finish();
	}

}
