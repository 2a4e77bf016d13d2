package ukrainian.bible.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Singleton that posts this device's details to the configured server.
 */
public class ServerRegistrar {
	//Instance, context and variables
	private static ServerRegistrar instance = null;
	/**
	 * Static and overwritten by every getInstance call, so every task uses the most recent
	 * caller's context.
	 */
	private static Context context;
	String defaultName = "name", defaultEmail = "email@server.com";

	private ServerRegistrar() {
	}

	/**
	 * Capitalizes the first letter of each word
	 * @param words - words in String
	 * @return words with each first letter uppercase
	 */
	private static final String capitalizeWords(String words) {
		//Check the words, if no words return the string
		if (TextUtils.isEmpty(words)) return words;

		// Only a letter right after whitespace, or at the start, is raised, e.g. "htc one" -> "Htc
		// One"; "1st" -> "1St", since a digit leaves the flag set.
		char[] chars = words.toCharArray();
		String msg = "";

		boolean capitalizeNext = true;
		//Capitalize each word
		for (char ch : chars) {
			//Check if a letter starts a word
			if (capitalizeNext && Character.isLetter(ch)) {
				//Uppercase the char and append
				msg += Character.toUpperCase(ch);
				capitalizeNext = false;
			} else {
				//Flag for next word capitalize
				if (Character.isWhitespace(ch)) capitalizeNext = true;
				//Append char
				msg += ch;
			}
		}
		//return capitalized string
		return msg;
	}

	public static ServerRegistrar getInstance(Context cont) {
		context = cont;
		//Check for instance
		if (instance == null) {
			//Obtain singleton instance of server registrar
			instance = new ServerRegistrar();
		}
		//Return instance
		return instance;
	}

	/**
	 * The prefix check is case-sensitive: manufacturer "samsung" with model "SM-G900" gives
	 * "Samsung SM-G900".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		//If the model already starts with the manufacturer, return the capitalized model
		if (model.startsWith(manufacturer)) {
			return capitalizeWords(model);
		} else if (manufacturer.equalsIgnoreCase("HTC")) {
			//Prefix the model with HTC for htc manufacturer
			return "HTC " + model;
		}
		//Capitalized manufacturer followed by the model
		return capitalizeWords(manufacturer) + " " + model;
	}

	/**
	 * Returns a lowercase two-letter code or null; any exception is swallowed and yields null.
	 */
	public static String getCountryCode(Context cont) {
		try {
			//Get telephone manager
			TelephonyManager tm = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				//Retrieve sim country iso
				String simCountry = tm.getSimCountryIso();
				// The SIM country wins; the network country is tried only when the phone type is
				// not PHONE_TYPE_CDMA.
				if (simCountry != null && simCountry.length() == 2) return simCountry.toLowerCase(Locale.US);
				//Check telephone type
				if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
					//Get network info if available
					String networkCountry = tm.getNetworkCountryIso();
					//Check equals to return locale string
					if (networkCountry != null && networkCountry.length() == 2) return networkCountry.toLowerCase(Locale.US);
				}
			}
			//Catch nothing
		} catch (Exception e) {
		}
		//Return null
		return null;
	}

	public String getOsVersion() {
		//Get build version for device
		String buildVersion = Build.VERSION.RELEASE;
		// For example "26 (8.0.0)".
		return Build.VERSION.SDK_INT + " (" + buildVersion + ")";
	}

	/**
	 * Runs on a background thread; the listener is called later on the main thread.
	 */
	public void register(String regId, RegistrationListener listener) {
		//Execute the register task given the input data
		new RegisterTask(regId, listener).execute(new String[0]);
	}

	/**
	 * Task that posts one registration to the server.
	 */
	class RegisterTask extends AsyncTask<String, Void, String> {
		private String regId;
		private final RegistrationListener listener;

		public RegisterTask(String regId, RegistrationListener listener) {
			this.regId = regId;
			this.listener = listener;
		}

		/**
		 * Returns the response body, or null on any failure.
		 */
		protected String sendRegistration(String... strings) {
			//Create the registration post data to be sent
			try {
				//JSON input data for post
				JSONObject json = new JSONObject();
				json.put("gcm_regid", regId);
				//Add device details
				json.put("name", getDeviceName());
				//Package information
				json.put("package", context.getPackageName());
				//Os version
				json.put("version", getOsVersion());
				//Localized etc
				json.put("language", Locale.getDefault().toString());
				//Country code
				json.put("country", getCountryCode(context));
				// These version values are sent as fixed numbers, not read from the package.
				json.put("ver_code", 3);
				json.put("ver_name", "3.0");

				BasicHttpParams params = new BasicHttpParams();
				// Both timeouts are in milliseconds, 10 seconds each.
				HttpConnectionParams.setConnectionTimeout(params, 10000);
				HttpConnectionParams.setSoTimeout(params, 10000);

				//Instantiate the default http client with timeout for post
				HttpClient client = new DefaultHttpClient(params);

				//Create the string entity with json string
				StringEntity se = new StringEntity(json.toString());
				//Set content type to json
				se.setContentType(new BasicHeader("Content-Type", "application/json"));

				//Append the api-user/ path to the server url
				String serverUrl = GcmPreferences.getServerUrl(context) + "api-user/";
				// setServerUrl always stores a trailing slash, so this yields ".../api-user/".
				HttpPost post = new HttpPost(serverUrl);
				post.setEntity(se);

				//Execute  post
				HttpResponse response = client.execute(post);

				//Get the output and return
				try {
					//Return message content
					return EntityUtils.toString(response.getEntity());
				} catch (IOException ex) {
					//No output
				}
			} catch (Exception ex2) {
				ex2.printStackTrace();
				//Catch error
			}
			//Return null fallthrough
			return null;
		}

		//Notify the current listener for completion on result with message
		protected void notifyListener(String message) {
			// Called with null as well when the post failed; there is no onError path here.
			listener.onSuccess(message);
		}

		@Override
		protected String doInBackground(String... params) {
			// The values are not used.
			return sendRegistration(params);
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread with the body or null.
			notifyListener(result);
		}
	}
}
