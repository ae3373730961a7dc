/*
 * Describes one download and receives its outcome: callers set the URL, file type and text
 * encoding, and override the empty callbacks they need. The downloader stores the body through
 * setResult and then calls onReady, which treats a null result as an error and otherwise casts it
 * to the type that fileType selects, so fileType must not change between download and onReady.
 */
package com.peltador.pressenginelib.utils;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class DownloadItem {

	private String fileUrl; 
	/**
	 * Charset used to decode TYPE_TEXT bodies unless the caller sets another.
	 */
	private String textEncoding = "ISO-8859-1";
	/**
	 * Held only for the caller; the downloader never reads it.
	 */
	private Object userData; 

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public String getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(String textEncoding) {
		this.textEncoding = textEncoding;
	}

	public final static int TYPE_TEXT = 1;
	public final static int TYPE_BINARY = 2;
	public final static int TYPE_TEXT_ASYNC_STREAM = 3;

	private int fileType = TYPE_TEXT;

	public void setResult(Object result) {
		this.result = result;
	}

	private Object result;

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	
	// overrideable callbacks 

	public void onSendRequest(HttpRequestBase request) {
	};

	public void onGetResponse(HttpResponse response) {
	};

	public void onFinishedText(String text) {
	};

	public void onFinishedBinary(byte[] binary) {
	};
	
	public void onAsyncStream(InputStream input) {	
	};

	public void onFinishedAsyncStream() {
	};

	public void onError() {
	};

	/**
	 * An item whose fileType is none of the three constants gets no callback when its result is
	 * set.
	 */
	public final void onReady() {

		if (result == null) { // error 
			onError();
			return;
		}

		if (fileType == TYPE_TEXT) {
			onFinishedText((String)result);
		} else if (fileType == TYPE_BINARY) {
			onFinishedBinary((byte[])result);
		} else if (fileType == TYPE_TEXT_ASYNC_STREAM) {
			onFinishedAsyncStream();
		}
	}
}
