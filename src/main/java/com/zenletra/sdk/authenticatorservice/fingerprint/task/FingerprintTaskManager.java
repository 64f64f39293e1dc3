/*
 * A process-wide singleton keeps at most one Task in mTask. Each Task is both the
 * FingerprintManager callback for its scan and the Runnable that sends the trusted-app command on
 * one daemon executor thread. Scan callbacks and the timeout run on the main thread, commands run
 * on the executor, and cancel or a new request runs on the caller's thread. Every ending therefore
 * goes through Task.finish, whose finished flag lets only one result out.
 */
package com.zenletra.sdk.authenticatorservice.fingerprint.task;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;
import com.zenletra.sdk.authenticatorservice.fingerprint.manager.IFAAFingerprintManagerAdapter;
import com.zenletra.sdk.util.CommonUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs one request at a time; a new request or cancel() ends the one in flight with 102.
 * Register (2) and authenticate (3): status 1, a finger scan (status 103 per mismatch), status 100 on a match,
 * then the trusted app's command; the result is 100 with the answer in Base64 as data, 103 after
 * MAX_NO_MATCH mismatches, 129 when the phone locks fingerprint out, 113 after TIMEOUT_MS without a match,
 * 111 without hardware or enrolled fingers, 101 otherwise. Deregister (4): the command only, 100 or 101.
 */
public class FingerprintTaskManager {

	/**
	 * With 3, the first two mismatches only report status 103 and the third ends the request.
	 */
	private static final int MAX_NO_MATCH = 3;
	/**
	 * Counted from the start of the scan; a match removes the timer, so the command's own run time
	 * is not limited.
	 */
	private static final long TIMEOUT_MS = 30 * 1000;

	private static FingerprintTaskManager sInstance;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread runs commands and deferred results in submission order; as a daemon it does not
	 * hold up process exit.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "fingerprint-task");
			thread.setDaemon(true);
			return thread;
		}
	});
	private Task mTask;

	public static synchronized FingerprintTaskManager getInstance() {
		if (sInstance == null) {
			sInstance = new FingerprintTaskManager();
		}
		return sInstance;
	}

	public void runAsyncMessage(Context context, Bundle messages, AuthenticatorCallback callback) {
		// Bundle.getInt gives 0 for a missing key, and a type of 0 ends with 111.
		Task task = new Task(IFAAFingerprintManagerAdapter.getInstance(context),
				messages.getInt("KEY_OPERATIONT_TYPE"), messages.getString("KEY_MESSAGE"),
				messages.getInt("KEY_AUTHENTICATOR_TYPE"), messages.getInt("KEY_VERSION"), callback);
		Task previous;
		// The swap happens under the lock and the old task is finished outside it; since mTask
		// already holds the new task, the old task's finish leaves mTask alone.
		synchronized (this) {
			previous = mTask;
			mTask = task;
		}
		if (previous != null) {
			previous.finish(102, null);
		}
		// Runs on the caller's thread, so status 1 is reported there before the scan starts.
		task.start();
	}

	public void cancel() {
		Task task;
		synchronized (this) {
			task = mTask;
			mTask = null;
		}
		if (task != null) {
			task.finish(102, null);
		}
	}

	private class Task extends FingerprintManager.AuthenticationCallback implements Runnable {
		private final IFAAFingerprintManagerAdapter adapter;
		private final int type;
		private final String message;
		private final int authenticatorType;
		private final int version;
		private final AuthenticatorCallback callback;
		/**
		 * One signal per task, so finishing an old task stops only its own scan.
		 */
		private final CancellationSignal cancellationSignal = new CancellationSignal();
		private final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				finish(113, null);
			}
		};
		private int noMatch;
		private boolean finished;

		Task(IFAAFingerprintManagerAdapter adapter, int type, String message, int authenticatorType, int version,
				AuthenticatorCallback callback) {
			this.adapter = adapter;
			this.type = type;
			this.message = message;
			this.authenticatorType = authenticatorType;
			this.version = version;
			this.callback = callback;
		}

		void start() {
			if (type != 2 && type != 3 && type != 4) {
				// Results decided at start are posted to the executor, so onResult never runs
				// inside runAsyncMessage.
				finishLater(111);
			} else if (CommonUtils.isBlank(message)) {
				finishLater(101);
			} else if (type == 4) {
				mExecutor.execute(this);
			} else if (!adapter.isHardwareDetected() || !adapter.hasEnrolledFingerprints()) {
				finishLater(111);
			} else {
				callback.onStatus(1);
				mMainHandler.postDelayed(timeout, TIMEOUT_MS);
				adapter.startListening(cancellationSignal, this);
			}
		}

		private void finishLater(final int result) {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					finish(result, null);
				}
			});
		}

		private synchronized boolean isFinished() {
			return finished;
		}

		/** Runs the trusted app's command, on the executor. */
		@Override
		public void run() {
			byte[] answer;
			switch (type) {
			case 2:
				answer = adapter.register(message);
				break;
			case 3:
				answer = adapter.authenticate(message);
				break;
			default:
				answer = adapter.deregister(message);
				break;
			}
			// Null when the IFAA manager is missing, refuses, or answers with a result other than
			// 0.
			if (answer == null) {
				finish(101, null);
			} else {
				finish(100, Base64.encodeToString(answer, Base64.NO_WRAP));
			}
		}

		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
			// Ignores a scan result that arrives after a timeout, a cancel or a newer request has
			// ended the task.
			if (isFinished()) {
				return;
			}
			mMainHandler.removeCallbacks(timeout);
			callback.onStatus(100);
			// If the task ends while the command is queued or running, finish drops its result.
			mExecutor.execute(this);
		}

		@Override
		public void onAuthenticationFailed() {
			if (isFinished()) {
				return;
			}
			// Example with MAX_NO_MATCH 3: noMatch 1 and 2 send status 103, and noMatch 3 finishes
			// with 103.
			noMatch++;
			if (noMatch >= MAX_NO_MATCH) {
				finish(103, null);
			} else {
				callback.onStatus(103);
			}
		}

		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString) {
			AuthenticatorLOG.fpInfo("fingerprint error " + errorCode + ": " + errString);
			// Temporary or permanent lockout gives 129, the platform's timeout gives 113, either
			// cancel gives 102, and any other error gives 101.
			switch (errorCode) {
			case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
			case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
				finish(129, null);
				break;
			case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
				finish(113, null);
				break;
			case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
			case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
				finish(102, null);
				break;
			default:
				finish(101, null);
				break;
			}
		}

		/** Reports the first final result only; the scan stops and the task leaves the manager. */
		void finish(int result, String data) {
			// The check and the set happen under the task's lock, so only the first of several
			// racing callers passes.
			synchronized (this) {
				if (finished) {
					return;
				}
				finished = true;
			}
			mMainHandler.removeCallbacks(timeout);
			// Stops the scan when the end comes from the timer, a cancel, a newer request or the
			// mismatch limit.
			cancellationSignal.cancel();
			synchronized (FingerprintTaskManager.this) {
				// A newer task may already be in mTask; only the current task is cleared.
				if (mTask == this) {
					mTask = null;
				}
			}
			AuthenticatorResponse response = new AuthenticatorResponse(authenticatorType, version);
			response.setResult(result);
			response.setData(data);
			// onResult runs on whichever thread called finish: main, executor, or the caller of
			// cancel or runAsyncMessage.
			callback.onResult(response);
		}
	}
}
