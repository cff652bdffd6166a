/*
 * Entry point of the analytics client. The static setup calls store their settings in DataStats
 * and CoreUtil. getInstance builds one shared AthenaAnalytics under instanceLock, registers a
 * connectivity receiver and may schedule a delayed device report. Events enter through track,
 * which checks the appId and the event name, queues calls made before DataStats.started is true,
 * renews the session once its interval has passed, and hands each event to an EventSender. The
 * sender's worker holds events until flushEvents schedules a flush; flushEvents runs through
 * submitAll, which NetworkChangeReceiver calls when the network returns. init or sdkInit must run
 * first, because track needs the instance and an initialized CoreUtil.
 */
package com.transsion.ga;

import app.athena.upload.CacheManager;
import app.athena.upload.FileUploader;
import app.athena.util.AthenaUtils;
import app.net.AthenaTracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.data.SampleFilter;
import com.transsion.athena.data.StepCallBack;
import com.transsion.athena.data.TrackData;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.ConfigManager;
import com.transsion.athenacust.AthenaCust;
import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据统计client入口
 * Athena子模块
 */
@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
public class AthenaAnalytics {


    /**
     * Created lazily by getEventSender. getInstance builds it right after creating the instance,
     * so isFree can read the field directly.
     */
    private EventSender eventSender;
    /**
     * Holds track calls made while DataStats.started is false. The next track call that passes every
     * check replays and clears them. It is guarded by instanceLock.
     */
    private ArrayList<PendingEvent> pendingEvents = new ArrayList<>();
    /**
     * The single shared instance; it is only assigned inside synchronized(instanceLock) in
     * getInstance.
     */
    private static AthenaAnalytics instance;
    /**
     * Guards both the creation of the instance and every change to pendingEvents.
     */
    private static final Object instanceLock = new Object();

    /**
     * Returns text unchanged until setTranslator replaces it.
     */
    private static ITranslator translator = new ITranslator() {
        @Override
        public String translate(String text) {
            return text;
        }
    };

    public interface ITranslator {
        String translate(String str);
    }

    private AthenaAnalytics() {
    }

    /**
     * Sets up CoreUtil and the instance with the fixed id 1026. Unlike init, it sets no channel,
     * debug flag or session id, so the delayed device report is only scheduled if a channel was
     * already set.
     */
    public static void sdkInit(Context context){
        CoreUtil.init(context);

        getInstance(1026);
    }

    /**
     * Not synchronized. Its first call happens under instanceLock in getInstance, so later calls
     * find the sender already built.
     */
    private EventSender getEventSender() {
        if (eventSender == null) {
            eventSender = new EventSender(AthenaWorker.getInstance());
        }
        return eventSender;
    }

    /**
     * An empty or null channel becomes "un set", so the channel check in getInstance passes when
     * the instance is first built. The session id is set before getInstance, so later events can
     * carry it as scode.
     */
    public static void init(Context context,String channel,int appId,boolean isDebug){
        if(TextUtils.isEmpty(channel)){
            channel = "un set";
        }
        CoreUtil.init(context);
        CoreUtil.setDebug(isDebug);
        CoreUtil.setLogForceOpen(isDebug);
        DataStats.setChannel(channel);
        AthenaUtils.logger.i("SDK Version is 1.2.19.02");
        DataStats.setSessionId(AthenaUtils.randomUuid());
        getInstance(appId);
        AthenaTracker.getInstance();
    }


