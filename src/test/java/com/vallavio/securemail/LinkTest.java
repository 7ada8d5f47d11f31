package com.vallavio.securemail;

import android.app.Activity;

import com.vallavio.securemail.Ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class LinkTest {

    @Test
    public void passwordLoginLinksTheDevice() throws Exception {
        Activity screen = Screen.link("alice@vendor.example", "Alice-Pass-1");
        assertTrue(screen instanceof MainActivity);
    }
}
