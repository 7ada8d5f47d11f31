package org.solvonex.androidkeystore.android.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import java.security.GeneralSecurityException;

/**
 * API 19-22: as on API 18, with the RSA key type and size stated in the spec (settable from
 * API 19 on).
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class NickKeyStoreKk extends NickKeyStoreJb43 {

    public static NickKeyStoreKk getInstance(Context context) {
        return new NickKeyStoreKk(context);
    }

    protected NickKeyStoreKk(Context context) {
        super(context);
    }

    @Override
    protected KeyPairGeneratorSpec keyPairSpec(KeyPairGeneratorSpec.Builder builder)
            throws GeneralSecurityException {
        return builder.setKeyType("RSA").setKeySize(2048).build();
    }
}
