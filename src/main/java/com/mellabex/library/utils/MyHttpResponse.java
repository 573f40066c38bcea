/*
 * Holds one HTTP result: body text, optional raw bytes, and either a status code or a success
 * flag, depending on which constructor built it; the field the constructor does not set stays
 * null.
 */
package com.mellabex.library.utils;

public class MyHttpResponse {
	
	private Integer mStatusCode;
	private String mContent;
	private Boolean mSuccess;
	private byte[] mData;
	
	public MyHttpResponse(int STATUS_STATUS, String Content){
		mStatusCode = STATUS_STATUS;
		mContent = Content;
	}

	public MyHttpResponse(Boolean success, String Content){
		mSuccess = success;
		mContent = Content;
	}

	public Integer getStatusCode(){
		return mStatusCode;
	}
	
	public String getContent(){
		return mContent;
	}
	
	public void setContent(String content){
		mContent = content;
	}

	public boolean isSuccess() {
		// Null-safe: a response built with a status code has no flag and reports false.
		return Boolean.TRUE.equals(mSuccess);
	}
	
	public void setSuccess(boolean is) {
		mSuccess = is;
	}
	
	public byte[] getData(){
		return mData;
	}
	
	public void setData(byte[] data) {
		mData = data;
	}
	
	public boolean hasContent(){
		// An empty string still counts as content; only null returns false.
		if (null == mContent){
			return false;
		}
		return true;
	}
}
