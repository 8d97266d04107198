/*
 * Describes one HTTP request for a RequestExecutor: the URL, GET or POST, a RequestBean subtype,
 * content and MIME type, encoding, body parameters grouped by content type, and headers. The
 * header map is created with the object. addHeaders merges caller entries into it, and every
 * getHeaders call then writes six fixed client headers over them, taken from device, version and
 * stored session data. The enabled flag starts true.
 */
package com.velbetro.langren.engine.networkutil.basehttp;

import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.networkutil.requestbean.RequestBean;
import com.velbetro.langren.utils.PrefUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ParamDescription<T extends RequestBean> {
	private String url;
	private CallMethod method;

	T requestBean;

	Locale locale;

	public enum ContentTypeEnum {
		STRING("string"),
		BINARY("binary"),
		FILE("file"),
		JSON("JSON"), // For JSON
		FORM("form"); // Traditional Form

		ContentTypeEnum(String type) {
			mType = type;
		}

		String mType;
	}

	/**
	 * 请求数据类型
	 */
	private ContentTypeEnum contentType;

	/**
	 * 如何解析请求的数据
	 */
	private String mimeType;

	private String encoding;

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public ContentTypeEnum getContentType() {
		return contentType;
	}

	public void setContentType(ContentTypeEnum contentType) {
		this.contentType = contentType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public CallMethod getMethod() {
		return method;
	}

	public void setMethod(CallMethod method) {
		this.method = method;
	}

	public T getRequestBean() {
		return requestBean;
	}

	public void setRequestBean(T requestBean) {
		this.requestBean = requestBean;
	}

	/**
	 * body中的参数
	 */
	private Map<ContentTypeEnum, Map<String, Object>> body;
	/**
	 * header中的参数
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * body stays null until setBody is called, and toString prints null in that case.
	 */
	public Map<ContentTypeEnum, Map<String, Object>> getBody() {
		return body;
	}

	public void setBody(Map<ContentTypeEnum, Map<String, Object>> body) {
		this.body = body;
	}

	/**
	 * Rebuilds the six client headers on every call, reading the stored "msession" string and
	 * "uid" int at call time, so a session change shows up on the next request. Because put
	 * replaces values, a header of the same name added through addHeaders is overwritten here. The
	 * returned map is the field itself, so callers' changes to it persist.
	 */
	public Map<String, String> getHeaders() {
		headers.put("x-did", BaseApplication.getTelephonyDeviceId());
		headers.put("x-client",  "mga");
		headers.put("x-app-version", BaseApplication.getVersionName());
		headers.put("x-sign","android");
		headers.put("x-sid", PrefUtil.getString(BaseApplication.getContext(), "msession"));
		headers.put("x-uid", PrefUtil.getInt(BaseApplication.getContext(), "uid")+"");
		return headers;
	}

	public void addHeaders(Map<String, String> headers) {
		// A null map is ignored. Keys already present are replaced by the caller's values, until
		// getHeaders rewrites the x- keys.
		if (headers != null) {
			this.headers.putAll(headers);
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	private boolean enabled = true;

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		// Reads the header field directly instead of calling getHeaders, so it prints only headers
		// added so far or written by an earlier getHeaders call.
		String headerString = (headers == null) ? null : headers.toString();
		String bodyString = (body == null ? null : body.toString());
		return "ParamDescription = Url: " + url + "; Header: "
				+ headerString + ";  Body: " + bodyString;
	}
}
