/*
 * Collects JSON reports about ad events per placement and sends them through BBBAds.sendReport.
 * Reporters are looked up by name in a static list and created on first use; each keeps open
 * reports, at most one per placement, and finished ones. A caller opens a report with
 * createReport, may append entries to its "attempted" array with addAttemptedNetwork, and
 * finalizeReport then moves it to the finished list and flushes at once. flushAllEvents and onStop
 * flush every reporter, and onCreate drops them all.
 */
package com.dradavex.ads;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBBReporter
{
	private static final String LOG_TAG = "BBBReporter";
	private String name;
	private List<JSONObject> openReports;
	private List<JSONObject> finishedReports;
	private static List<BBBReporter> reporters_ = new ArrayList<BBBReporter>();
	/**
	 * Shared by every reporter; while set, each new report gets "tester": true.
	 */
	private static boolean isTestUser = false;
	/**
	 * type and key go unchanged to BBBAds.sendReport with each report; they stay "ad_report" and
	 * "ad_data" unless setType or setKey change them.
	 */
	private String type;
	private String key;


	public BBBReporter(String reporterName)
	{
		if (BBBLogger.getLevel() >= Log.VERBOSE)
		{
			Log.d(LOG_TAG, "Create reporter: " + reporterName);
		}
		name = reporterName;
		type = "ad_report";
		key = "ad_data";
		openReports = new ArrayList<JSONObject>();
		finishedReports = new ArrayList<JSONObject>();
	}


	/**
	 * Names match case-insensitively, and the first lookup creates and registers the reporter, so
	 * a name keeps returning the same instance until onCreate clears the list.
	 */
	public static BBBReporter getReporter(String reporterName)
	{
		BBBReporter rep = null;
		for (BBBReporter r : reporters_)
		{
			if (r.name.equalsIgnoreCase(reporterName))
			{
				rep = r;
				if (BBBLogger.getLevel() >= Log.DEBUG)
				{
					Log.d(LOG_TAG, "Found reporter: " + reporterName);
				}
				return rep;
			}
		}

		rep = new BBBReporter(reporterName);
		reporters_.add(rep);
		return rep;
	}


	public static void flushAllEvents()
	{
		if (BBBLogger.getLevel() >= Log.DEBUG)
		{
			Log.d(LOG_TAG, "Flushing all events");
		}
		for (BBBReporter r : reporters_)
		{
			r.flushEventCache();
		}
	}


	public static void setIsTestUser(boolean isTestUser_)
	{
		if (BBBLogger.getLevel() >= Log.DEBUG)
		{
			Log.d(LOG_TAG, "Setting as test user: " + isTestUser_);
		}
		isTestUser = isTestUser_;
	}


	public void setType(String typeUrl)
	{
		type = typeUrl;
	}


	public void setKey(String keyString)
	{
		key = keyString;
	}


	public void createReport(String event, String placement)
	{
		if (BBBLogger.getLevel() >= Log.VERBOSE)
		{
			Log.d(LOG_TAG, name + ": createReport: " + event + " for placement: " + placement);
		}

		// An existing open report for the placement blocks a new one, so a later
		// createReport("show", p) after createReport("load", p) leaves the event as "load".
		if (findReportByPlacement(placement) == null)
		{
			JSONObject report = new JSONObject();

			try
			{
				report.put("event", event);
				report.put("placement", placement);
				report.put("mediationid", BBBMediator.mediationID);

				JSONArray list = new JSONArray();
				report.put("attempted", list);

				if (isTestUser)
				{
					report.put("tester", true);
				}

				openReports.add(report);

				if (BBBLogger.getLevel() >= Log.INFO)
				{
					Log.d(LOG_TAG, "Report created with data: " + report.toString());
				}

			}
			catch (JSONException exception)
			{
				if (BBBLogger.getLevel() >= Log.VERBOSE)
				{
					Log.w(LOG_TAG, "something happened while trying to create a report: " + exception.toString());
				}
			}
		}
	}


	/**
	 * Appends an entry of network, code and the event's data to the open report's attempted array.
	 * With no open report the lookup yields null, the access throws inside the try, and the entry
	 * is logged and dropped.
	 */
	public void addAttemptedNetwork(String placement, String name, BBBNetworkEvent netEvent)
	{
		if (BBBLogger.getLevel() >= Log.DEBUG)
		{
			Log.d(LOG_TAG, this.name + ": addAttemptedNetwork: " + name + " for placement: " + placement);
		}
		JSONObject currentReport = findReportByPlacement(placement);
		try
		{
			JSONObject obj = new JSONObject();
			obj.put("network", name);

			if (netEvent != null)
			{
				obj.put("code", netEvent.getCode());

				// Add data from event.
				JSONObject data = netEvent.takeData();
				Iterator<?> keys = data.keys();
				while (keys.hasNext())
				{
					String keyStr = (String)keys.next();
					String keyVal = (String)data.get(keyStr);
					obj.put(keyStr, keyVal);
				}
			}

			JSONArray attempts = currentReport.getJSONArray("attempted");
			attempts.put(obj);

			if (BBBLogger.getLevel() >= Log.INFO)
			{
				Log.d(LOG_TAG, "Attempted Network added with Data: " + obj.toString());
			}

		}
		catch (Exception e)
		{
			if (BBBLogger.getLevel() >= Log.VERBOSE)
			{
				Log.w(LOG_TAG, "failed to add a network to the list of attempts: " + e.toString());
			}
		}
	}


	public boolean hasOpenReport(String placement)
	{
		boolean hasReport = (findReportByPlacement(placement) != null);
		if (BBBLogger.getLevel() >= Log.DEBUG)
		{
			Log.w(LOG_TAG, name + " Has open report?: " + hasReport);
		}
		return hasReport;
	}


	/**
	 * Removes the placement's open report, sets network when the name is non-empty and code plus
	 * event data when an event is given, then queues it and flushes right away. A null name counts
	 * as empty, and an event data key overwrites a report field of the same name, such as
	 * placement.
	 */
	public void finalizeReport(String placement, String name, BBBNetworkEvent netEvent)
	{
		if (name == null)
		{
			name = "";
		}

		if (BBBLogger.getLevel() >= Log.DEBUG)
		{
			Log.d(LOG_TAG, this.name + ": finalizeReport with placement: " + placement + " and network: " + name);
		}
		JSONObject currentReport = findReportByPlacement(placement);
		try
		{
			Log.d(LOG_TAG, "size of open reports: " + openReports.size());
			openReports.remove(currentReport);

			JSONObject obj = new JSONObject();
			if (!name.isEmpty())
			{
				currentReport.put("network", name);
			}

			if (netEvent != null)
			{
				currentReport.put("code", netEvent.getCode());

				// Add data from event.
				JSONObject data = netEvent.takeData();
				Iterator<?> keys = data.keys();
				while (keys.hasNext())
				{
					String keyStr = (String)keys.next();
					String keyVal = (String)data.get(keyStr);
					currentReport.put(keyStr, keyVal);
				}
			}

			if (BBBLogger.getLevel() >= Log.INFO)
			{
				Log.d(LOG_TAG, "size of open reports after finalize: " + openReports.size());
			}
			if (currentReport != null)
			{
				finishedReports.add(currentReport);
			}
			flushEventCache();

		}
		catch (Exception e)
		{
			if (BBBLogger.getLevel() >= Log.VERBOSE)
			{
				Log.d(LOG_TAG, "failed trying to finalize a report: " + e.toString());
			}
		}
	}


	/**
	 * Sends each finished report as a JSON string with this reporter's type and key, then empties
	 * the list, so each report is sent once.
	 */
	public void flushEventCache()
	{
		// Only do something if we have something in our cache
		if (finishedReports == null || finishedReports.size() != 0)
		{
			if (BBBLogger.getLevel() >= Log.DEBUG)
			{
				Log.d(LOG_TAG, name + ": flushing event cache, size: " + finishedReports.size());
			}

			JSONObject obj;
			for (Iterator<JSONObject> iterator = finishedReports.iterator(); iterator.hasNext(); /* nothing */)
			{
				obj = iterator.next();
				String toSend = obj.toString();
				BBBAds.sendReport(type, key, toSend);
			}
			finishedReports.clear();
		}
		else
		{
			if (BBBLogger.getLevel() >= Log.DEBUG)
			{
				Log.d(LOG_TAG, "not flushing " + this.name + " because it contains no reports");
			}
		}

	}


	/**
	 * Exact, case-sensitive match on each open report's placement field, unlike the
	 * case-insensitive reporter lookup; returns the first match or null.
	 */
	private JSONObject findReportByPlacement(String placement)
	{

		JSONObject report = null;
		try
		{
			Iterator<JSONObject> iterator = openReports.iterator();
			while (iterator.hasNext())
			{
				JSONObject object = iterator.next();
				if (object.getString("placement").equals(placement))
				{
					report = object;
					if (BBBLogger.getLevel() >= Log.DEBUG)
					{
						Log.d(LOG_TAG, "Report Found with placement: " + placement);
					}
					return report;
				}
			}
		}
		catch (JSONException exception)
		{
			if (BBBLogger.getLevel() >= Log.DEBUG)
			{
				Log.d(LOG_TAG, "these are not the reports you are looking for: " + exception.toString());
			}
		}
		return report;
	}


	public static void onCreate()
	{
		if (BBBLogger.getLevel() >= Log.INFO)
		{
			Log.d(LOG_TAG, "onCreate");
		}
		// Discards every reporter along with its open and unsent reports, so later getReporter
		// calls build fresh ones with the default type and key.
		reporters_.clear();
	}


	public static void onStop()
	{
		if (BBBLogger.getLevel() >= Log.INFO)
		{
			Log.d(LOG_TAG, "onStop");
		}
		// Sends finished reports only; open reports stay open.
		flushAllEvents();
	}

}
