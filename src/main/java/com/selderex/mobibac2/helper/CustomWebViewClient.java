package com.selderex.mobibac2.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens mail and web links in external apps instead of inside the WebView.
 */
public class CustomWebViewClient extends WebViewClient
{
    /* ********** *
     * ATTRIBUTES *
     * ********** */
    private Activity activity;
    /* ****************** *
     * CONSTRUCT & METHOD *
     * ****************** */
    public CustomWebViewClient(Activity a)
    {
        activity = a;
    }
    /* ******************* *
     * Overrided METHODS   *
     * As WebViewClient    *
     * ******************* */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // false lets the WebView load every other scheme itself. true means the link was handed to
        // another app and the WebView does not navigate.
        boolean result = false;
        if (url.startsWith("mailto:") )
        {
            result = startMailIntent(url);
        }
        else if(url.startsWith("http://") || url.startsWith("https://"))
        {
            result = startBrowserIntent(url);
        }
        return result;
    }
    /* **************** *
     * CUSTOM METHODS   *
     * ***************** */
    /**
     * startBrowserIntent(String url) start browser with url
     * @param url to open in browser
     */
    private boolean startBrowserIntent(String url) {
        Uri uri = Uri.parse(url);
        // ACTION_VIEW lets the system pick the default browser for the link.
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(launchBrowser);
        return true;
    }
    /**
     * startMailIntent(String url) start mail intent with url
     * @param url formatted like mailto: to send mail
     */
    private boolean startMailIntent(String url) {
        MailTo mt = MailTo.parse(url);
        Intent sendMail = new Intent(Intent.ACTION_SEND);
        // The "message/rfc822" type limits the chooser to email apps.
        sendMail.setType("message/rfc822");
        // EXTRA_EMAIL and EXTRA_CC take arrays, so the single recipient and copy are wrapped.
        sendMail.putExtra(Intent.EXTRA_EMAIL  , new String[] { mt.getTo() });
        sendMail.putExtra(Intent.EXTRA_CC  , mt.getCc() == null ? null : new String[] { mt.getCc() });
        sendMail.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
        sendMail.putExtra(Intent.EXTRA_TEXT   , mt.getBody());
        activity.startActivity(sendMail);
        return true;
    }
}
