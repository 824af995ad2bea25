package com.galribex.azanaudiomp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FileDownloader is an intent service that downloads a file from a given URI to a given path on a
 * background thread.
 * 
 * <p>
 * Start, progress, completion, cancellation and errors are reported through local broadcasts which
 * carry the extras of the original intent together with the source URI.
 * </p>
 */
public class FileDownloader extends IntentService
{
	/**
	 * Public no-argument constructor required by Android
	 */
	public FileDownloader()
	{
		// The name is given to the single worker thread, which handles queued intents one at a
		// time.
		super("FileDownloader");
	}

	// state
	ProgressReporter progressReporter;
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read by onStartCommand on the main thread, so writes must
	 * be visible across threads.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;

	// ================================================================================================
	// SERVICE LIFECYCLE MANAGEMENT
	// ================================================================================================
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stops a running download: the reporter returns this flag from its next progress call.
		cancelled = true;

		if (progressReporter != null) progressReporter.cancelled = true;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// handle cancel actions immediately without waiting for intent handler
		if (intent != null)
		{
			final String action = intent.getAction();

			if (action != null && action.equals("com.galribex.azanaudiomp3.FileDownloader.action.CANCEL"))
			{
				final String uri = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FROM_URI");
				final long timestamp = intent.getLongExtra("com.galribex.azanaudiomp3.extra.TIMESTAMP", 0);

				// A zero stamp on either side passes. Otherwise a cancel older than the current
				// download is stale: with the current stamp at 2000, 1500 is ignored and 2000 is
				// obeyed.
				final boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

				// note: ignore any intents asking to cancel past operations BUT ALWAYS obey intents
				// with no uri (cancel everything) BUT also ignore uri queries that we didn't start
				// with from uri

				if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampOk))
				{
					// An empty uri matches nothing, so only a null uri cancels whatever is
					// running.
					cancelled = true;

					if (progressReporter != null) progressReporter.cancelled = true;

					// immediately broadcast cancelled event
					broadcastCancelled(fromUri, intent);

					stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// ================================================================================================
	// INTENT SERVICE
	// ================================================================================================

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// grab extras and start downloading operation and then wait to complete

		// Cancel actions were handled by onStartCommand; super.onStartCommand only queued them here.
		if ("com.galribex.azanaudiomp3.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

		fromUri = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FROM_URI");
		// Overwritten for every handled intent, so cancel requests are matched against the latest
		// download.
		timestamp = intent.getLongExtra("com.galribex.azanaudiomp3.extra.TIMESTAMP", 0);

		final String toPath = intent.getStringExtra("com.galribex.azanaudiomp3.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.galribex.azanaudiomp3.extra.ACCEPT_HEADER");

		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.galribex.azanaudiomp3.extra.UNACCEPTABLE_MIME_TYPES");
		// Without this extra, an existing file is downloaded again.
		final boolean overwrite = intent.getBooleanExtra("com.galribex.azanaudiomp3.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null)
		{
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
		else
		{
			final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			if (cancelled)
			{

				// immediately broadcast cancelled event
				broadcastCancelled(fromUri, intent);
			}
			else
			{
				// Null means an IOException was caught and an error was already broadcast.
				if (file != null)
				{
					final String fromUri = this.fromUri;
					final String downloadedPath = file.getAbsolutePath();

					// report full completion event while including any extras that came with original intent
					final Intent completeIntent = new Intent();
					completeIntent.setAction("com.galribex.azanaudiomp3.FileDownloader.broadcast.DOWNLOADED");
					completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) completeIntent.putExtras(intent.getExtras());
					completeIntent.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", fromUri);
					completeIntent.putExtra("com.galribex.azanaudiomp3.extra.TO_PATH", downloadedPath);
					broadcastManager.sendBroadcast(completeIntent);
				}
			}
		}
	}

	private File downloadFile(String from, String to, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent)
	{
		if(from == null || to == null) return null;

		File file = new File(to);

		// if the target is a directory, guess a filename to place inside it
		if(file.isDirectory())
		{
			String filename = URLUtil.guessFileName(from, null, null);
			if (filename != null) file = new File(file, filename);
			else throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
		}

		// check if not supposed to overwrite existing file
		if(!overwrite && file.exists()) return file;

		// keep wifi on while downloading
		final WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try
		{
			if (wifiLock != null)
			{
				// Not reference counted, so the single release in finally frees the lock. If
				// acquire is unsupported, the download goes on without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			// report download starting
			final String toPath = file.getAbsolutePath();
			final Intent startedIntent = new Intent();
			startedIntent.setAction("com.galribex.azanaudiomp3.FileDownloader.broadcast.DOWNLOADING");
			startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (sourceIntent != null) startedIntent.putExtras(sourceIntent.getExtras());
			startedIntent.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", from);
			startedIntent.putExtra("com.galribex.azanaudiomp3.extra.TO_PATH", toPath);
			broadcastManager.sendBroadcast(startedIntent);

			// download file
			progressReporter = new ProgressReporter(from, new Intent(sourceIntent));
			// Assigned before fetching so a cancel arriving mid-download can flag this reporter.
			FileFetcher.download(from, file, accept, unacceptableMimeTypes, progressReporter);

			// Also returned when cancelled mid-download; the caller checks the cancelled flag
			// before reporting completion.
			return file;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// The message may be null.
			broadcastError(from, e.getMessage(), sourceIntent);
		}
		finally
		{
			// release the wifi lock if we acquired it earlier
			if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		}

		// Only reached after an IOException.
		return null;
	}

	// ================================================================================================
	// BROADCAST UTILITIES
	// ================================================================================================

	private void broadcastCancelled(String fromUri, Intent intent)
	{
		final Intent cancelIntent = new Intent();
		cancelIntent.setAction("com.galribex.azanaudiomp3.FileDownloader.broadcast.CANCELLED");
		cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) cancelIntent.putExtras(intent);
		cancelIntent.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(cancelIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent intent)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.galribex.azanaudiomp3.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) errorIntent.putExtras(intent);
		errorIntent.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", fromUri);
		errorIntent.putExtra("com.galribex.azanaudiomp3.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(errorIntent);
	}

	// ================================================================================================
	// INNER CLASSES
	// ================================================================================================
	private final class ProgressReporter implements FileFetcher.ProgressCallback
	{
		// state
		private String fromUri;
		private Intent sourceIntent;
		private long totalBytes;
		boolean cancelled;

		ProgressReporter(String fromUri, Intent sourceIntent)
		{
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		// report every 5% of the total, but at least every 2 MiB
		@Override
		public final int getChunkSize()
		{
			// 100 MiB total gives 5 MiB chunks. 10 MiB gives 512 KiB, which is below the floor, so
			// 2 MiB is used. An unknown total of 0 also gives 2 MiB, and huge totals saturate at
			// Integer.MAX_VALUE.
			return Math.max((int)(this.totalBytes * 0.05), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			// Once cancelled, no further progress broadcasts are sent. The flag is returned to the
			// fetcher.
			if(!cancelled)
			{
				// send progress and include any extras we got at start
				final Intent progressIntent = new Intent();
				progressIntent.setAction("com.galribex.azanaudiomp3.FileDownloader.broadcast.PROGRESS");
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null) progressIntent.putExtras(sourceIntent.getExtras());
				progressIntent.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", fromUri);
				progressIntent.putExtra("com.galribex.azanaudiomp3.extra.PROGRESS_BYTES", progressBytes);
				progressIntent.putExtra("com.galribex.azanaudiomp3.extra.TOTAL_BYTES", totalBytes);

				broadcastManager.sendBroadcast(progressIntent);
			}

			return cancelled;
		}
	}
}
