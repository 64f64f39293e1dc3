// Stand-in for the framework's AOP processor registry: the processor registered for a join point's method name, or null.
package com.alipay.mobile.aspect;

import com.alipay.mobile.aspect.processor.IAspectJProcessor;

import org.aspectj.lang.JoinPoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AspectJProcessorManager {

    private static final AspectJProcessorManager INSTANCE = new AspectJProcessorManager();

    private final Map<String, IAspectJProcessor> processors = new ConcurrentHashMap<>();

    public static AspectJProcessorManager get() {
        return INSTANCE;
    }

    /** methodName: the called method's name, e.g. "query" or "startService". */
    public void register(String methodName, IAspectJProcessor processor) {
        processors.put(methodName, processor);
    }

    public IAspectJProcessor obtainProcessor(JoinPoint joinPoint) {
        return processors.get(joinPoint.getSignature().getName());
    }
}
