// Stand-in for the framework's AOP processor: hooks around a woven call; getFlags() bit 4 replaces the call, bit 1 handles its exceptions, bit 2 swaps its result.
package com.alipay.mobile.aspect.processor;

import org.aspectj.lang.JoinPoint;

public interface IAspectJProcessor {
    int getFlags();

    Object whenIntercepted(JoinPoint joinPoint, Object extra);

    void beforeMethod(JoinPoint joinPoint, Object extra);

    Object whenThrown(JoinPoint joinPoint, Throwable throwable, Object extra) throws Throwable;

    Object afterMethodWithReturn(JoinPoint joinPoint, Object result, Object extra);
}
