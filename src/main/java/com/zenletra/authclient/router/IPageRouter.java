/*
 * Declares one check that reports whether a given router URL can be handled.
 */
package com.zenletra.authclient.router;

public interface IPageRouter {
	/**
	 * 检查此routerurl能否执行
	 * @param routerurl
	 */
	boolean canDealWithUrl(String routerurl);
}