    private static int pvTid;
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void setPVTid(int tid){
    	// pvTid is static and read each time a callback fires, so a later call changes the id that
    	// callbacks already registered will use. Each call also registers one more callback, so
    	// two calls send two enter events per resume. CoreUtil's context must be an Application
    	// here, or the cast throws ClassCastException.
    	pvTid = tid;
    	((Application) CoreUtil.getContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

    		@Override
    		public void onActivityStopped(Activity activity) {
    		}

    		@Override
    		public void onActivityStarted(Activity activity) {
    		}

    		@Override
    		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    		}

    		@Override
    		public void onActivityResumed(Activity activity) {
    			// On resume, an "enter" page view is sent with the current time as the first time
    			// argument and the activity's short class name as the page URL. On pause, "exit"
    			// is sent with the time as the second argument.
    			String pageName = activity.getComponentName().getShortClassName();
    			new AthenaCust("enter",pvTid)
    			.trackPV(System.currentTimeMillis(), 0, 0, null)
    			.setPageUrl(pageName)
    			.submit();
    		}

    		@Override
    		public void onActivityPaused(Activity activity) {
    			String pageName = activity.getComponentName().getShortClassName();
    			new AthenaCust("exit",pvTid)
    			.trackPV(0, System.currentTimeMillis(), 0, null)
    			.setPageUrl(pageName)
    			.submit();
    		}

    		@Override
    		public void onActivityDestroyed(Activity activity) {
    		}

    		@Override
    		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    		}
    	});
    }


    public static void setDebug(boolean debug) {
        CoreUtil.setDebug(debug);
        CoreUtil.setLogForceOpen(debug);
    }

    public static void setChannel(String channelName) {
        DataStats.setChannel(channelName);
    }

    public static void setTest(boolean isTest) {
        DataStats.setTestMode(isTest);
    }

    public static AthenaAnalytics getInstance(int appId) {
    	// Counts the characters of the decimal text, so 999 throws while 1026 passes. A negative
    	// id such as -123 also has four characters and passes.
    	if(String.valueOf(appId).length() < 4){
    		throw new IllegalArgumentException("Length of appId must be large than 4");
    	}
    	// Runs on every call, before the lock is taken, so each appId passed here is registered
    	// even after the instance exists.
    	SampleFilter.addSampleId(appId);
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new AthenaAnalytics();
                // Builds the sender while the lock is still held, so the delayed report and track
                // reuse it.
                instance.getEventSender();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                NetworkChangeReceiver receiver = new NetworkChangeReceiver();
                // Registered only once, when the instance is first created.
                CoreUtil.getContext().registerReceiver(receiver,filter);
                if(!TextUtils.isEmpty(DataStats.getChannel())){// 延时上报设备信息
	                // new Handler() binds to the calling thread's Looper, so the first getInstance
	                // call must come from a thread that has one. The report then runs 8000 ms
	                // later on that thread.
	                new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
			                // The report is sent when reporting is on and isOnce or the device-report
			                // flag is false. Setting the flag afterwards means that, with isOnce
			                // true, the report goes out only once.
			                if(isEnabled() && (ConfigManager.getInstance().isOnce() == false || ConfigManager.getInstance().isDeviceReported() == false)){
			                	try {
			                		JSONObject obj = new JSONObject();
			                		obj.put("mcc", DeviceParams.getMcc());
			                		obj.put("cl", DeviceParams.getCl());
			                		obj.put("cn", DataStats.getChannel());
									obj.put("aver", Build.VERSION.RELEASE);
									obj.put("model", Build.MODEL);
									obj.put("brand", Build.BRAND);
									if(!TextUtils.isEmpty(DeviceInfo.getIMEI()))
										obj.put("iid", DeviceInfo.getIMEI());
			                		// This is sent under id 2, not the caller's app id.
			                		instance.getEventSender().sendEvent("device",obj,2);
			                		// Reached only when no JSONException was thrown. If a put
			                		// fails, the flag stays false and the report is not marked as
			                		// sent.
			                		ConfigManager.getInstance().setDeviceReported(true);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
			                }
						}
	                }, 8000L);
                }
            }
        }
        return instance;
    }

    public static void setMaxCacheSize(long size) {
        // Stored as given, with no range check, unlike setMaxCacheCount.
        DataStats.maxCacheSize = size;
    }

    private void flushEvents() {
    	// Skips the flush when reporting is off or not started; queued events stay in the worker.
    	if(!isEnabled()){
    		return;
    	}
        // A flush is only scheduled when AthenaUtils reports a network. Otherwise
        // NetworkChangeReceiver calls submitAll again once the network returns.
        if (AthenaUtils.getNetworkState(CoreUtil.getContext()) && getEventSender() != null) {
            if (getEventSender().getWorker() != null)
                getEventSender().getWorker().scheduleFlush();
        }
    }

    public static void submitAll() {
        // Does nothing until getInstance has built the instance.
        if (instance != null)
            instance.flushEvents();
    }

    /**
     * @param appId 每个app对应的
     * @param data app的自定义参数
     */
    public static void changeSession(int appId,Bundle data) {
    	if(!DataStats.isEventAllowed(appId)){
    		return;
    	}
    	if(!isEnabled()){
    		return;
    	}
        // Each call starts a fresh random session id, which later events pick up as scode.
        String sessionId = AthenaUtils.randomUuid();
        DataStats.setSessionId(sessionId);
        AthenaUtils.logger.i("new session is " + sessionId);
        AthenaUtils.logger.i("changeSession:"+DataStats.getSessionInterval());
        TrackData trackData = new TrackData(data);
        // The session event is tracked before the appId and extras are stored, so inside this
        // track call the stale-session check still sees the previous extras. track updates the
        // last time before calling changeSession, so this nested track call takes the else branch
        // instead of renewing again.
        AthenaAnalytics.getInstance(appId).track("session", trackData,appId);
        // Stored so that track can renew the session by itself, using this appId and these extras,
        // once the interval passes.
        DataStats.setSessionAppId(appId);
        DataStats.setExtras(data);
    }

    /**
     * set data  allowed
     *
     * @param enable ture or false
     */
    public static void enable(boolean enable) {
        // Disabling deletes the cache dir and the event files dir, so data already cached is
        // lost, not paused.
        DataStats.allowAll = enable;
        // Reads the flag back right after setting it; enabling touches no files.
        if (!DataStats.allowAll) {
            FileUploader.clearDir(CacheManager.getCacheDir());
            FileUploader.clearDir(CoreUtil.getContext().getFilesDir() + File.separator + DataStats.eventDirName + File.separator);
        }
    }

    public static void setDataPath(String path) {
        DataStats.setCustomDir(path);
    }

    public static void forbidUpload(boolean forbid) {
        DataStats.setUploadForbidden(forbid);
    }

    public static String packageNameHash(int appId, String packageName){
    	// When reporting is off, the name comes back unhashed even if the app config asks for
    	// hashing.
    	if(!isEnabled()){
    		return packageName;
    	}
    	if(AppConfig.getInstance().isPkgNameNeedHash(appId))
    		return AthenaUtils.hashString(packageName);
    	else
    		return packageName;
    }

    /**
     * 作为在线app，需强制上传数据用到此函数
     */
    public static void setForceUploadList(ArrayList<Integer> appIds){
    	DataStats.setFilterList(appIds);
    }

    public static void closeSession(){
    	// After this, EventSender stops adding scode to events; no method in this class sets the
    	// flag back to false.
    	DataStats.setSessionClosed(true);
    }

    /**
     * Both flags must be true. track treats them differently: started false queues the event, while
     * allowAll false drops it.
     */
    private static boolean isEnabled() {
        return DataStats.allowAll && DataStats.started;
    }

    /**
     * 设置存盘数据最大的条数
     */
    public static void setMaxCacheCount(int maxCount) {
        // Caps the value at 1000, so 5000 becomes 1000; zero and negative values are stored
        // unchanged.
        if (maxCount > 1000)
            maxCount = 1000;
        DataStats.batchSize = maxCount;
    }

    /**
     * set app translator
     *
     * @param iTranslator translator implment in your app
     */
    public static void setTranslator(ITranslator iTranslator) {
        // A null argument is stored as given, so getTranslator can then return null.
        translator = iTranslator;
    }

    /**
     * Get translator for translating
     * @return  translator
     */
    public static ITranslator getTranslator() {
        return translator;
    }

    //----------------------------send data------------------------------------

    public final void track(String eventName,
                      TrackData value,int appId) {
    	// Takes the first four characters of the appId text; for example, 10261234 gives "1026".
    	// An appId with fewer than four characters makes substring throw
    	// StringIndexOutOfBoundsException. This check and the name check throw even when the event
    	// would otherwise be queued.
    	if(!SampleFilter.isSampled(String.valueOf(appId).substring(0, 4))){
    		throw new IllegalArgumentException("the appId is not belong the app");
    	}
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("event name is null.");
        }
        // Before start, the event is queued without the enabled, allowed and init checks, and
        // those checks are not run again when it is replayed.
        if (DataStats.started == false) {
            synchronized (instanceLock) {
                pendingEvents.add(new PendingEvent(eventName, value, appId));
            }
            return;
        }
        if (!isEnabled()) {
            return;
        }
        if (!DataStats.isEventAllowed(appId)) {
            return;
        }
        if(!CoreUtil.isInit()){
        	return;
        }
        // Renews the session only when changeSession has stored extras and more than the session
        // interval has passed since the previous event. For example, with an interval of 1800000
        // ms and a last event 2000000 ms ago, a session event goes out before this one.
        if (DataStats.getExtras() != null && System.currentTimeMillis() - DataStats.getLastTime() > DataStats.getSessionInterval()) {
            DataStats.setLastTime(System.currentTimeMillis());
            AthenaUtils.logger.i("changeSession:"+DataStats.getSessionInterval());
            changeSession(DataStats.getSessionAppId(), DataStats.getExtras());
        } else {
            DataStats.setLastTime(System.currentTimeMillis());
        }
        DataStats.getStepCallBack().step(appId,101,"appId:"+appId);
        DataStats.getStepCallBack().step(appId,121,"appId:"+appId);
        if (value != null) {
            // The current event is sent before any queued ones, so replayed events reach the
            // worker after the newer event.
            getEventSender().sendEvent(eventName, value.getJsonObject(),appId);
        }else {
            getEventSender().sendEvent(eventName, new JSONObject(),appId);
        }
        // size is read outside the lock. add also takes instanceLock, so no call can queue an
        // event between the replay loop and clear.
        if (pendingEvents.size() > 0) {
        	synchronized (instanceLock) {
	            for (PendingEvent item : pendingEvents) {
	                if (item != null) {
		                // Null data is replaced by an empty JSONObject, the same as for the
		                // current event.
		                if (item.data != null) {
		                    getEventSender().sendEvent(item.eventName,
		                    		item.data.getJsonObject(),item.appId);
		                }else {
		                    getEventSender().sendEvent(item.eventName, new JSONObject(),item.appId);
		                }
	                }
	            }
	            pendingEvents.clear();
        	}
        }
    }


    public void setDelayTime(int time){
        // Ignored when the sender has no worker.
        getEventSender().setDelayTime(time);
    }

    public void setStepCallback(StepCallBack stepCallBack) {
        DataStats.setStepCallBack(stepCallBack);
    }

    public boolean isFree() {
        // Reads eventSender directly, so it relies on getInstance having built the sender and on
        // its worker being non-null.
        return eventSender.getWorker().isIdle();
    }

    /**
     * Has no effect; the receiver and the lifecycle callbacks stay registered.
     */
    public final void destroy() {

    }
}
