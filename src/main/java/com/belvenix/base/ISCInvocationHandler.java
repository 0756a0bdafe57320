package com.belvenix.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the proxies that wrap an object: wrap() returns a Proxy implementing every public
 * interface of the target's class hierarchy, whose calls go to invoke(method, args). An exception
 * thrown by the target surfaces as itself, not as an InvocationTargetException.
 */
public abstract class ISCInvocationHandler implements InvocationHandler {

    /**
     * Each wrap call overwrites this, so one handler instance serves one target at a time.
     */
    protected Object target;

    public Object wrap(Object target) {
        this.target = target;
        Set interfaces = new LinkedHashSet();
        // Superclasses are walked because getInterfaces returns only directly declared interfaces.
        // Non-public ones are skipped, and the LinkedHashSet drops repeats.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Class i : c.getInterfaces()) {
                if (Modifier.isPublic(i.getModifiers())) interfaces.add(i);
            }
        }
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                                      (Class[]) interfaces.toArray(new Class[0]), this);
    }

    public abstract Object invoke(Method method, Object[] args) throws Throwable;

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return invoke(method, args);
        } catch (InvocationTargetException e) {
            // Subclasses that call method.invoke(target, args) get the target's own exception
            // rethrown here.
            throw e.getTargetException();
        }
    }
}
