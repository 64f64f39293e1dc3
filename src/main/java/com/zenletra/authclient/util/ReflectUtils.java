/*
 * Reads fields and calls methods by name through reflection, returning null in place of any caught
 * reflective failure. Lookups use getDeclaredField and getDeclaredMethod, so they find members
 * declared on the exact runtime class, private ones included, but not inherited ones. Each member
 * is made accessible before use. The static variants first load the class by its fully qualified
 * name with Class.forName. Because null also stands for a real null value or a void method,
 * callers can't tell failure from success by the result alone.
 */
package com.zenletra.authclient.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {

    public ReflectUtils() {
    }

 /**
  * A null object, or a field declared only in a superclass, gives null.
  */
 public static Object getFieldValue(Object object, String fieldName) {
        Object fieldValue = null;

        if (object != null) {
            try {
                Class claz = object.getClass();
                Field field = claz.getDeclaredField(fieldName);
                field.setAccessible(true);
                fieldValue = field.get(object);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            }
        }

        return fieldValue;
    }

    /**
     * Finds only a method with no parameters; overloads that take arguments are not matched.
     */
    public static Object invokeMethod(Object object, String methodName) {
        Object returnValue = null;

        if (object != null) {
            try {
                Class claz = object.getClass();
                Method method = claz.getDeclaredMethod(methodName);
                method.setAccessible(true);
                // Exceptions thrown by the called method arrive wrapped in
                // InvocationTargetException and are swallowed; primitive results come back boxed.
                returnValue = method.invoke(object);
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

        return returnValue;
    }
    /**
     * argsClass must match the declared parameter types exactly: an int parameter needs int.class
     * and not Integer.class, while args may hold boxed values that invoke unboxes.
     */
    public static Object invokeMethod(Object object, String methodName, Class[] argsClass, Object[] args) {
        Object returnValue = null;

        if (object != null) {
            try {
                Class claz = object.getClass();
                Method method = claz.getDeclaredMethod(methodName, argsClass);
                method.setAccessible(true);
                returnValue = method.invoke(object, args);
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

        return returnValue;
    }
    /**
     * invoke(null) works only for static methods; for an instance method it throws
     * NullPointerException, which these catches don't cover.
     */
    public static Object invokeStaticMethod(String claz, String methodName) {
        Object returnValue = null;
        try {
            Class<?> cls = Class.forName(claz);
            Method method = cls.getDeclaredMethod(methodName);
            method.setAccessible(true);
            returnValue = method.invoke(null);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return returnValue;
    }

    public static Object invokeStaticMethod(String claz, String methodName,Class[] argsClass, Object[] args) {
        Object returnValue = null;
        try {
            Class<?> cls = Class.forName(claz);
            Method method = cls.getDeclaredMethod(methodName, argsClass);
            method.setAccessible(true);
            returnValue = method.invoke(null, args);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

        return returnValue;
    }

    /**
     * Matches the exact runtime class name only, so an ArrayList checked against "java.util.List"
     * gives false, and nested classes use the "Outer$Inner" form.
     */
    public static boolean checkType(Object object, String claz) {
        return object != null && object.getClass().getName().equals(claz);
    }
}
