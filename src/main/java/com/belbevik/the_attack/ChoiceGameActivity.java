/*
 * Hosts the game-mode selection screen: a five-page ViewPager kept in step with five action-bar
 * tabs, a banner ad, and optional Google Play Games sign-in. onCreate builds the GoogleApiClient,
 * makes sure a default profile row exists and reads the stored auto-sign-in flag; onStart connects
 * only when that flag is on. The menu handler, the connection callbacks and onActivityResult share
 * mSignInClicked, mResolvingConnectionFailure and mAutoStartSignInflow to decide whether a failed
 * connection launches a resolution or just shows a toast. On connect, the player's display name is
 * saved as a profile, and their picture is downloaded and cropped into a circle in the background
 * for the menu icon and the stats dialog. When a result arrives with request and result code 2, a
 * worker thread submits leaderboard scores and unlocks achievements.
 */
package com.belbevik.the_attack;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.belbevik.the_attack.core.IA;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.database.DatabaseDAO;

import java.io.InputStream;
import java.net.URL;

public class ChoiceGameActivity extends FragmentActivity implements ActionBar.TabListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Stays null if building it throws in onCreate; onStart, onConnectionSuspended and the score
	 * thread test for that case.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Set while a resolution started by onConnectionFailed or the RC_SIGN_IN result is pending, so
	 * a further failure in that window ends with a toast instead of starting another resolution.
	 */
	private boolean mResolvingConnectionFailure = false;
	/**
	 * True from the user's Sign in tap until the next failure or sign-in result; it lets
	 * onConnectionFailed start a resolution even when auto sign-in is off.
	 */
	private boolean mSignInClicked = false;

	/**
	 * Request code for the resolution activity; onActivityResult matches it to retry the
	 * connection.
	 */
	private static final int RC_SIGN_IN = 9001;

	/**
	 * Mirrors the persisted auto-sign-in setting: loaded in onCreate, toggled from the menu, and
	 * read by onStart, onCreateOptionsMenu and onConnectionFailed.
	 */
	private boolean mAutoStartSignInflow;
	/**
	 * Kept from onCreateOptionsMenu so later callbacks (sign-out, onConnected, LoadPicture) can
	 * change items; it is null until the menu has been created.
	 */
	public Menu menu;
	/**
	 * Name of the profile that showStats reads; set to the display name on connect and reset to
	 * the default on sign-out.
	 */
	public String playerName = Profile.DEFAULT;
	private static final int REQUEST_ACHIEVEMENTS = 101;
	private static final int REQUEST_LEADERBOARD = 102;
	/**
	 * Circular avatar produced by LoadPicture; showStats uses it only when it is not null.
	 */
	private BitmapDrawable playerPicture;

	private ViewPager pager;
	private ActionBar actionBar;
	private CustomPagerAdapter customPagerAdapter;

	private AdLayout amazonAdView;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_game);

		// Set the app title
		setTitle(getResources().getString(R.string.app_name));
		// The title view is found through the framework's internal identifier name; getIdentifier
		// returns 0 when no such id exists, findViewById then gives null, and the null check
		// leaves the default font in place.
		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView abTextView = (TextView) findViewById(titleId);
		if (abTextView != null)
			abTextView.setTypeface(font);

		//Amazon ads
		AdRegistration.setAppKey(getResources().getString(R.string.amazon_id));
		amazonAdView = (AdLayout) findViewById(R.id.amazonAdView);
		AdTargetingOptions adOptions = new AdTargetingOptions();
		amazonAdView.loadAd(adOptions);
		System.out.println(amazonAdView);

		// Create the Google Api Client with access to Plus and Games
		try {
			// An exception here leaves mGoogleApiClient null rather than stopping the screen from
			// opening.
			mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Open the database and create a default profile if it doesn't exist
		DatabaseDAO db = new DatabaseDAO(this);
		db.open();
		// Ensures a row exists for the initial playerName before any sign-in has happened.
		if (db.getProfile(Profile.DEFAULT) == null)
			db.addProfile(Profile.DEFAULT);
		this.mAutoStartSignInflow = db.isAutoSignIn();
		db.close();

		// Find view pager
		pager = (ViewPager) findViewById(R.id.pager);
		// Get action bar
		actionBar = getActionBar();
		// Create custom pager adapter
		customPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager());
		// Link pager to adapter
		pager.setAdapter(customPagerAdapter);

		// Set action bar settings
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// Tabs are added in the same order as CustomPagerAdapter's positions 0 to 4, so a tab's
		// position is also its page index in both directions.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Set tabs per fragment
		ActionBar.Tab tab = actionBar.newTab();
		tab.setIcon(R.drawable.ic_solo);
		// Set listener to handle tab click and scroll events
		tab.setTabListener(this);
		// Passing true selects this first tab, which triggers onTabSelected and moves the pager to
		// page 0.
		actionBar.addTab(tab, true);

		tab = actionBar.newTab();
		tab.setIcon(R.drawable.ic_multi);
		tab.setTabListener(this);
		actionBar.addTab(tab);

		tab = actionBar.newTab();
		tab.setIcon(R.drawable.ic_online);
		tab.setTabListener(this);
		actionBar.addTab(tab);

		tab = actionBar.newTab();
		tab.setIcon(R.drawable.ic_wifi);
		tab.setTabListener(this);
		actionBar.addTab(tab);

		tab = actionBar.newTab();
		tab.setIcon(R.drawable.ic_bluetooth);
		tab.setTabListener(this);
		actionBar.addTab(tab);

		// OnSwipe listener
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// Together with onTabSelected this forms a two-way sync: a swipe selects the tab, and
			// a tab click sets the page.
			@Override
			public void onPageSelected(int position) {
				// When swiping between pages, select the corresponding tab.
				actionBar.setSelectedNavigationItem(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	// OnTabSelected listener
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When a tab is selected, also switch to the corresponding page in the
		// ViewPager.
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	protected void onStart() {
		// Without the auto-sign-in flag the client stays disconnected until the user picks Sign in
		// from the menu.
		super.onStart();
		// Connect to Google if auto sign-in is enabled
		if ((mGoogleApiClient != null) && (mAutoStartSignInflow))
			mGoogleApiClient.connect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.choice, menu);

		// Change menu items
		if (mAutoStartSignInflow)
			this.menu.findItem(R.id.action_auto_sign_in).setIcon(R.drawable.ic_on);
		else
			this.menu.findItem(R.id.action_auto_sign_in).setIcon(R.drawable.ic_off);

		// Items are inflated first so the auto-sign-in icon can be set to match the stored flag.
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// On click on home (go back)
			finish();
			break;
		case R.id.action_turris:
			// Launch Turris Google Play store link
			String myAppMarketUrl1 = "market://details?id=com.belbevik.turris";
			Uri uri1 = Uri.parse(myAppMarketUrl1);
			Intent myAppLinkToMarket1 = new Intent(Intent.ACTION_VIEW, uri1);
			try {
				startActivity(myAppLinkToMarket1);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belbevik.turris")));
			}
			break;
		case R.id.action_rate:
			// Launch The Attack Google Play store link
			String myAppMarketUrl = "market://details?id=" + this.getPackageName();
			Uri uri = Uri.parse(myAppMarketUrl);
			Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(myAppLinkToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belbevik.the_attack")));
			}
			break;
		case R.id.action_help:
			// Launch the help activity
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			break;
		case R.id.action_connect:
			// Sign in with Google
			if (!mGoogleApiClient.isConnected()) {
				// start the asynchronous sign in flow
				mSignInClicked = true;
				// connect is asynchronous: the outcome arrives in onConnected or
				// onConnectionFailed, where mSignInClicked allows a resolution to be launched.
				mGoogleApiClient.connect();
			} else {
				// sign out
				mSignInClicked = false;
				// Signs out of Games before disconnecting, then restores the default menu icon,
				// the Sign in title and the default player name.
				Games.signOut(mGoogleApiClient);
				mGoogleApiClient.disconnect();
				menu.findItem(R.id.action_profile).setIcon(R.drawable.ic_connect);
				MenuItem connectItem = menu.findItem(R.id.action_connect);
				connectItem.setTitle(getResources().getString(R.string.text_sign_in));
				playerName = Profile.DEFAULT;
				Util.showToast(this, getResources().getString(R.string.text_signed_out));
			}
			break;
		case R.id.action_stats:
			// Show the profile
			if (mGoogleApiClient.isConnected())
				showStats();
			else
				Util.showToast(this, getResources().getString(R.string.text_not_connected));
			break;
		case R.id.action_achievements:
			// Launch the achievements screen
			if (mGoogleApiClient.isConnected())
				startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
			else
				Util.showToast(this, getResources().getString(R.string.text_not_connected));
			break;
		case R.id.action_leaderboard:
			// Launch the leaderboard screen
			if (mGoogleApiClient.isConnected())
				startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), REQUEST_LEADERBOARD);
			else
				Util.showToast(this, getResources().getString(R.string.text_not_connected));
			break;
		case R.id.action_auto_sign_in:
			DatabaseDAO db = new DatabaseDAO(this);
			db.open();
			// The new value is written as 1 or 0 so that the next onCreate reads it back; the icon
			// and the in-memory flag change together.
			if (mAutoStartSignInflow) {
				menu.findItem(R.id.action_auto_sign_in).setIcon(R.drawable.ic_off);
				db.updateAutoSignIn(0);
				mAutoStartSignInflow = false;
			} else {
				menu.findItem(R.id.action_auto_sign_in).setIcon(R.drawable.ic_on);
				db.updateAutoSignIn(1);
				mAutoStartSignInflow = true;
			}
			db.close();

			break;
		default:
			// If we got here, the user's action was not recognized.
			// Invoke the superclass to handle it.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// A failure that arrives while a resolution is already pending is treated as final: toast,
		// clear the flag, and stop.
		if (mResolvingConnectionFailure) {
			// already resolving
			Util.showToast(this, getResources().getString(R.string.text_sign_in_failed));
			mResolvingConnectionFailure = false;
			return;
		}

		// if the sign-in button was clicked or if auto sign-in is enabled,
		// launch the sign-in flow
		if (mSignInClicked || mAutoStartSignInflow) {
			mSignInClicked = false;
			mResolvingConnectionFailure = true;

			// Attempt to resolve the connection failure using BaseGameUtils.
			if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, connectionResult, RC_SIGN_IN, "Sign in failed !")) {
				// The helper returned false, so the flag is cleared at once and a later failure
				// may try again.
				mResolvingConnectionFailure = false;
				Util.showToast(this, getResources().getString(R.string.text_sign_in_failed));
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Util.showToast(this, getResources().getString(R.string.text_sign_in_success));
		mResolvingConnectionFailure = false;

		// Only when a person is returned are the profile, the menu title and the picture updated;
		// otherwise only the toast and the flag reset take effect.
		if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
			// Person connected to the app
			Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
			String personName = currentPerson.getDisplayName();
			// Add the person to database
			DatabaseDAO db = new DatabaseDAO(this);
			db.open();
			db.addProfile(personName);
			playerName = personName;
			db.close();
			// Change the connect item to sign out
			MenuItem connectItem = menu.findItem(R.id.action_connect);
			connectItem.setTitle(getResources().getString(R.string.text_sign_out));
			// Get and set profile image
			Person.Image personPhoto = currentPerson.getImage();
			// The download runs off the main thread; onPostExecute then sets the profile menu
			// icon.
			new LoadPicture().execute(personPhoto.getUrl());
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Attempt to reconnect
		MenuItem connectItem = menu.findItem(R.id.action_connect);
		connectItem.setTitle(getResources().getString(R.string.text_sign_in));
		if (mGoogleApiClient != null)
			mGoogleApiClient.connect();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, final Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);

		// After the resolution activity returns, whatever its result, the client connects again
		// with mResolvingConnectionFailure set, so if this retry also fails onConnectionFailed
		// only shows a toast.
		if (requestCode == RC_SIGN_IN) {
			mSignInClicked = false;
			mResolvingConnectionFailure = true;
			mGoogleApiClient.connect();
		}

		// Only request code 2 returning result code 2 submits anything; the extras exp, score, ia
		// and flag are read with 0 as their default.
		if (requestCode == 2) {
			switch (responseCode) {
			case 2:
				// Submit the score to stats
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						if (mGoogleApiClient != null) {
							if (!mGoogleApiClient.isConnected())
								mGoogleApiClient.blockingConnect();
							if (mGoogleApiClient.isConnected()) {
								// Submit new score to leaderboard
								Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_ranking), intent.getIntExtra("exp", 0));
								Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_best_score), intent.getIntExtra("score", 0));
								// Unlock associated achievements
								intent.getIntExtra("background", 0);
								unlockRank(intent.getIntExtra("exp", 0));
								// An ia value that is none of EASY, MODERATE or HARD unlocks
								// nothing, and the same holds for a flag that is neither BLUE nor
								// RED.
								switch (intent.getIntExtra("ia", 0)) {
								case IA.EASY:
									Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_defeat_easy_ai_));
									break;
								case IA.MODERATE:
									Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_defeat_moderate_ai_));
									break;
								case IA.HARD:
									Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_defeat_hard_ai_));
									break;
								default:
									break;
								}
								switch (intent.getIntExtra("flag", 0)) {
								case Pawn.BLUE:
									Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_catch_blue_flag_));
									break;
								case Pawn.RED:
									Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_catch_red_flag_));
									break;
								default:
									break;
								}
							}
						}
					}
				});
				thread.start();
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Thresholds step by 100 exp and only the highest rank reached is unlocked per call; e.g. exp
	 * 750 fails the checks down to 800 and unlocks the major rank, while exp 99 unlocks nothing.
	 */
	private void unlockRank(int exp) {
		if (exp >= 1000)
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_reach_marshal_rank_));
		else if (exp >= 900)
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_reach_general_rank_));
		else if (exp >= 800)
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_reach_colonel_rank_));
		else if (exp >= 700)
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_reach_major_rank_));
		else if (exp >= 600)
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_reach_captain_rank_));
		else if (exp >= 500)
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_reach_lieutenant_rank_));
		else if (exp >= 400)
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_reach_sergeant_rank_));
		else if (exp >= 300)
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_reach_miner_rank_));
		else if (exp >= 200)
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_reach_scout_rank_));
		else if (exp >= 100)
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_reach_spy_rank_));
	}

	/**
	 * Show the stats of the choosen player
	 */
	private void showStats() {
		DatabaseDAO db = new DatabaseDAO(this);
		db.open();
		// The database is closed right after the read; the rest of the method uses only the
		// returned Profile.
		Profile profile = db.getProfile(playerName);
		db.close();

		// Show the res/layout as dialog
		final Dialog dialog = new Dialog(this);
		@SuppressWarnings("static-access")
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(dialog.getContext().LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(R.layout.dialog_stats, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(customView);
		dialog.setCancelable(false);
		// findViewById on the dialog works only after setContentView, so the views are looked up
		// and filled after the dialog is shown.
		dialog.show();

		// Define the ok (exit) button
		ImageView okStatsDialogButton = (ImageView) dialog.findViewById(R.id.okStatsDialogButton);
		okStatsDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView playerNameTextView = (TextView) dialog.findViewById(R.id.statsDialogTextView);
		playerNameTextView.setText(profile.getName());

		if (playerPicture != null) {
			ImageView profileImageView = (ImageView) dialog.findViewById(R.id.profileImageView);
			profileImageView.setImageDrawable(playerPicture);
		}

		ImageView rankImageView = (ImageView) dialog.findViewById(R.id.rankImageView);
		rankImageView.setImageResource(profile.getRankPicture());

		ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.progressExperience);
		progress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
		// The bar shows progress within the current 100-exp level: for exp 250 it is set to 50,
		// and the text reads "250 / 300" because 250 / 100 + 1 = 3 and 3 * 100 = 300.
		progress.setProgress(profile.getExp() % 100);

		TextView experienceTextView = (TextView) dialog.findViewById(R.id.progressTextView);
		experienceTextView.setText(profile.getExp() + " / " + ((profile.getExp() / 100 + 1) * 100));

		TextView gamePlayedTextView = (TextView) dialog.findViewById(R.id.gamePlayed);
		gamePlayedTextView.setText("" + profile.getGamePlayedNumber());

		TextView gameWonTextView = (TextView) dialog.findViewById(R.id.gameWon);
		gameWonTextView.setText("" + profile.getGameWinNumber());

		TextView gameLostTextView = (TextView) dialog.findViewById(R.id.gameLost);
		gameLostTextView.setText("" + profile.getGameLostNumber());
	}

	/**
	 * Downloads the image at params[0] and returns it cropped to a circle; any exception gives
	 * null, and onPostExecute then falls back to the default connect icon.
	 */
	private class LoadPicture extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap;
			try {
				URL url = new URL(params[0]);
				InputStream in = url.openStream();
				Bitmap bm = BitmapFactory.decodeStream(in);
				in.close();
				// ARGB_8888 keeps an alpha channel, so the area outside the circle stays
				// transparent.
				bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());

				// Crop the picture into a circle
				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);
				// The circle is centred with a radius of half the width; for a 100x80 image it is
				// centred at (50,40) with radius 50, so its top and bottom are cut off by the
				// canvas.
				canvas.drawCircle(bm.getWidth() / 2, bm.getHeight() / 2, bm.getWidth() / 2, paint);
				// SRC_IN keeps the source bitmap's pixels only where the opaque circle was drawn,
				// which produces the circular crop.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bm, rect, rect, paint);
			} catch (Exception e) {
				bitmap = null;
			}
			return bitmap;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs on the main thread, so menu items can be changed here directly.
			MenuItem connectItem = menu.findItem(R.id.action_profile);
			if (bitmap != null) {
				playerPicture = new BitmapDrawable(getResources(), bitmap);
				connectItem.setIcon(playerPicture);
			} else
				connectItem.setIcon(R.drawable.ic_connect);
		}
	}
}
