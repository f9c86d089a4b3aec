/*
 * Shows a five-star rating screen whose buttons record the user's choice through RatePrefs and
 * then close it. The later and close buttons each set their flag and finish. Stars one to four
 * highlight up to the tapped star, mark the app as starred, show a thanks toast and finish after
 * 800 ms. Star five highlights all five stars and opens the store listing instead.
 */
package com.lib.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

public class RateDialogAct extends Activity {
	private ImageView star1, star2, star3, star4, star5;
	private String packageName;

	/**
	 * The empty override swallows the back key, so the screen can only be left through its
	 * buttons.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No title and a transparent background; both must be set before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		super.onCreate(savedInstanceState);
		setContentView(RateLayouts.activity_rate);
		// The package name is read once here, and openStore uses it to build both store links.
		packageName = getApplicationContext().getPackageName();
		
		findViewById(RateIds.btn_late).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the late flag that RateDialogLauncher checks, together with
				// closeForXOpenTimes, to show the dialog again.
				RatePrefs.setLate(RateDialogAct.this, true);
				finish();
			}
		});
		findViewById(RateIds.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RatePrefs.setClosed(RateDialogAct.this, true);
				finish();
			}
		});
		
		star1 = findViewById(RateIds.star_1); star2 = findViewById(RateIds.star_2);
		star3 = findViewById(RateIds.star_3); star4 = findViewById(RateIds.star_4);
		star5 = findViewById(RateIds.star_5);
		// Each star listener repaints all five images, so stars up to and including the tapped one
		// use the selected drawable and the rest use the plain one.
		star1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				star1.setImageResource(RateDrawables.ic_star_sel_1); star2.setImageResource(RateDrawables.ic_star_2);
				star3.setImageResource(RateDrawables.ic_star_3); star4.setImageResource(RateDrawables.ic_star_4);
				star5.setImageResource(RateDrawables.ic_star_5);
				// Once starred is set, RateDialogLauncher.showIfNeeded returns false at its first
				// check, so the dialog is never launched again.
				RatePrefs.setStarred(RateDialogAct.this, true);
				Toast.makeText(RateDialogAct.this, getString(RateStrings.rate_thanks), Toast.LENGTH_LONG).show();
				// The delay keeps the highlighted stars visible for 800 ms before finishing; the
				// toast stays on screen after the activity closes.
				star1.postDelayed(new Runnable() {
					@Override
					public void run() {
						finishAfterThanks();
					}
				}, 800);
			}
		});
		star2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				star1.setImageResource(RateDrawables.ic_star_sel_1); star2.setImageResource(RateDrawables.ic_star_sel_2);
				star3.setImageResource(RateDrawables.ic_star_3); star4.setImageResource(RateDrawables.ic_star_4);
				star5.setImageResource(RateDrawables.ic_star_5);
				RatePrefs.setStarred(RateDialogAct.this, true);
				Toast.makeText(RateDialogAct.this, getString(RateStrings.rate_thanks), Toast.LENGTH_LONG).show();
				star2.postDelayed(new Runnable() {
					@Override
					public void run() {
						finishAfterThanks();
					}
				}, 800);
			}
		});
		star3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				star1.setImageResource(RateDrawables.ic_star_sel_1); star2.setImageResource(RateDrawables.ic_star_sel_2);
				star3.setImageResource(RateDrawables.ic_star_sel_3); star4.setImageResource(RateDrawables.ic_star_4);
				star5.setImageResource(RateDrawables.ic_star_5);
				RatePrefs.setStarred(RateDialogAct.this, true);
				Toast.makeText(RateDialogAct.this, getString(RateStrings.rate_thanks), Toast.LENGTH_LONG).show();
				star3.postDelayed(new Runnable() {
					@Override
					public void run() {
						finishAfterThanks();
					}
				}, 800);
			}
		});
		star4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				star1.setImageResource(RateDrawables.ic_star_sel_1); star2.setImageResource(RateDrawables.ic_star_sel_2);
				star3.setImageResource(RateDrawables.ic_star_sel_3); star4.setImageResource(RateDrawables.ic_star_sel_4);
				star5.setImageResource(RateDrawables.ic_star_5);
				RatePrefs.setStarred(RateDialogAct.this, true);
				Toast.makeText(RateDialogAct.this, getString(RateStrings.rate_thanks), Toast.LENGTH_LONG).show();
				star4.postDelayed(new Runnable() {
					@Override
					public void run() {
						finishAfterThanks();
					}
				}, 800);
			}
		});
		// The top rating skips the toast and the delay, and goes straight to the store.
		star5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				star1.setImageResource(RateDrawables.ic_star_sel_1); star2.setImageResource(RateDrawables.ic_star_sel_2);
				star3.setImageResource(RateDrawables.ic_star_sel_3); star4.setImageResource(RateDrawables.ic_star_sel_4);
				star5.setImageResource(RateDrawables.ic_star_sel_5);
				openStore();
			}
		});
	}

	private void finishAfterThanks() {
		finish();
	}

	/**
	 * Tries the market: scheme first; if no app handles it, the resulting
	 * ActivityNotFoundException makes it fall back to the web store page. Starred is stored before
	 * either launch, and the dialog finishes afterward.
	 */
	private void openStore() {
		RatePrefs.setStarred(this, true);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
		finish();
	}
}
