/*
 * Settings activity in which each control is backed by a key in APPPreferenceManager. onCreate
 * loads the preferences and binds the "pictures" and "mobile" checkboxes, which write back on
 * every toggle. It shows a web-links checkbox only after enough recorded uses and fills a language
 * spinner whose positions map to codes from a semicolon-separated string. It also displays the
 * stored "UID" and the app version. showAds puts at most one banner into adContainer, checking the
 * FORCEADSREMOVAL flag written by UniqueIdWriter, then ENABLEADS, ADMOB and ADMOB_TYPE.
 */
package com.GalvoTia.defaults.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.defaults.designelements.LollipopFixedWebView;
import com.GalvoTia.rssandatomfeedreader.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.banner.widget.BannerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Settings extends Activity {
	Button closeButton;
	EditText uuidInput;
	Spinner languageSpinner;
	LinearLayout adContainer;
	private AdView adView;
	/**
	 * Set in onCreate and onResume and cleared in onPause; showAds passes it to the ad views it
	 * builds, so showAds relies on it being set.
	 */
	private Context context;
	private BannerView bannerView;

	/**
	 * Frees both kinds of banner and empties the container, so a later showAds call passes its
	 * child-count check and can build a new banner.
	 */
	public void disableAds() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}

		if (bannerView != null) {
			bannerView.destroy();
			bannerView = null;
		}

			adContainer.removeAllViews();

	}

	@Override
	public void onCreate(Bundle icicle) {
		final CheckBox showpicture;
		context = this;
		super.onCreate(icicle);
		setContentView(R.layout.settings);
		// Preferences must be prepared before any getKey call below, including the UID read and
		// showAds.
		APPPreferenceManager.preparePrefs(this.getApplicationContext());
		LollipopFixedWebView browser = new LollipopFixedWebView(this);
		// WebView.resumeTimers resumes layout, parsing and JavaScript timers for every WebView in
		// the process, not only this one.
		browser.resumeTimers();
		closeButton = findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		languageSpinner = findViewById(R.id.spinner_translation_default_language);
		adContainer = findViewById(R.id.adView);
		uuidInput = findViewById(R.id.uuid);
		uuidInput.setText(APPPreferenceManager.getKeyString("UID", ""));
		// Runs only after adContainer has been looked up, because showAds adds its banner to that
		// container.
		showAds();


		String versionReadable = "";
		String version = "";
		try {

			// If the package lookup throws, the version label stays empty.
			version = APPStaticContext.AppContext.getPackageManager()
					.getPackageInfo(APPStaticContext.AppContext.getPackageName(), 0).versionName;
			versionReadable = getString(R.string.version_news) + " " + version;
		} catch (Exception ex) {

		}
		TextView versionText;
		versionText = findViewById(R.id.version);
		versionText.setText(versionReadable);
		showpicture = findViewById(R.id.showpictures);
		final CheckBox mobile = findViewById(R.id.showmobilepages);
		boolean pictures;
		boolean mobilePages;
		pictures = APPPreferenceManager.getKeyBoolean("pictures", true);
		if (pictures) {
			showpicture.setChecked(true);
		} else {
			showpicture.setChecked(false);
		}
		showpicture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					APPPreferenceManager.setKeyBoolean("pictures", true);
				} else {
					APPPreferenceManager.setKeyBoolean("pictures", false);
				}
			}
		});

		mobilePages = APPPreferenceManager.getKeyBoolean("mobile", true);
		if (mobilePages) {
			mobile.setChecked(true);
		} else {
			mobile.setChecked(false);
		}
		mobile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					APPPreferenceManager.setKeyBoolean("mobile", true);
				} else {
					APPPreferenceManager.setKeyBoolean("mobile", false);
				}
			}
		});

		CheckBox showWebLinks = findViewById(R.id.show_weblinks);
		long usageCount = APPPreferenceManager.getKeyLong("USAGE_COUNT",0);
		// The checkbox is shown only when showlinks is positive and the usage count exceeds it;
		// for example, with showlinks 5, six uses show it and five hide it, and a showlinks of 0
		// always hides it.
		if (usageCount > APPStaticContext.appConfiguration.showlinks && APPStaticContext.appConfiguration.showlinks > 0) {
			showWebLinks.setVisibility(View.VISIBLE);
			if (APPPreferenceManager.getKeyBoolean("SHOWWEBLINKS",true)) {
				showWebLinks.setChecked(true);
			} else {
				showWebLinks.setChecked(false);
			}
			showWebLinks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
											 boolean isChecked) {

					APPPreferenceManager.setKeyBoolean("SHOWWEBLINKS",isChecked);
				}
			});

		}
		else
			showWebLinks.setVisibility(View.GONE);

		List<String> list = new ArrayList<String>();
		// Labels come from one resource and codes from another, so position i in the label array
		// must match code i in the split code string.
		list.addAll(Arrays.asList(getResources().getStringArray(R.array.menu_languages_news)));
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner.setAdapter(adapter);
		String targetLanguage = APPPreferenceManager.getKeyString("targetlanguage", "en");
		String languageCodes = getResources().getString(R.string.menu_language_codes_news);
		String[] languageCodesArray = languageCodes.split(";");

		// Selects the first code equal to the stored language, which defaults to "en"; when none
		// matches, the spinner stays at its first position.
		for (int i = 0; i < languageCodesArray.length; i++) {
			if (languageCodesArray[i].compareTo(targetLanguage) == 0) {
				languageSpinner.setSelection(i);
				break;
			}

		}
		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Stores the code at the chosen index, so the saved language always follows the
				// spinner position.
				APPPreferenceManager.setKeyString("targetlanguage",
						languageCodesArray[position]);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// From here until onResume, context is null, and showAds would hand null to any ad view it
		// creates.
		context = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		context = this;
	}

	public void showAds() {
		// A server-set removal flag stops showAds before it checks any other preference.
		if ( APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL",false)){
			return;
		}
		if (!APPPreferenceManager.getKeyBoolean("ENABLEADS", true))
			return;
		if (APPPreferenceManager.getKeyBoolean("ADMOB", true)) {
			// An existing child means a banner is already present, which keeps repeated calls from
			// stacking banners.
			if (adContainer.getChildCount() > 0)
				return;
			String adMobType = APPPreferenceManager.getKeyString("ADMOB_TYPE", "admob");
			switch (adMobType) {
				case "admob":
					// The AdView is added to the container before it loads, and the listener makes
					// it visible once an ad arrives.
					adView = new AdView(context);
					adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
					AdRequest adRequest = new AdRequest.Builder().build();
					adContainer.addView(adView);
					adView.loadAd(adRequest);
					adView.setAdListener( new AdListener() {
						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							adView.setVisibility(View.VISIBLE);
						}
					});
					break;
				case "smaato":
					// The Smaato banner loads its ad unit string at 320x50 and is added to the
					// container; its listener ignores every event.
					bannerView = new BannerView(context);
					bannerView.loadAd(getString(R.string.smaato_ads), BannerAdSize.XX_LARGE_320x50);
					bannerView.setEventListener(new BannerView.EventListener() {
						@Override
						public void onAdLoaded(@NonNull BannerView bannerAdView) {

						}

						@Override
						public void onAdFailedToLoad(@NonNull BannerView bannerAdView, @NonNull BannerError error) {

						}

						@Override
						public void onAdClicked(@NonNull BannerView bannerAdView) {

						}

						@Override
						public void onAdTTLExpired(@NonNull BannerView bannerAdView) {

						}

						@Override
						public void onAdImpression(@NonNull BannerView bannerAdView) {

						}
					});
					adContainer.addView(bannerView);
				default:
					break;
			}
		} else {
			// With ADMOB off, existing banners are hidden and destroyed, but they stay in the
			// container and their fields keep pointing at them.
			if (adView != null) {
				adView.setVisibility(View.GONE);
				adView.destroy();
			}
			if (bannerView != null) {
				bannerView.setVisibility(View.GONE);
				bannerView.destroy();
			}
		}
	}
}
