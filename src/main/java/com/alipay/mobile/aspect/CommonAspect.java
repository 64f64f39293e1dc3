/*
 * Wraps each call to ContentResolver.query, and to startService on any Context subtype, in around
 * advice that asks a processor manager for a processor matching the join point. With no processor,
 * the call runs unchanged. Otherwise the processor's flag bits choose between replacing the call
 * outright and surrounding it with before, on-throw and after hooks. One aspect instance is
 * created in the static initializer and handed out by aspectOf, which fails with the stored error
 * if that creation failed.
 */
package com.alipay.mobile.aspect;

import com.alipay.mobile.aspect.processor.IAspectJProcessor;
import com.alipay.mobile.common.logging.api.LoggerFactory;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Routes ContentResolver.query and Context.startService calls through an IAspectJProcessor.
 * 
 */
@Aspect
public class CommonAspect 
{
    public static final String TAG = "CommonAspect";
    
    public CommonAspect()
    {
        
    }
    
    // contentResolver.query
    @Pointcut(argNames = "", value = "call(* android.content.ContentResolver.query(..))")
    void call_ContentResolver_query() {}
    
    @Pointcut(argNames = "", value = "call(* android.content.Context+.startService(..))")
    void call_Context_startService() {}
    
    @Around(argNames = "ajc$aroundClosure", value = "(call_ContentResolver_query() || call_Context_startService())")
    public Object ajc$around$com_alipay_mobile_aspect_CommonAspect$1$b5ec81b4(AroundClosure ajc$aroundClosure,
            JoinPoint thisJoinPoint) throws Throwable
    {
        Object ret = null;
        IAspectJProcessor processor = AspectJProcessorManager.get().obtainProcessor(thisJoinPoint);
        if (processor == null) {
            ret = ajc$around$com_alipay_mobile_aspect_CommonAspect$1$b5ec81b4proceed(ajc$aroundClosure);
            return ret;
        } else if ((processor.getFlags() & 4) > 0) {
            try {
                ret = processor.whenIntercepted(thisJoinPoint, null);
            } catch (Throwable t) {
                LoggerFactory.getTraceLogger().error(TAG, t);
                ret = ajc$around$com_alipay_mobile_aspect_CommonAspect$1$b5ec81b4proceed(ajc$aroundClosure);
            }
        } else {
            try {
                // A failing before hook is logged and swallowed so that the real call still runs.
                processor.beforeMethod(thisJoinPoint, null);
            } catch (Throwable t) {
                LoggerFactory.getTraceLogger().error(TAG, t);
            }
            
            // Bit 1 lets whenThrown turn an exception from the real call into the return value,
            // and the after hook is skipped. Without bit 1, the exception propagates from the
            // proceed call below, and the after hook never runs either.
            if ((processor.getFlags() & 1) > 0) {
                try {
                    ret = ajc$around$com_alipay_mobile_aspect_CommonAspect$1$b5ec81b4proceed(ajc$aroundClosure);
                } catch (Throwable t) {
                    ret = processor.whenThrown(thisJoinPoint, t, null);
                    return ret;
                }
            } else {
                ret = ajc$around$com_alipay_mobile_aspect_CommonAspect$1$b5ec81b4proceed(ajc$aroundClosure);
            }
            
            try {
                // Bit 2 lets the after hook replace the result. Otherwise the hook still runs, but
                // its return is dropped. If the hook throws, the error is logged and the earlier
                // result is returned. For flags 3, whenThrown handles failures and the after hook
                // sets the result.
                if ((processor.getFlags() & 2) > 0) {
                    ret = processor.afterMethodWithReturn(thisJoinPoint, ret, null);
                } else {
                    processor.afterMethodWithReturn(thisJoinPoint, ret, null);
                }
            } catch (Throwable t) {
                LoggerFactory.getTraceLogger().error(TAG, t);
            }
        }
        return ret;
    }

    static Object ajc$around$com_alipay_mobile_aspect_CommonAspect$1$b5ec81b4proceed(
            AroundClosure closure) throws Throwable {
        // Runs the advised call itself, and any exception it throws reaches the caller unchanged.
        return closure.run(new Object[0]);
    }
    
    
    /**
     * Keeps the failure from creating the singleton so that aspectOf can report why no instance
     * exists.
     */
    private static Throwable initError;

    /**
     * Aspect singleton instance.
     */
    public static CommonAspect ajc$perSingletonInstance = null;

    static {
        try {
            ajc$postClinit();
        } catch (Throwable t) {
            initError = t;
        }
    }

    /**
     * Initializes the aspect singleton.
     */
    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new CommonAspect();
    }

    /**
     * Returns the aspect singleton.
     * 
     * @return aspect singleton.
     */
    public static CommonAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException(
                    "com_alipay_mobile_aspect_CommonAspect", initError);
        }
        return ajc$perSingletonInstance;
    }

    /**
     * @return <code>true</code> if there is an aspect instance available.
     */
    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }
}
