package com.belvenix.base;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Class loading and reflective calls. Classes are looked up in the context class loader first,
 * then in this class's own loader.
 */
public class Reflection {

    /**
     * A null name raises ClassNotFoundException rather than NullPointerException. The context
     * loader may be null, in which case only the fallback is tried.
     */
    public static Class classForName(String className) throws ClassNotFoundException {
        if (className == null) throw new ClassNotFoundException("null class name");
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null) {
            try {
                return Class.forName(className, true, contextLoader);
            } catch (ClassNotFoundException e) {
                // fall back to our own loader
            }
        }
        // Class.forName(String) uses the loader that loaded Reflection.
        return Class.forName(className);
    }

    /** A new instance through the no-argument constructor. */
    public static Object instantiateClass(String className) throws Exception {
        return classForName(className).getDeclaredConstructor().newInstance();
    }

    public static Object newInstance(String className) throws Exception {
        return instantiateClass(className);
    }

    public static Method findMethod(String className, String methodName, Class[] parameterTypes) throws Exception {
        return classForName(className).getMethod(methodName, parameterTypes);
    }

    /** Calls the public static method of that name whose parameters accept the arguments. */
    public static Object invokeStaticMethod(String className, String methodName, Object... args) throws Exception {
        Class c = classForName(className);
        // getMethods includes inherited public methods in an order the JVM does not fix. When
        // several overloads accept the arguments, either may be chosen.
        for (Method m : c.getMethods()) {
            if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), args)) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }

    private static boolean accepts(Class[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            // A null argument matches any non-primitive parameter. A primitive parameter accepts
            // any non-null argument here, so for example an int parameter given "x" passes and
            // invoke then throws IllegalArgumentException.
            if (args[i] == null ? types[i].isPrimitive() : !types[i].isInstance(args[i]) && !types[i].isPrimitive()) return false;
        }
        return true;
    }
}
