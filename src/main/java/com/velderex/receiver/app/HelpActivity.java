package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velderex.receiver.castapp.R;

import java.util.Locale;

import util.Logger2;

/**
 * Shows the bundled about page for the device locale.
 */
public class HelpActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected boolean shouldConfirmExit() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.about);
            webView = findViewById(R.id.about_content);

            applyDecorPaddingOnResume(this);

            webView.setBackgroundColor(Color.TRANSPARENT);

            WebSettings webViewSettings = webView.getSettings();
            webViewSettings.setJavaScriptEnabled(true);

            webViewSettings.setAllowUniversalAccessFromFileURLs(true);

            // Lookup order is about-<lang>-r<country>.html, then about-<lang>.html, then
            // about.html. For example, en_US tries about-en-rUS.html, then about-en.html.
            String localizedName = "about-"+Locale.getDefault().getLanguage()+"-r"+Locale.getDefault().getCountry()+".html";
            boolean localizedPageFound = false;
            {
                String[] names = getAssets().list("docs");
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(localizedName)) {
                        webView.loadUrl("file:///android_asset/docs/" + localizedName);
                        localizedPageFound = true;
                        break;
                    }
                }
            }
            if (!localizedPageFound) {
                localizedName = "about-"+Locale.getDefault().getLanguage()+".html";
                {
                    String[] names = getAssets().list("docs");
                    for (int i = 0; i < names.length; i++) {
                        if (names[i].equals(localizedName)) {
                            webView.loadUrl("file:///android_asset/docs/" + localizedName);
                            localizedPageFound = true;
                            break;
                        }
                    }
                }
            }
            if (!localizedPageFound) {
                webView.loadUrl("file:///android_asset/docs/" + "about" + ".html");
            }
        } catch(Exception e) {
            Logger2.exception("", "", e);
            new AlertDialog.Builder(this)
                .setMessage(e.getMessage())
                .setCancelable(false)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create().show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
