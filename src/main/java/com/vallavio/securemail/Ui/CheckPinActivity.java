/*
 * Base activity that gates its screen behind a PIN. Each resume either calls the pinIsConnect hook
 * or starts PinActivity for a result. Each pause records a time through CommonUtil. A rejected or
 * cancelled PIN screen closes the activity.
 */
package com.vallavio.securemail.Ui;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.vallavio.securemail.Ui.Pin.PinActivity;
import com.vallavio.securemail.Util.CommonUtil;

public class CheckPinActivity extends AppCompatActivity {
    protected static final int REQUEST_PIN = 255;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PIN:
                if (resultCode == RESULT_OK) {
                    pinIsConnect();
                }else{
                    CommonUtil.setPinOLDPassedTime(this);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hook for subclasses, called once the PIN is accepted or still fresh; empty here.
     */
    protected void pinIsConnect() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenIsResumedCheckPin();
    }


    @Override
    protected void onPause() {
        super.onPause();
        CommonUtil.setPinPassedTime(this);
    }

    protected void screenIsResumedCheckPin() {
        if (checkPin()) {
            pinIsConnect();
        } else {
            showPinScreen();
        }
    }

    // PIN must be re-entered if it was never passed or more than 10 seconds have elapsed
    protected boolean checkPin() {
        if (CommonUtil.isPINEnabled(this)) {
            // For example, a time saved 15000 ms ago exceeds 10000 and forces the PIN, while 0
            // means no time was saved. With the PIN disabled the check always passes.
            long pinTime = CommonUtil.getPinSavedTime(this);
            if (pinTime == 0 || (System.currentTimeMillis() - pinTime) > 10 * 1000) {
                return false;
            }
        }
        return true;
    }

    protected void showPinScreen() {
        final Intent intent = new Intent(this, PinActivity.class);
        // SINGLE_TOP avoids stacking a second PinActivity when one is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_PIN);
    }


}
