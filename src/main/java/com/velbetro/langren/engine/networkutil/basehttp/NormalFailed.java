/*
 * Describes a failed request with three parts: an ErrorType category, an optional payload of type
 * T and a free-text message, each of which can be replaced after construction. Each ErrorType
 * carries a fixed int code in mErrorCode, for example 501 for SERVER_ERROR. The no-argument and
 * data-only constructors leave errorType null, so callers must handle a missing category.
 */
package com.velbetro.langren.engine.networkutil.basehttp;

public class NormalFailed<T> {
    public enum ErrorType{
		AUTHENTICATE_FAILED(500),
		SERVER_ERROR(501),//服务端错误
		OPERATION_FAILED(100010),//操作错误
		CONNECTION_FAILED(10000),//网络连接有问题
		DOWNLOAD_FAILED(1000232),//下载失败
		OTHERS(-1);// 其他错误

		ErrorType(int errorCode) {
			mErrorCode = errorCode;
		}

		public int mErrorCode;
	}

	private ErrorType errorType;

	public ErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(ErrorType errorType) {
		this.errorType = errorType;
	}

	private T data;
	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	private String message;

	public NormalFailed() {
	}

	public NormalFailed(T data) {
		this.data = data;
	}

	public NormalFailed(ErrorType errorType, T data) {
		this.errorType = errorType;
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
