package com.melnetec.executor.listener;

import com.melnetec.executor.context.ConsistencyContext;

/**
 * Callbacks around one retry attempt: open may veto it, onError sees each failure, close runs at
 * the end.
 */
public interface RetryListener {

	/**
	 * 开始重试
	 * @param context 当前重试上下文
	 * @return boolean true 如果操作继续，否则false
	 */
	boolean open(ConsistencyContext context);

	/**
	 * 执行出现异常时回调
	 *
	 * @param context 重试上下文
	 * @param throwable 异常
	 */
	void onError(ConsistencyContext context, Throwable throwable);

	/**
	 * 执行完成进行回调
	 *
	 * @param context 重试上下文
	 * @param throwable 异常
	 */
	void close(ConsistencyContext context, Throwable throwable);

}
