package com.vallavio.securemail.Ui.FingerPrint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.securemail.R;

/**
 * Listens to the fingerprint sensor for the dialog and shows what happens on its icon and status
 * text. A recognized finger calls onAuthenticated; an error after which trying again makes sense
 * calls onError.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    private static final long ERROR_TIMEOUT_MILLIS = 1600;

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mStatusText;
    private final Callback mCallback;
    private final CharSequence mHintText;
    private final int mHintColor;
    private CancellationSignal mCancellationSignal;
    // Set when stopListening cancels, so the error the cancel produces is not shown or reported.
    private boolean mSelfCancelled;

    public FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView statusText,
                               Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mStatusText = statusText;
        mCallback = callback;
        mHintText = statusText.getText();
        mHintColor = statusText.getCurrentTextColor();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        showHint();
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
    }

    public void stopListening() {
        mStatusText.removeCallbacks(mResetStatusRunnable);
        mIcon.removeCallbacks(mErrorRunnable);
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (mSelfCancelled)
            return;
        showError(errString);
        // Only a timeout or an unreadable touch ends in onError, which offers the dialog again.
        // After other errors (lockout, no sensor) a new dialog would fail at once and loop; the
        // message stays until the user cancels and uses the PIN.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT
                || errMsgId == FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS) {
            mIcon.postDelayed(mErrorRunnable, ERROR_TIMEOUT_MILLIS);
        } else {
            // The sensor stopped listening, so the message is kept instead of the hint.
            mStatusText.removeCallbacks(mResetStatusRunnable);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that is not recognized may try again while the sensor listens.
        showError("Fingerprint not recognized. Try again");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        mStatusText.removeCallbacks(mResetStatusRunnable);
        int color = mStatusText.getResources().getColor(R.color.colorBlue);
        mIcon.setColorFilter(color);
        mStatusText.setTextColor(color);
        mStatusText.setText("Fingerprint recognized");
        mCallback.onAuthenticated();
    }

    private void showError(CharSequence error) {
        int color = mStatusText.getResources().getColor(R.color.colorError);
        mIcon.setColorFilter(color);
        mStatusText.setTextColor(color);
        mStatusText.setText(error);
        mStatusText.removeCallbacks(mResetStatusRunnable);
        mStatusText.postDelayed(mResetStatusRunnable, ERROR_TIMEOUT_MILLIS);
    }

    private void showHint() {
        mIcon.clearColorFilter();
        mStatusText.setTextColor(mHintColor);
        mStatusText.setText(mHintText);
    }

    private final Runnable mResetStatusRunnable = new Runnable() {
        @Override
        public void run() {
            showHint();
        }
    };

    private final Runnable mErrorRunnable = new Runnable() {
        @Override
        public void run() {
            mCallback.onError();
        }
    };

    public interface Callback {

        void onAuthenticated();

        void onError();
    }
}
