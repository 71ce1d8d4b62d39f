/*
 * Defines the integer result codes found in server responses and a table from each code to a
 * display message. DownloadVoice checks a response's "code" against OK. GetErrorMsg looks up the
 * message and falls back to an unknown-error text that includes the code.
 */
package com.lornerel.util;

import java.util.HashMap;
import java.util.Map;

public final class ErrorCode {
	/** 错误码描述 */
	/** 成功 */
	public final static Integer OK = 1;

	/** 失败！ */
	public final static Integer FAILED = 0;

	/** ------------ 系统级别错误码 ------------ */
	/** 分页参数无效 */
	public final static Integer INVALID_PAGE_OR_COUNT = 10004;

	/** 参数错误(缺少参数或者参数不满足要求) */
	public final static Integer PARAMETERS_INPUT_ERROR = 10005;

	/** 对象未找到或已被删除 */
	public final static Integer OBJECT_NOT_FOUND = 10006;

	/** 重复操作 */
	public final static Integer DUPLICATE_OPERATION = 10008;
	
	/** django form 验证错误 */
	public final static Integer FORM_ERRORS = 10009;
	
	/** 服务器错误 */
	public final static Integer SERVER_ERRORS = 10010;

	/** ------------ 业务级别错误码 ------------ */
	/** 需要登录（未登录访问需要登录才能访问的地址） */
	public final static Integer LOGIN_REQUIRED = 20001;
	
	/** 每台设备仅允许一个账号 */
	public final static Integer ONLY_ONE_ACC = 20002;

	/** 短信验证码错误 */
	public final static Integer SMS_CODE_INVALID_OR_EXPIRED = 20004;

	/** 手机号绑定失败 */
	public final static Integer MOBILE_BINDING_FAILED = 20005;

	/** http状态码 */
	/** 请求无效错误 */
	public final static Integer MALFORMED_REQUEST = 90400;

	/** 鉴权错误 */
	public final static Integer NCORRECT_AUTHENTICATION_CREDENTIALS = 90401;

	/** 无效CsrfToken */
	public final static Integer CSRFTOKEN_INVALID = 90403;

	/** http请求方法无效: 必须是get/post/put/delete */
	public final static Integer METHOD_ALLOWED = 90405;

	/** 请求头无效 */
	public final static Integer REQUEST_ACCEPT_HEADER = 90406;

	/** 数据类型不支持 */
	public final static Integer DATA_TYPE_ERRORS = 90415;

	/** 请求过多 */
	public final static Integer TOO_MANY_REQUESTS = 90429;

	/** 未提供鉴权(Authorization) */
	public final static Integer NOT_CREDENTIALS = 90600;

	/** 操作权限不足 */
	public final static Integer NOT_PERMISSION = 90601;

	/**
	 * 存放error码与error文本map
	 */
	private static Map<Integer, String> errmap;
	static {
		// Each constant is registered here; a new code without a matching put gets the
		// unknown-error fallback.
		errmap = new HashMap<Integer, String>();
		errmap.put(ErrorCode.OK, "ok");
		errmap.put(ErrorCode.FAILED, "操作异常");
		errmap.put(ErrorCode.INVALID_PAGE_OR_COUNT, "分页参数无效");
		errmap.put(ErrorCode.PARAMETERS_INPUT_ERROR, "参数错误");
		errmap.put(ErrorCode.OBJECT_NOT_FOUND, "对象未找到或已被删除");
		errmap.put(ErrorCode.DUPLICATE_OPERATION, "重复操作");
		errmap.put(ErrorCode.FORM_ERRORS, "django form验证错误");
		errmap.put(ErrorCode.SERVER_ERRORS, "服务端错误");
		errmap.put(ErrorCode.LOGIN_REQUIRED, "需要登录");
		errmap.put(ErrorCode.ONLY_ONE_ACC, "每台设备仅允许一个账号");
		errmap.put(ErrorCode.SMS_CODE_INVALID_OR_EXPIRED, "短信验证码无效");
		errmap.put(ErrorCode.MOBILE_BINDING_FAILED, "手机号绑定失败");
		errmap.put(ErrorCode.MALFORMED_REQUEST, "请求无效");
		errmap.put(ErrorCode.NCORRECT_AUTHENTICATION_CREDENTIALS, "鉴权错误");
		errmap.put(ErrorCode.CSRFTOKEN_INVALID, "无效csrftoken");
		errmap.put(ErrorCode.METHOD_ALLOWED, "http请求方法无效, 必须是get/post/put/delete");
		errmap.put(ErrorCode.REQUEST_ACCEPT_HEADER, "请求头无效");
		errmap.put(ErrorCode.DATA_TYPE_ERRORS, "数据类型不支持");
		errmap.put(ErrorCode.TOO_MANY_REQUESTS, "请求过多");
		errmap.put(ErrorCode.NOT_CREDENTIALS, "未提供鉴权");
		errmap.put(ErrorCode.NOT_PERMISSION, "操作权限不足");
	}

	/**
	 * The int argument is autoboxed for the lookup. Example: 90429 gives "请求过多", while 12345 gives
	 * "未知错误(12345)".
	 */
	public static String GetErrorMsg(int errCode) {
		String msg = errmap.get(errCode);
		if (msg == null) {
			msg = "未知错误(" + errCode + ")";
		}
		return msg;
	}
}
