package com.jalrovel.fzh.exception;

/**
 * 业务异常
 */
public class TradeInfoException extends Exception {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 2754112782519992142L;

	/** normal exception */
	public static final int NO_ERROR = -1;

	/** unspecified exception. */
	public static final int UNSPECIFIED_EXCEPTION = 0;

	/**
	 * Type codes run from -1 (NO_ERROR) to 6. 0 means "unspecified", not "no error".
	 */
	public static final int HTTP_UNAUTHORIZED = 1;

	public static final int HTTP_CONNECTION_FAILED = 2;

	/** 服务器错误 */
	public static final int HTTP_SERVER_ERROR = 3;

	/** socket读取超时 */
	public static final int SOCKET_TIMEOUT = 4;

	/** Json解析异常 */
	public static final int JSON_PARSE = 5;

	/** 应用程序内部异常 */
	public static final int APPLICATION_INTERNAL_ERROR = 6;

	/** exception type of exception */
	protected int mExceptionType = 0;

	/**
	 * Instantiates a new TradeInfoException.
	 *
	 * @param detailMessage
	 *            the detail message
	 * @param throwable
	 *            the throwable
	 */
	public TradeInfoException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		// The three cause/message constructors always set the type to UNSPECIFIED_EXCEPTION (0),
		// never NO_ERROR.
		mExceptionType = UNSPECIFIED_EXCEPTION;
	}

	/**
	 * Instantiates a new TradeInfoException.
	 *
	 * @param detailMessage
	 *            the detail message
	 */
	public TradeInfoException(String detailMessage) {
		super(detailMessage);
		mExceptionType = UNSPECIFIED_EXCEPTION;
	}

	/**
	 * Instantiates a new TradeInfoException.
	 *
	 * @param throwable
	 *            the throwable
	 */
	public TradeInfoException(Throwable throwable) {
		super(throwable);
		mExceptionType = UNSPECIFIED_EXCEPTION;
	}

	/**
	 * Instantiates a new TradeInfoException.
	 * 
	 * @param exceptionType
	 *            the exception type
	 * @param msg
	 *            the msg
	 */
	public TradeInfoException(int exceptionType, String msg) {
		super(msg);
		// The type is stored as given and not checked against the constants above, so any int is
		// accepted.
		mExceptionType = exceptionType;
	}
}
