package com.vallavio.securemail;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.vallavio.securemail.Ui.Login.CheckLoginFragment;
import com.vallavio.securemail.Ui.Login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsOrganisationLookupWhenNotLinked() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity screen = Screen.follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(screen instanceof LoginActivity);
        assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof CheckLoginFragment);
        assertTrue(screen.findViewById(R.id.radio_production).isEnabled());
    }
}
