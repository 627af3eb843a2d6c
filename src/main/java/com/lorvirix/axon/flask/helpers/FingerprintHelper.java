/*
 * Connects FingerprintManager authentication to a FingerprintHelperListener. startAuth starts an
 * authentication with a CryptoObject and keeps a CancellationSignal so that cancel() can stop it.
 * On success, the password stored in PatientAppPreferences is decrypted with the authenticated
 * cipher and passed to the listener. Errors, rejected fingers and help messages all reach the
 * listener through authenticationFailed, except a cancellation error. The class targets Android M,
 * where FingerprintManager was added.
 */
package com.lorvirix.axon.flask.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.utils.CryptUtils;
import com.lorvirix.axon.flask.utils.MDLog;
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences;

import javax.crypto.Cipher;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    public final static String TAG = "FingerprintHelper";

    public Context context;
    public PatientAppPreferences preferences;
    /**
     * A new signal is created by each startAuth, so cancel() only affects the most recent
     * authentication.
     */
    public CancellationSignal cancellationSignal;
    public FingerprintHelperListener listener;

    public FingerprintHelper(Context context, PatientAppPreferences preferences, FingerprintHelperListener listener){
        this.context = context;
        this.preferences = preferences;
        this.listener = listener;
    }

    /**
     * Before any startAuth there is no signal, so this does nothing.
     */
    public void cancel(){
        if (cancellationSignal != null)
            cancellationSignal.cancel();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // A cancellation error, including the one raised by cancel(), is not reported; every other
        // error text goes to the listener.
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED)
            listener.authenticationFailed(errString.toString());
    }

    @Override
    public void onAuthenticationFailed() {
        listener.authenticationFailed(context.getResources().getString(R.string.login_fingerprint_auth_failure));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help hints use the same failure callback, so the listener cannot tell them apart from
        // errors or rejections.
        listener.authenticationFailed(helpString.toString());
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        FingerprintManager.CryptoObject cryptoObject = result.getCryptoObject();
        Cipher cipher = cryptoObject.getCipher();
        // The cipher comes from the authenticated CryptoObject, which is the one passed to
        // startAuth, and it decrypts the password stored in preferences.
        String password = CryptUtils.decryptString(preferences.getUserPassword(), cipher);
        listener.authenticationSucceeded(password);
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        try {
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }catch (Exception ex){
            // If authentication fails to start, this is only logged and the listener gets no
            // callback.
            MDLog.e(TAG, "An error occurred: " + ex.getMessage());
        }
    }

    public interface FingerprintHelperListener {
        void authenticationSucceeded(String password);
        void authenticationFailed(String msg);
    }

}
