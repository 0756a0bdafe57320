package com.belvenix.interfaces;

import java.lang.reflect.Type;

/**
 * Looks up beans of the host's CDI container; loaded as InterfaceProvider.load("ICDIBeanManager").
 */
public interface ICDIBeanManager {
	/**
	 * Typed Object, so callers cast to the container's own type.
	 */
	public Object getBeanManager() throws Exception;

	public Object getBean(String beanName) throws Exception;

	/**
	 * Looks up by Java type rather than by name.
	 */
	public Object getBean(Type beanType) throws Exception;
}
