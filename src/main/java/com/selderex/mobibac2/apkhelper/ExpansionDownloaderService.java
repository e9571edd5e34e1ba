/*
 * Supplies the expansion-file downloader base service with the values it asks its subclasses for:
 * a public key read from string resources, a fixed salt array, and the alarm receiver's class
 * name.
 */
package com.selderex.mobibac2.apkhelper;

import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.selderex.mobibac2.R;

public class ExpansionDownloaderService extends DownloaderService {

    // you should also modify this salt
    private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

    
    @Override
    public String getPublicKey() {
        String key = getString(R.string.base64_public_key);
        Log.d("TEST", "Public key: " + key);
    	return key;
    }

    @Override
    public byte[] getSALT() {
    	
        // Returns the shared static array itself, not a copy, so every caller sees the same bytes.
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return ExpansionAlarmReceiver.class.getName();
    }

}
