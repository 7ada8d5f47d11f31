package com.vallavio.securemail.Ui.Pin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.vallavio.securemail.R;

/**
 * The PIN screen started by CheckPinActivity. PinFragment is the root; ForgotPinFragment goes on
 * the back stack above it. The fragments set the result: RESULT_OK when the PIN, the fingerprint
 * or the reset passed, -99 after an unlink; back leaves with RESULT_CANCELED.
 * It does not extend CheckPinActivity, which would ask for the PIN on top of itself.
 */
public class PinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragments bring their own layouts; the activity only needs a container.
        FrameLayout mainLayout = new FrameLayout(this);
        mainLayout.setId(R.id.mainLayout);
        setContentView(mainLayout);

        // After a re-creation the fragment manager restores the fragments itself.
        if (savedInstanceState == null)
            loadFragment(new PinFragment(), false);
    }

    public void loadFragment(Fragment sf, boolean addToBack) {

        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        // Back (or popBackStack) from a step on the back stack returns to the PIN pad.
        if (addToBack)
            fTransaction.addToBackStack("back");

        fTransaction.replace(R.id.mainLayout, sf);

        // commit throws IllegalStateException after the state is saved; it is logged and the
        // fragment is not shown.
        try {
            fTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
