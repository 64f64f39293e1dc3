package com.alipay.mobile.aspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;

/**
 * Aspect without advice; only exposes the singleton accessors.
 * 
 */
@Aspect
public class Monitor 
{
    public Monitor()
    {
        
    }

    public static Monitor ajc$perSingletonInstance = null;

    private static Throwable initError;

    static {
        // A failure here is kept rather than thrown, so aspectOf can report it as the cause.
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
        ajc$perSingletonInstance = new Monitor();
    }

    /**
     * Returns the aspect singleton.
     * 
     * @return aspect singleton.
     */
    public static Monitor aspectOf() {
        // The instance is null only when static initialization failed. The stored cause is
        // attached to the exception.
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException(
                    "com_alipay_mobile_aspect_Monitor", initError);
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
