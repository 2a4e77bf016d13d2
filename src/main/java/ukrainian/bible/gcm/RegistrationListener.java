/*
 * Callback receiving either a registration id or an error message.
 */
package ukrainian.bible.gcm;

public interface RegistrationListener {
	public void onSuccess(String registrationId);
	public void onError(String message);
}
