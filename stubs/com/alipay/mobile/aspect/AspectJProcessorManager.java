// Stand-in for the framework's AOP processor registry: the app registers no processor, so none is found for any join
// point (the aspects are compiled, not woven).
package com.alipay.mobile.aspect;

import com.alipay.mobile.aspect.processor.IAspectJProcessor;

import org.aspectj.lang.JoinPoint;

public class AspectJProcessorManager {

    private static final AspectJProcessorManager INSTANCE = new AspectJProcessorManager();

    public static AspectJProcessorManager get() {
        return INSTANCE;
    }

    public IAspectJProcessor obtainProcessor(JoinPoint joinPoint) {
        return null;
    }
}
