/*
 * Downloads a batch of DownloadItems on an AsyncTask: doInBackground fetches each item's URL in
 * turn with a blocking HTTP GET and stores the body on the item as text, bytes or an empty marker
 * for a streamed read. onPostExecute then calls onReady on every item so each dispatches its own
 * success or error callback. The request and response hooks and onAsyncStream run on the
 * background thread, while the finished and error callbacks run on the main thread. A static
 * counter tracks tasks between background start and post-execution.
 */
package com.peltador.pressenginelib.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class AsyncFileDownloader extends AsyncTask<DownloadItem, Integer, List<DownloadItem>> {

	private final static String TAG = "PressEnginge.AsyncFileDownloader";
	private final static int TIMEOUT = 4000; 

	/**
	 * Shared by all instances and changed only through the synchronized adjuster, because
	 * doInBackground changes it on a worker thread and onPostExecute on the main thread.
	 */
	private static int runningTaskCount = 0;

	private static synchronized void adjustRunningCount(int delta) {
		runningTaskCount += delta;
	}

	// execute method of the superclass is final; this wrapper reports failures to the items

	public void executeSafe(DownloadItem... params) {
		// If execute throws, for example because this task was already started, each item gets
		// onReady with no result and so reports an error.
		try {
			super.execute(params);
		} catch (Exception e) {
			Log.d(TAG, "Execution error: " + e.getMessage());
			for(DownloadItem item : params) item.onReady();
		}
	}

	@Override
	protected List<DownloadItem> doInBackground(DownloadItem... params) {

		adjustRunningCount(1);

		List<DownloadItem> result = new ArrayList<DownloadItem>();

		// Items are fetched one after another, and each is added even when its download failed, so
		// every item still receives onReady.
		for (DownloadItem item : params) {
			readUrlGET(item);
			result.add(item);
		}
		return result;
	}

	@Override
	protected void onPostExecute(List<DownloadItem> result) {

		adjustRunningCount(-1);

		for(DownloadItem item : result) {
			item.onReady();
		}
	}

	// 
	// UTILITY FUNCTIONS 
	//

	private static final int BUFFER_SIZE = 1024;

	// Async remote file downloads

	private void handleTextStream(InputStream input, DownloadItem data) throws Exception {

		// readLine drops line endings and a newline is appended after each line, so a body
		// "a\r\nb" becomes "a\nb\n"; the bytes are decoded with the item's text encoding.
		BufferedReader r = new BufferedReader(new InputStreamReader(input, data.getTextEncoding()), BUFFER_SIZE);
		StringBuilder total = new StringBuilder();
		String line;
		while ((line = r.readLine()) != null) {
			total.append(line).append('\n');
		}
		data.setResult(total.toString());
	}

	private void handleAsyncStream(InputStream input, DownloadItem data) throws Exception {
		// The item must finish reading inside onAsyncStream, because the stream is closed as soon
		// as this returns; the empty string marks success so onReady chooses
		// onFinishedAsyncStream.
		data.onAsyncStream(input);
		data.setResult("");
	}

	private void handleBinaryStream(InputStream input, DownloadItem data) throws Exception {

		ByteArrayOutputStream output = new ByteArrayOutputStream();		
		byte buffer[] = new byte[BUFFER_SIZE];

		int len;
		// Copies in 1024-byte chunks until read returns -1 at end of stream.
		while ((len = input.read(buffer, 0, BUFFER_SIZE)) != -1) {
			output.write(buffer,0,len);
		}

		data.setResult(output.toByteArray());
	}

	private void readUrlGET(DownloadItem data) {

		HttpGet request = new HttpGet(data.getFileUrl());
		readUrlBase(request, TIMEOUT, data);
	}

	private void readUrlBase(HttpRequestBase request, int timeoutMilliseconds, DownloadItem data) {

		DefaultHttpClient httpclient = new DefaultHttpClient();

		// The connect phase and each wait for data are bounded, by TIMEOUT (4000 ms).
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeoutMilliseconds);
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeoutMilliseconds);

		// Runs before the request is sent, so an item can add headers or otherwise change the
		// request.
		data.onSendRequest(request);

		try {
			HttpResponse response = httpclient.execute(request);

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {

				InputStream input = response.getEntity().getContent();

				data.onGetResponse(response);

				int filetype = data.getFileType();

				// A file type other than the three constants matches no branch, so the result
				// stays unset.
				if (filetype == DownloadItem.TYPE_TEXT) {
					handleTextStream(input, data);
				} else if (filetype == DownloadItem.TYPE_BINARY) {
					handleBinaryStream(input,data);
				} else if (filetype == DownloadItem.TYPE_TEXT_ASYNC_STREAM) {
					handleAsyncStream(input,data);
				}

				input.close();

			} else {
				// Any status other than 200 is only logged, and the item's result stays null.
				Log.d(TAG, "Response status code: " + statusCode);
			}
		} catch (Exception e) {
			// failures leave the result unset, which onReady reports as an error
		} finally {
			// Closes the connection, with any content stream that a failure or a non-200 reply left open.
			httpclient.getConnectionManager().shutdown();
		}
	}
}
