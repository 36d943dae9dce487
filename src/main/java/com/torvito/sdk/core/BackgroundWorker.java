/*
 * Runs keyed background jobs on a shared thread pool and delivers their results on the main
 * thread. The jobs and a key-value object map live in a retained fragment with no UI, so they
 * outlive activity recreation. The constructor finds or adds that fragment under a tag built from
 * the activity class name, so all instances for one activity class share it. executeTask joins a
 * job still running under the same id and swaps in the new callbacks, while executeNewTask cancels
 * that job and starts again. A job that ends or is cancelled drops its fragment and callback
 * references and frees its id.
 */
package com.torvito.sdk.core;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundWorker {

	/**
	 * The pool sizes derive from this fixed 8: 9 core threads, up to 17 in total, with idle extra
	 * threads kept for 1 second.
	 */
	private final static int CPU_COUNT = 8;
	private final static int CORE_POOL_SIZE = CPU_COUNT + 1;
	private final static int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private final static int KEEP_ALIVE = 1;

	private final static ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "BackgroundWorker #" + mCount.getAndIncrement());
		}
	};

	/**
	 * With this 128-slot queue, threads beyond the 9 core threads start only once the queue is
	 * full. With 17 running and 128 queued, the 146th pending job is rejected by the executor's
	 * default handler.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);

	private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

	private HeadlessFragment mFragment;

	public BackgroundWorker(FragmentActivity activity) {
		String tag = activity.getClass().getName()+"_torvito";
		FragmentManager fm = activity.getSupportFragmentManager();
		HeadlessFragment fragment = (HeadlessFragment) fm.findFragmentByTag(tag);

		// No fragment is created for a finishing activity, which leaves mFragment null; get
		// returns null in that case.
		if (fragment == null && !activity.isFinishing()) {
			fragment = new HeadlessFragment();
			try {
				fm.beginTransaction().add(fragment, tag).commit();
			} catch (IllegalStateException e) {}
		}
        
		mFragment = fragment;
	}

	/**
	 * executeTaskInBackground runs on a pool thread; onBackgroundTaskCompleted runs afterwards on
	 * the main thread unless the task was cancelled.
	 */
	public static interface Callbacks {
		public Result executeTaskInBackground(String id, Bundle args);
		public void onBackgroundTaskCompleted(String id, Result result);
	}

	public void executeTask(String id, Bundle args, Callbacks callbacks) {
		mFragment.executeTask(id, args, callbacks);
	}
	
	public void executeNewTask(String id, Bundle args, Callbacks callbacks) {
		mFragment.executeNewTask(id, args, callbacks);
	}

	public void put(String id, Object object) {
		mFragment.put(id, object);
	}

	public void remove(String id) {
		mFragment.remove(id);
	}

	public Object get(String id) {
		if (mFragment != null) {
			return mFragment.get(id);
		}
		
		return null;
	}

	public static class HeadlessFragment extends Fragment {
		private Map<String, Object> mObjects = new HashMap<String, Object>();
		private Map<String, BackgroundTask> mTasks = new HashMap<String, BackgroundTask>();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retained so both maps survive configuration changes; onDestroy then runs only when
			// the activity is finally destroyed.
			setRetainInstance(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// Cancels every task with interruption; each onCancelled then finds the task map empty
			// and only drops its references.
			for (Map.Entry<String, BackgroundTask> entry : mTasks.entrySet()) {
				entry.getValue().cancel(true);
			}

			mTasks.clear();
			mObjects.clear();
		}

		public void put(String id, Object object) {
			mObjects.put(id, object);
		}

		public void remove(String id) {
			mObjects.remove(id);
		}

		public Object get(String id) {
			return mObjects.get(id);
		}

		public void executeTask(String id, Bundle args, Callbacks callbacks) {
			BackgroundTask task = mTasks.get(id);

			// A task still running under this id is reused: the new args and callbacks replace the
			// old ones and no second job starts.
			if (task != null) {
				task.update(args, callbacks);
			} else {
				task = new BackgroundTask(this, id, args, callbacks);
				mTasks.put(id, task);
				// Above API level 10 the shared pool runs tasks in parallel; plain execute() is
				// used below that.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					task.executeOnExecutor(THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			}
		}

		public void executeNewTask(String id, Bundle args, Callbacks callbacks) {
			// Removing before cancelling means the old task's release finds a different entry or
			// none, and so leaves the new task's id in place.
			BackgroundTask task = mTasks.remove(id);
			if (task != null) {
				task.cancel(true);
			}
			executeTask(id, args, callbacks);
		}

		public void taskCompleted(String id) {
			mTasks.remove(id);
		}
	}

	public static class BackgroundTask extends AsyncTask<Void, Void, Result> {

		private HeadlessFragment mFragment;
		private String mId;
		private Bundle mArgs;
		private Callbacks mCallbacks;

		public BackgroundTask(HeadlessFragment fragment, String id, Bundle args, Callbacks callbacks) {
			mFragment = fragment;
			mId = id;
			mArgs = args;
			mCallbacks = callbacks;
		}

		/**
		 * Drops the fragment and callback references so a finished task holds no activity, and
		 * frees the id for reuse unless a newer task already holds it.
		 */
		private void release() {
			if (mFragment.mTasks.get(mId) == this) {
				mFragment.taskCompleted(mId);
			}
			mFragment = null;
			mCallbacks = null;
		}

		@Override
		protected Result doInBackground(Void... args) {
			// Runs on a pool thread with the args and callbacks current when it starts; an update
			// after this point changes only who receives the result.
			return mCallbacks.executeTaskInBackground(mId, mArgs);
		}

		@Override
		protected void onPostExecute(Result result) {
			if (mCallbacks != null) {
				mCallbacks.onBackgroundTaskCompleted(mId, result);
			}
			release();
		}

		@Override
		protected void onCancelled() {
			release();
		}

		/**
		 * Called by executeTask on the main thread to redirect a running task's result to new
		 * callbacks.
		 */
		public void update(Bundle args, Callbacks callbacks) {
			mArgs = args;
			mCallbacks = callbacks;
		}
	}

}
