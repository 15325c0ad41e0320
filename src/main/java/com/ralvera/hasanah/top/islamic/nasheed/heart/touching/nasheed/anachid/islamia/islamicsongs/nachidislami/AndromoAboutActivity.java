package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // Set up our action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar only becomes the action bar when the layout has one; if no action bar exists
        // at all, the null check below skips the whole setup.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.a();
            ab.c(false);
            ab.b();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Set app version
		TextView tv = (TextView) findViewById(R.id.app_version);
		if (tv != null) {
            // The version format string goes through Html.fromHtml, so any markup in it is
            // rendered rather than shown as literal tags.
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getAppVersion(this))));
        }

        // Set app developer
		tv = (TextView) findViewById(R.id.app_developer);
		if (tv != null) {
			// The bold tags around the developer name only take effect because the result is
			// parsed as HTML; the view is then forced visible.
			tv.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
			tv.setVisibility(View.VISIBLE);
		}

        // Set build version
        tv = (TextView) findViewById(R.id.build_version);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_build_version, "5.0.1/376"));
        }

        // Set copyright
		tv = (TextView) findViewById(R.id.copyright);
		if (tv != null) {
			tv.setText(getString(R.string.about_dialog_copyright, "2017"));
		}

		// Hide analytics notice
		View view = findViewById(R.id.analytics_notice);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

        // Show separator
        view = findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        // Hide Andromo branding
		view = findViewById(R.id.about_andromo);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		view = findViewById(R.id.andromo_logo);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		view = findViewById(R.id.andromo_banner);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

        // Hide custom text on the About Us screen
        tv = (TextView) findViewById(R.id.custom_text);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen rather than navigating to a parent; the item still
        // reaches super, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

	@Override
    protected void onStop() {
        super.onStop();
    }
}
