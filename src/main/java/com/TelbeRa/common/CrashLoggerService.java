package com.TelbeRa.common;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.CAJobIntentService;
import androidx.core.app.JobIntentService;

import com.TelbeRa.common.server.CAServerInterface;

import java.net.URLEncoder;

/**
 * The service to log crash and other issues to the server.
 */
public class CrashLoggerService
extends CAJobIntentService {

	/** The QUERY extra param key for the intent */
	public static final String EXTRA_LOG_CRASH_MESSAGE = "EXTRA_LOG_CRASH_MESSAGE";

	public static final String DEFAULT_QUERY = "function=logCrashReport&message=";
	public static final String FILE_PATH = "english-app/" + "home.php";
	public static final String SERVER = "http://mail.learning-app.example/";

	/**
	 * Job id 1004 is fixed for this service and must differ from other JobIntentService ids, such
	 * as 10022.
	 */
	public static void enqueueWork(Context context, Intent work) {
		JobIntentService.enqueueWork(context, CrashLoggerService.class, 1004, work);
	}

	@Override
	public void onHandleWork(@NonNull Intent work) {
		this.sendCrashLog(work.getStringExtra(CrashLoggerService.EXTRA_LOG_CRASH_MESSAGE));
	}

	/**
	 * Sends the message to logCrashReport at the server setting (by default SERVER + FILE_PATH);
	 * a message that cannot be sent is dropped.
	 */
	public final void sendCrashLog(final String message) {
		try {
			CAServerInterface.doSync(CAServerInterface.getServerUrl(this) + "?" + DEFAULT_QUERY + URLEncoder.encode(message, "UTF-8"));
		} catch (Exception e) {
		}
	}

}
