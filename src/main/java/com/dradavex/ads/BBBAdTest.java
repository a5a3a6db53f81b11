/*
 * Builds a debug overlay of inflated layouts on the activity's root view for exercising ad
 * placements by hand. createUIOverlay stores the placement list and shows the main screen. Its
 * buttons switch between the placement select, per-placement inspect and log-level screens; each
 * of these removes the shared grid view and inflates a replacement on the UI thread. The inspect
 * screen sends load and show requests to BBBMediator, and the public callbacks at the end append
 * mediator responses to that screen's text log. DestroyUI detaches the overlay and clears the
 * shared static state so that a later createUIOverlay starts fresh.
 */
package com.dradavex.ads;

import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BBBAdTest {

	static final private String LOG_TAG = "BBBAdTest";

	/**
	 * Number of characters kept at each end of a key by getCensoredKey before narrower margins are
	 * tried.
	 */
	static private final int uncensoredKeyDigits = 4;

	/**
	 * Buttons per row in the generated grids; at 1, i % gridWidth is 0 for every i, so each button
	 * gets its own row.
	 */
	static private final int gridWidth = 1;
	static private List<PlacementButton> placementButtons = new ArrayList<PlacementButton>();
	static private List<TestPlacementInfo> testPlacements = new ArrayList<TestPlacementInfo>();
	static private List<LogButton> logButtons = new ArrayList<LogButton>();

	/**
	 * The single overlay view attached to parentView. Every screen builder removes it before
	 * inflating its replacement, and null means no overlay is built.
	 */
	static private LinearLayout grid;
	/**
	 * Placement shown on the inspect screen; its load and show buttons read this field when
	 * clicked, so it must be set before that screen is built.
	 */
	static private TestPlacementInfo currentPlacement = null;
	static private ViewGroup parentView;
	/**
	 * Text view of the inspect screen, set to null by the other screen builders, which makes
	 * appendToLog drop the text it would show.
	 */
	static private TextView textLog;
	static private boolean testModeActive = false;

	static public class TestPlacementInfo{
		public TestPlacementInfo(String name_,ArrayList<String> networks_){
			name = name_;
			networks = networks_;
		}
		public String name;
		public ArrayList<String> networks;
	}




	/**
	 * Replaces the placement list even when the overlay already exists, so the next placement
	 * select screen lists the new placements; the main screen is only built when grid is null.
	 */
	static public void createUIOverlay(List<TestPlacementInfo> placements){

		if(BBBLogger.getLevel() >= 3){
			Log.d(LOG_TAG,"Create UI Overlay");
		}


		testPlacements = placements;
		if (grid !=  null){
			if(BBBLogger.getLevel() >= 3){
				Log.d(LOG_TAG,"the ui was already made and was not destroyed");
			}
		}
		else{
			createMainGUI();
			// Set right after the build is queued, so it can be true before the UI thread has
			// attached the view.
			testModeActive = true;
		}


	}

	static public boolean isActive(){
		return testModeActive;
	}

	static private void createMainGUI(){
		if(BBBLogger.getLevel() >= 4){
			Log.d(LOG_TAG,"Creating Main GUI");
		}


		if (grid !=  null){
			parentView.removeView(grid);
		}

		// The root view is resolved once and kept until DestroyUI clears it, so every screen
		// attaches to the same parent.
		if (parentView == null){
			parentView = (ViewGroup) BBBAds.getActivity().getWindow().getDecorView().getRootView();
		}

		currentPlacement = null;
		textLog = null;

		// Inflation and view changes run on the UI thread; when called from that thread the block
		// runs at once, otherwise it is queued.
		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Inflated with attachToRoot false and added only at the end, after all listeners
				// are wired.
				grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestmain","layout"),parentView, false);

				Button showButton = (Button) grid.findViewById(getResId("ad_test_show","id"));
				showButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						createPlacementSelectGUI();
					}
				});

				Button logButton = (Button) grid.findViewById(getResId("ad_test_logs","id"));
				logButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						createLogSelectGUI();
					}
				});

				Button deleteButton = (Button) grid.findViewById(getResId("ad_test_delete","id"));
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						BBBAdTest.DestroyUI();
					}
				});


				parentView.addView(grid);
			}
		});
	}

	static private void createLogSelectGUI(){
		if(BBBLogger.getLevel() >= 3){
			Log.d(LOG_TAG,"create Log select GUI");
		}


		if (grid !=  null){
			parentView.removeView(grid);
		}

		currentPlacement = null;
		textLog = null;



		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestlogselect","layout"),parentView, false);

				Button hideButton = (Button) grid.findViewById(getResId("ad_test_hide","id"));
				hideButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						createMainGUI();
					}
				});
				Button deleteButton = (Button) grid.findViewById(getResId("ad_test_delete","id"));
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						BBBAdTest.DestroyUI();
					}
				});


				// Weight 1.0 lets each row take a share of the grid's spare space.
				TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

				LinearLayout logLevelGrid = (LinearLayout) grid.findViewById(getResId("ad_test_log_level_grid","id"));
				LinearLayout tr = new LinearLayout(BBBAds.getContext());
				tr.setGravity(Gravity.CENTER);
				logButtons.clear();	// only this screen's buttons

				// Makes one button per logger level, 1 through 4. With gridWidth 1 each row holds
				// one button and is added to the grid as soon as it is filled; the i == 4 check
				// closes a partly filled last row when gridWidth is larger.
				for (int i = 1; i < 5; i++) {
					//create row
					if(i  % gridWidth == 0){
						tr = new LinearLayout(BBBAds.getContext());
						tr.setOrientation(LinearLayout.HORIZONTAL);
						tr.setLayoutParams(rowParams);
						tr.setGravity(Gravity.CENTER);
					}
					Button b = (Button) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestplacementbutton","layout"),parentView, false);

					logButtons.add(new LogButton(b,i));

					tr.addView(b);

					//finalize row
					if (i  % gridWidth == 0 || i == 4){
						logLevelGrid.addView(tr);
					}
				}


				parentView.addView(grid);
			}
		});
	}
	static private void createPlacementSelectGUI(){
		if(BBBLogger.getLevel() >= 3){
			Log.d(LOG_TAG,"Creat Placement Select GUI");
		}


		if (grid !=  null){
			parentView.removeView(grid);
		}

		currentPlacement = null;
		textLog = null;

		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestplacements","layout"),parentView, false);

				Button hideButton = (Button) grid.findViewById(getResId("ad_test_hide","id"));
				hideButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						createMainGUI();
					}
				});
				Button showKeysButton = (Button) grid.findViewById(getResId("ad_test_show_keys","id"));
				showKeysButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						printKeysToLog();
					}
				});
				Button reportFlushButton = (Button) grid.findViewById(getResId("ad_test_flush_reports","id"));
				reportFlushButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						flushReports();
					}
				});
				Button deleteButton = (Button) grid.findViewById(getResId("ad_test_delete","id"));
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						BBBAdTest.DestroyUI();
					}
				});


				TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

				LinearLayout placmentGrid = (LinearLayout) grid.findViewById(getResId("ad_test_placement_grid","id"));
				LinearLayout tr = new LinearLayout(BBBAds.getContext());
				tr.setGravity(Gravity.CENTER);
				placementButtons.clear();	// only this screen's buttons

				// An empty placement list leaves the grid without buttons; the last-index check
				// closes a partly filled row when gridWidth is above 1.
				for (int i = 0; i < testPlacements.size(); i++) {
					//create row
					if(i  % gridWidth == 0){
						tr = new LinearLayout(BBBAds.getContext());
						tr.setOrientation(LinearLayout.HORIZONTAL);
						tr.setLayoutParams(rowParams);
						tr.setGravity(Gravity.CENTER);
					}
					Button b = (Button) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestplacementbutton","layout"),parentView, false);

					placementButtons.add(new PlacementButton(b,testPlacements.get(i)));

					tr.addView(b);

					//finalize row
					if (i  % gridWidth == 0 || i == testPlacements.size() -1){
						placmentGrid.addView(tr);
					}
				}


				parentView.addView(grid);
			}
		});

	}
	/**
	 * Unlike the other builders, this one removes the old grid inside the UI runnable and leaves
	 * currentPlacement set, so the load and show listeners can read it.
	 */
	static private void createPlacementInspectGUI(final TestPlacementInfo placement){


		if(BBBLogger.getLevel() >= 3){
			Log.d(LOG_TAG,"Create Placement Inspect GUI");
		}

		currentPlacement = placement;
		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (grid != null){
					parentView.removeView(grid);
				}


				grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestplacementinspect","layout"),parentView, false);

				Button backButton = (Button) grid.findViewById(getResId("ad_test_back","id"));
				backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						createPlacementSelectGUI();
					}
				});

				Button loadButton = (Button) grid.findViewById(getResId("ad_test_load","id"));
				loadButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						appendToLog("Requested: Load placement");
						BBBMediator.loadPlacement(currentPlacement.name,"");
					}
				});

				Button showButton = (Button) grid.findViewById(getResId("ad_test_show","id"));
				showButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						appendToLog("Requested: Show placement");
						// Both show buttons call showPlacement: the third argument is true for the
						// plain show and false for the w/o preload button.
						BBBMediator.showPlacement(currentPlacement.name,"",true,false);
					}
				});

				Button showNoPreloadButton = (Button) grid.findViewById(getResId("ad_test_show_nopreload","id"));
				showNoPreloadButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						appendToLog("Requested: Show placement w/o preload ");
						BBBMediator.showPlacement(currentPlacement.name,"",false,false);
					}
				});

				TextView title = (TextView) grid.findViewById(getResId("ad_placement_title","id"));
				title.setText(currentPlacement.name);

				textLog = (TextView) grid.findViewById(getResId("ad_text_log","id"));


				parentView.addView(grid);
			}
		});

		// When called from the UI thread, as the placement buttons do, the runnable above has
		// already run, so textLog is set and the network list becomes the first log line.
		if (currentPlacement != null){
			appendToLog("Networks = " + getNetworkListString(currentPlacement));
		}


	}


	/**
	 * Clearing parentView makes the next createMainGUI look up the root view again, and clearing
	 * grid lets createUIOverlay build a new overlay.
	 */
	static public void DestroyUI(){

		if(BBBLogger.getLevel() >= 3){
			Log.d(LOG_TAG,"Destroy UI");
		}

		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (grid != null){
					parentView.removeView(grid);
				}

				textLog = null;
				grid = null;
				testModeActive = false;
				parentView = null;
				placementButtons.clear();
				logButtons.clear();

			}
		});
	}

	static private String lastLogMessage = "";
	/**
	 * Every write happens on the UI thread. The message is appended with a newline to the existing
	 * text, and a null message is shown as "null message".
	 */
	static private void appendToLog(final String s){

		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lastLogMessage = s;
				if(lastLogMessage == null){
					lastLogMessage = "null message";
				}


				if (textLog != null){
					textLog.setText( textLog.getText() + lastLogMessage +"\n");
				}
			}
		});

	}
	/**
	 * Reads the networks array under networkkeys in the mediator's network JSON. It lists every
	 * network whose BBB-prefixed class loads, with each field other than name censored, and writes
	 * them as one debug log entry. A parse failure leaves the array null, so only the two banner
	 * lines are logged; a failure on one network skips it and logs an error.
	 */
	static private void printKeysToLog(){
		String output = "------------------------------------------ ad networks and keys ---------------------------------------- \n";


		JSONArray networkArr = null;
		try {
			networkArr = new JSONObject(BBBMediator.getNetworkString()).getJSONObject("networkkeys").getJSONArray("networks");
		}catch (Exception e){
			Log.e(LOG_TAG,"failed reading json data, exception was = " + e.toString());
		}

		String str = "";
		for(int x = 0 ; networkArr != null && x < networkArr.length(); x++){

			try {
				JSONObject n = networkArr.getJSONObject(x);
				str = n.getString("name");
				// only networks whose adapter class is present get listed
				Class.forName("com.dradavex.ads.BBB" + str);

				output += "Network = " + str +"\n";

				for (Iterator<String> keys = n.keys(); keys.hasNext(); ) {
					String key = keys.next();
					if (!key.equals("name")) output += key + " = " + getCensoredKey(n.getString(key)) + "\n";
				}

			} catch (Exception e){
				Log.e(LOG_TAG, "failed reading ad data for network = " + str + ", exception was = " + e.toString());
			}
		}

		output += "------------------------------------------ ad networks and keys ----------------------------------------";

		Log.d(LOG_TAG,output);
	}
	static private void flushReports(){

		BBBReporter.flushAllEvents();
	}
	/**
	 * Dumps the inspect screen's log text; it does nothing off the main looper, because the text
	 * view is only read there.
	 */
	static private void printDisplayLogToDebug(){

		if (textLog != null && currentPlacement != null){
			if (Looper.myLooper() == Looper.getMainLooper()){
				Log.d(LOG_TAG,"------------------------------------------ Start of log for Placement : " + currentPlacement.name + " ----------------------------------------");

				Log.d(LOG_TAG,"Networks = " + getNetworkListString(currentPlacement));
				Log.d(LOG_TAG,textLog.getText() + "");

				Log.d(LOG_TAG,"------------------------------------------ End of log for Placement : " + currentPlacement.name + " ----------------------------------------");
			}

		}
	}

	/**
	 * Tries margins of 4, 3, 2 and 1 characters and uses the widest one that leaves at least one
	 * hidden character, replacing the middle with dashes. A 10-character key keeps 4 at each end
	 * with 2 dashes between, and a 5-character key becomes 2 characters, 1 dash and 2 characters.
	 * A key of 2 characters or fewer is returned unchanged.
	 */
	static private String getCensoredKey(String key){

		if( key == null){
			return "null";
		}

		for(int i = uncensoredKeyDigits; i >=1; i--){

			String censor = "";

			if (key.length() > i*2){

				for(int k = 0 ; k < + key.length() - i*2; k++){
					censor += "-";
				}

				if (key.length() > i*2){
					return key.substring(0,i) + censor + key.substring(key.length()-i,key.length());
				}
			}
		}

		return key;
	}
	/**
	 * Joins the placement's network names with a comma and a space; an empty list gives an empty
	 * string.
	 */
	static private String getNetworkListString(TestPlacementInfo info){
		String s = "";
		for (int i = 0; i< info.networks.size(); i++){
			s += info.networks.get(i);
			if (i!= info.networks.size() -1){
				s += ", ";
			}
		}
		if(BBBLogger.getLevel() >= 4){
			Log.d(LOG_TAG,"Network List String: " + s);
		}
		return s;
	}

	private static class LogButton{
		private int logLevel;

		/**
		 * A click sets the global logger level, which also decides which debug lines in this class
		 * are logged, and reports the change to the text log.
		 */
		public LogButton(Button b, final int level){
			logLevel = level;

			b.setText("Level " + level);

			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BBBLogger.setLevel(logLevel);
					logLevelChange(Integer.toString(logLevel));

				}
			});

		}
	}
	private static class PlacementButton{
		private TestPlacementInfo placement;

		/**
		 * A click opens the inspect screen for this button's placement.
		 */
		public PlacementButton(Button b, TestPlacementInfo p){
			placement = p;

			b.setText(placement.name);

			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					createPlacementInspectGUI(placement);

				}
			});

		}
	}
	/**
	 * Looks up layouts and ids by name in the activity's package at runtime;
	 * Resources.getIdentifier returns 0 when a name is missing.
	 */
	static private int getResId(String name,String type){
		return BBBAds.getActivity().getResources().getIdentifier(name,type,BBBAds.getActivity().getPackageName());
	}

	/**
	 * Mediator response callbacks; each writes one line to the inspect screen's log, and on any
	 * other screen textLog is null, so the line is dropped.
	 */
	static public void loadSucceeded(String network,String placement){
		appendToLog("Response : Load succeeded on network = " + network);
	}
	static public void loadFailed(String network){
		appendToLog("Response : Load failed on network = " + network);
	}
	static public void showSucceeded(String network){
		appendToLog("Response : Show succeed on network = " + network);
	}
	static public void showFailed(String network){
		appendToLog("Response : Show failed on network = " + network);
	}
	static public void adWasClicked(String network){
		appendToLog("Response : Ad clicked on network = " + network);
	}
	static public void adDismissed(String network){
		appendToLog("Response : Ad dismissed = " + network);
	}

	static public void allNetworksFailed(String event){
		appendToLog("Response : All networks failed " + event);
	}

	static public void logLevelChange(String level){
		appendToLog("Logger : Log Level Changed to: " + level);
	}

}
