/*
 * Hosts the app's screens as fragments and routes between them: each show method builds a
 * fragment, configures it, and either pushes it onto the back stack or clears the stack and
 * replaces the container's content. At launch, refreshSplashState reads the stored Splash ids.
 * Once two background bitmaps are ready, a worker thread hands back to the UI thread, which shows
 * the welcome flow, a single-Splash viewer or the gallery. Incoming view intents and links go
 * through handleDeepLink, which maps web links onto the splash scheme before importing them. QR
 * scanning runs setScanner, then a camera permission check, then launchScanner; the chosen persona
 * and the scanner lock's state survive recreation.
 */
package com.melvelia.splash;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.melvelia.splash.api.SplashApi;
import com.melvelia.splash.api.FormsStartConversationApi;
import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Splash;
import com.melvelia.splash.model.SplashDataProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends BaseActivity {

	/**
	 * Single-use integrator: setScanner sets it and launchScanner consumes it. While a camera
	 * permission request is pending, it waits here for onRequestPermissionsResult.
	 */
	private IntentIntegrator scanner;
	/**
	 * Handed out through getScannerLock. Whether it is held is saved with the instance state, so a
	 * recreated activity takes its fresh lock again if the old one was held.
	 */
	private final ReentrantLock scannerLock = new ReentrantLock();
	
	/**
	 * Starts as EUO and is kept across recreation under the preferredPersona key.
	 */
	private Lookup.Code persona = Lookup.Code.EUO;
	
	private SplashApi apiClient;
	private FormsStartConversationApi syncClient;
	
	private static final String LOG_TAG = "MainActivity";

	/**
	 * Passes false, so the loading thread starts only if a LoadingFragment is already in the
	 * container.
	 */
	private void checkLaunchState(){
		
		refreshSplashState(false);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		persona = (Lookup.Code)savedInstanceState.getSerializable("preferredPersona");
		
		boolean locked = savedInstanceState.getBoolean("scannerLock");
		if(locked){
			scannerLock.lock();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("preferredPersona", persona);
		outState.putBoolean("scannerLock", scannerLock.isLocked());
	}

	private void launchScanner(){
        // The scanner can be used once: it is cleared after launch, so each scan must come through
        // setScanner again. An activity recreated while the system asked for the camera has none.
        if (scanner == null) {
            return;
        }
        // Accepts only QR codes, scans without a beep and lets the scan screen rotate.
        scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        scanner.setPrompt(getString(R.string.ACTION_SCAN_SPLASH));
        scanner.setBeepEnabled(false);
        scanner.setOrientationLocked(false);
        scanner.initiateScan();
        scanner = null;
	}

	private void requestCameraPermission(){
		// Both branches below make the same request with code 1, which onRequestPermissionsResult
		// matches. When the permission is already held, the scan starts at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, 1);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, 1);
			}
		} else {
			// Permission is granted
			launchScanner();
		}
	}
	
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
	      case 1: break;
	      default: return;
	    }

		// Only the first result is checked because only CAMERA was requested. On denial or an
		// empty result, the scanner stays set and no scan starts.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			launchScanner();
		} else {
			return;
		}
	}
	
	private void setScanner(IntentIntegrator i){
		scanner = i;
		requestCameraPermission();
	}
	
	/**
	 * Returns true only when SplashUriParser imported the link. A null scheme, an unknown scheme
	 * or host, or a null path gives false.
	 */
	private boolean handleDeepLink(Uri data){
		if(data.getScheme() != null){
			if(data.getScheme().equals("splash")){
				if(SplashUriParser.importFromUri(getApplicationContext(), data)){
					return true;
				}
			} else if(    ((data.getScheme().equals("http") || (data.getScheme().equals("https")))) 
						&& (data.getHost() != null) && (data.getHost().equals("app.example"))){
				// Web links carry the Splash key as their path; map them onto the splash:// scheme
				final String path = data.getPath();
	            if (path != null) {
	            	final Uri mapped = Uri.parse("splash" + "://" + (path.startsWith("/") ? path.replaceFirst("/", "") : path));
	            	
	            	if(SplashUriParser.importFromUri(getApplicationContext(), mapped)){
	            		return true;
	            	} else {
	            		return false;
	            	}
	            }
			} else if(    (data.getScheme().equals("http") || (data.getScheme().equals("https"))) 
						&& (data.getHost() != null) && (data.getHost().equals("stage.app.example"))){
				final String path = data.getPath();
	            if (path != null) {
	            	// Same mapping for links from the staging host
					final Uri mapped = Uri.parse("splash" + "://" + (path.startsWith("/") ? path.replaceFirst("/", "") : path));
	            	
	            	if(SplashUriParser.importFromUri(getApplicationContext(), mapped)){
	            		return true;
	            	} else {
	            		return false;
	            	}
	            }
			}
		}
		
		return false;
	}
	
	/**
	 * Clears the bitmap caches and asks for a garbage collection.
	 */
	public void clearCaches(){
		CacheManager.clear();
		System.gc();
	}
	
	public void refreshCache(){
		CacheManager.refresh();
	}

	/**
	 * Search intents are reported as handled. A view intent that imports successfully navigates
	 * home but still returns false, as does any exception, whose stack trace is printed.
	 */
	@Override public boolean handleIntent(Intent i){
		
		if(i != null){
			try {
				if (Intent.ACTION_SEARCH.equals(i.getAction())) {
					// The query is read but not acted upon
					i.getStringExtra(SearchManager.QUERY);
					
					return true;
				} else if(Intent.ACTION_VIEW.equals(i.getAction())){
					// Import the URI
					if(handleDeepLink(i.getData())){
						navigateBackToHome();
					}
				}
				
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Launches a new Fragment to capture a new picture, name it, and confirm it.
	 */
	public void showAddSplashFragment(){
		final Fragment nextFragment = AddSplashFragment.newInstance();
		showFragmentInStack(nextFragment, "com.melvelia.splash.AddSplashFragment");
	}
	
	/**
	 * Opens the Splash-o-Matic for a new Splash.
	 */
	public void showNewSplash(){
		showOMatic(Splash.createDefault(getApplicationContext(), -1));
	}
	
	/**
	 * Clears the back stack and shows the gallery.
	 */
	public void showGallery(){
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// The pop is executed now so that the gallery replaces the content of a container whose
		// back stack is already empty.
		getFragmentManager().executePendingTransactions();
		
        final Fragment nextFragment = SplashGalleryFragment.newInstance();
		replaceFragment(nextFragment, "com.melvelia.splash.SplashGalleryFragment", false);
	}
	
	public void showLoginScreen(){
		showLogin(false);
	}
	
	/**
	 * Clears the entire backstack and launches the dashboard page 
	 */
	public void navigateBackToHome(){
		
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		getFragmentManager().executePendingTransactions();
		
		// After the pop this is the root fragment, and it decides what home means. A gallery root
		// gets the pager at position 0, and a viewer root gets the pager with comparison -1. A
		// login root stays as it is, and a welcome root re-runs refreshSplashState with its thread
		// allowed.
		final Fragment topMostFragment = getFragmentManager().findFragmentById(R.id.main_content_container);
		if(topMostFragment instanceof SplashGalleryFragment){
			showViewPagerAt(0);
		} else if(topMostFragment instanceof PractitionerLoginFragment){
		} else if(topMostFragment instanceof SplashViewerFragment){
			showViewPager(-1, 0);
		} else if(topMostFragment instanceof WelcomeFragment){
			refreshSplashState(true);
		}
	}
	
	public void showViewPager(final int comparisonPosition, final int currentPosition){
		final SplashViewPagerFragment svpf = SplashViewPagerFragment.newInstance();
		svpf.setCurrentPosition(currentPosition);
		showFragmentInStack(svpf, "com.melvelia.splash.SplashViewPagerFragment");
		svpf.setComparisonPosition(comparisonPosition);
	}

	@Override
	public void showInitialFragment(Bundle previousInstanceState) {
		super.showInitialFragment(previousInstanceState);
		checkLaunchState();
	}
	
	public void showViewPagerAt(Integer position){
		final SplashViewPagerFragment svpf = SplashViewPagerFragment.newInstance();
		svpf.setCurrentPosition(position.intValue());
		svpf.setComparisonPosition(null);
		showFragmentInStack(svpf, "com.melvelia.splash.SplashViewPagerFragment");
	}
	
	public void refreshSplashState(final boolean deployBackgroundThreadIfRequired){
		
		// Check to see if any Splashes are in the database
		boolean noSplashes = true;
		// Reads ids oldest first. Only a non-null cursor with zero rows counts as having no
		// Splashes, so a failed (null) query is treated as having some.
		final Cursor allSplashes = getContentResolver().query(SplashDataProvider.SPLASH_CONTENT_URI, new String[] { "_id" }, null, null, "date_created ASC");
		if(allSplashes == null || allSplashes.getCount() >= 1){
			noSplashes = false;
		}
		
        final Fragment preFrag = getFragmentManager().findFragmentById(R.id.main_content_container);
    	boolean splashAlreadyOnDisplay = (preFrag instanceof LoadingFragment);
		// The screen is rebuilt only when a LoadingFragment is showing or the caller asks for it,
		// and never without a cursor. Otherwise the bitmap caches are only cleared, and only when
		// Splashes exist.
		if(		!(splashAlreadyOnDisplay || deployBackgroundThreadIfRequired) 
			|| (allSplashes == null)){
			if(!noSplashes){
				clearCaches();
			}
		} else {
			final Splash s;
			final boolean empty;
			if(!noSplashes){
				allSplashes.moveToFirst();
				// The oldest Splash is built now because the cursor is closed at the end of this
				// method, before the worker thread uses s.
				s = new Splash(getApplicationContext(), allSplashes.getInt(0));
				empty = false;
			} else {
				s = null;
				empty = true;
			}
			
			// An empty database refreshes the caches and any other clears them. Either way, the
			// worker below then waits for both bitmaps.
			if(noSplashes){
				refreshCache();
			} else {
				clearCaches();
			}
			
			Thread t = new Thread(new Runnable() {
				
				/**
				 * Waits for the background Bitmaps, then swaps out the loading fragment.
				 */
				@Override
				public void run() {
					
					// Wait for the Bitmaps to be loaded
					while(!hasBitmap(R.drawable.splash_background) || !hasBitmap(R.drawable.splash_mandala)){
						try {
							// Polls once a second with no limit. An interrupt is printed and
							// polling continues.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Tell the UI to update itself
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
								
							// No Splashes shows the welcome flow with navigation hidden. Otherwise
							// a logged-out user sees only the oldest Splash, played with its intro
							// animation, and a logged-in user sees the gallery.
							if(empty){
								setNavigationVisible(false);
								final Fragment nextFragment = WelcomeFragment.newInstance();
								replaceFragment(nextFragment, "com.melvelia.splash.WelcomePage1Fragment", false);
							} else {
								setNavigationVisible(true);
								if(!isLoggedIn()){
									// Load the first Splash...
									ArrayList<Splash> firstPage = new ArrayList<Splash>();
									firstPage.add(s);
									final SplashViewerFragment f = SplashViewerFragment.newInstance(firstPage);
									f.setSplashCalculator(new SplashCalculator(getApplicationContext()));
									f.setSplashes(firstPage);
									replaceFragment(f, "com.melvelia.splash.SplashViewerFragment", false);
									f.playIntroAnimation();
								} else {
									final Fragment nextFragment = SplashGalleryFragment.newInstance();
									replaceFragment(nextFragment, "com.melvelia.splash.SplashGalleryFragment", false);
								}
							}
						}
					});
				}
				
			});
			t.start();
		}
		
		// Closed here on both paths. The worker thread never reads the cursor.
		if(allSplashes != null){
			allSplashes.close();
		}
	}
	
	public void showWelcomePage3(boolean practitionerMode){
		final WelcomePage3Fragment nextFragment = WelcomePage3Fragment.newInstance();
		nextFragment.setPractitionerMode(practitionerMode);
		showFragmentInStack(nextFragment, "com.melvelia.splash.WelcomePage3Fragment");
	}
	
	public void showLogin(boolean deleteOldSession){
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		getFragmentManager().executePendingTransactions();
		
		// Removing the login time is enough to make isLoggedIn return false afterwards.
		if(deleteOldSession)
			getPrefsEditor().remove("PREF_LOGIN_TIME").commit();
		
        final Fragment nextFragment = PractitionerLoginFragment.newInstance();
		replaceFragment(nextFragment, "com.melvelia.splash.PractitionerLoginFragment", false);
	}
	
	public void showSpeedReading(String firstName, String practitionerName, boolean practitionerMode, boolean assessOther){
		final ArrayList<Splash> splashes = new ArrayList<Splash>();
		// Speed reading works on a one-element list: a new default Splash named after the learner,
		// starting on aspect 0.
		final Splash splash = Splash.createDefault(this, 50);
		splash.getLearner().setNames(firstName);
		splashes.add(splash);
		final SpeedReadingFragment nextFragment = SpeedReadingFragment.newInstance(splashes, practitionerName, practitionerMode, assessOther);
		nextFragment.setSplashCalculator(new SplashCalculator(getApplicationContext()));
		nextFragment.setSelectedAspect(0);
		showFragmentInStack(nextFragment, "com.melvelia.splash.SpeedReadingFragment");
	}

	public void showNavigator(ArrayList<Splash> splashes,SplashCalculator calculator, int selectedAspect, Lookup.Code mode) {
		final AspectNavigatorFragment nextFragment = AspectNavigatorFragment.newInstance(splashes);
		nextFragment.setMode(mode);
		nextFragment.setSplashCalculator(calculator);
		nextFragment.setSelectedAspect(selectedAspect);
		showFragmentInStack(nextFragment, "com.melvelia.splash.SplashNavigatorFragment");
	}

	public void beginScanFor(Fragment source) {

		try {
            // Exceptions from building the integrator or from the permission check are logged and
            // the scan is abandoned.
            setScanner(IntentIntegrator.forFragment(source));
            return;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to start splash scanner");
            return;
        }
	}

	public boolean openSplashLink(String splashUrl) {
		try {
            final Uri parsedLink = Uri.parse(splashUrl);
            // Parse and import errors are logged and reported as false, the same as a link that
            // does not match.
            if(handleDeepLink(parsedLink)) {
                return true;
            }
        } catch(Exception e) {
            Log.e(LOG_TAG, "Failed to insert splash" + e.getMessage());
        }
		return false;
	}

	public Lock getScannerLock() {
		return this.scannerLock;
	}

	public Lookup.Code getPersona() {
		return persona;
	}
	
	public SplashApi getApiClient(){
		// Created on first call and reused for the life of the activity. The sync client below
		// works the same way.
		if(apiClient == null){
			apiClient = new SplashApi();
		}
		return apiClient;
	}
	
	public FormsStartConversationApi getSyncClient(){
		if(syncClient == null){
			syncClient = new FormsStartConversationApi();
		}
		return syncClient;
	}
	
	public boolean isLoggedIn(){
		final String emailAddy = getPrefs().getString("PREF_LOGIN_EMAIL", null);
		final long lastLoginTime = getPrefs().getLong("PREF_LOGIN_TIME", -1);
		// Needs both a stored email and a login time. showLogin removes the time when asked to
		// delete the old session.
		if((lastLoginTime == -1) || (emailAddy == null)){
			return false;
		}
		final Date currentTime = new Date();
		final long timeSinceLastLogin = currentTime.getTime() - lastLoginTime;
		// A login stays valid for one week (in milliseconds)
		final long daysLeft = (((604800000L - timeSinceLastLogin) / 1000) / 60) / 60 / 24;
		// Because daysLeft must be at least 1, a login is accepted only during its first six days.
		// A non-positive elapsed time, such as after the clock is set back, also rejects it.
		if(	(timeSinceLastLogin <= 0) || (timeSinceLastLogin >= 604800000L) || (daysLeft <= 0)){
			return false;
		} else {
			return true;
		}
	}

	public void setPersona(Lookup.Code code) {
		this.persona = code;
	}

	public void showOMatic(Splash s) {
		SplashOMaticFragment frag = SplashOMaticFragment.newInstance(s);
		frag.setSplashCalculator(new SplashCalculator(getApplicationContext()));
		showFragmentInStack(frag, "com.melvelia.splash.SplashOMaticFragment");
	}

	/**
	 * The navigator has begun to fade out: its aspect title goes and the toolbar takes the
	 * default style again before the back stack is popped.
	 */
	public void onNavigatorExit() {
		applyDefaultStyle();
	}

	/**
	 * Leaves the immersive screens (speed reading): restores the default toolbar, status bar and
	 * system UI.
	 */
	public void resetNavigation() {
		applyDefaultStyle();
	}

	/**
	 * A visible action bar is opaque under a normal status bar; a hidden one is transparent under
	 * a translucent status bar.
	 */
	public void setActionBarVisible(boolean visible) {
		setTranslucentStatusBar(!visible);
		setMenuVisible(!visible);
	}

	/**
	 * The window's status bar colour exists from API 21 on; below that nothing changes.
	 */
	public void setStatusBarColor(int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(color);
		}
	}
}
