/*
 * Builds the about screen. onCreate fetches the settings from the app instance. onCreateView
 * inflates the layout, makes the web view's background transparent so the layout behind it shows
 * through, and loads an HTML page from the app's assets. Each lookup scans the names listed under
 * docs for an exact match, so a missing locale file falls through to the next, shorter name. Any
 * failure is logged and the inflated view is still returned.
 */
package meltavo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.castapp.R;

import java.util.Locale;

import util.Logger2;

/**
 * Fragment showing the about page from assets/docs. Looks for about-{language}-r{country}.html,
 * then about-{language}.html, then falls back to about.html.
 */
public class AboutFragment extends Fragment {

    private WebView aboutView;

    private SettingsStore appConfig;

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);

        appConfig = VeldeRexAppImpl.getInstance().getSettings();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parentView, Bundle savedInstances) {

        // attachToRoot is false because the fragment manager adds the returned view to parentView
        // itself.
        View container = layoutInflater.inflate(R.layout.about, parentView, false);
        try {

            Context context = getContext();

            aboutView = container.findViewById(R.id.about_content);
            aboutView.setBackgroundColor(Color.TRANSPARENT);

            WebSettings settings = aboutView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowUniversalAccessFromFileURLs(true);

            // Example: for the locale en_US this builds about-en-rUS.html, the same form that
            // resource qualifiers use for language plus region.
            String fileName = "about-" + Locale.getDefault().getLanguage()
                    + "-r" + Locale.getDefault().getCountry() + ".html";
            boolean found = false;
            // list returns the bare file names under docs. equals is case-sensitive, so a file
            // named about-EN.html would not match about-en.html.
            for (String s : context.getAssets().list("docs")) {
                if (s.equals(fileName)) {
                    aboutView.loadUrl("file:///android_asset/docs/" + fileName);
                    found = true;
                    break;
                }
            }

            if (!found) {
                // try the language-only document
                fileName = "about-" + Locale.getDefault().getLanguage() + ".html";

                for (String s : context.getAssets().list("docs")) {
                    if (s.equals(fileName)) {
                        aboutView.loadUrl("file:///android_asset/docs/" + fileName);
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                // default document at assets/docs/about.html
                aboutView.loadUrl("file:///android_asset/docs/" + "about" + ".html");
            }

        } catch (Throwable th) {
            // The catch also covers a null context or a missing asset folder; the fragment then
            // shows the layout without a page.
            Logger2.error("", "", th);
        }

        return container;
    }

}
