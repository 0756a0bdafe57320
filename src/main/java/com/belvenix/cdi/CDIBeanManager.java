/*
 * Fetches the container's CDI BeanManager from JNDI once, caches it in a static field shared by
 * all instances, and uses it to resolve beans by name or type. Each getBean call first ensures the
 * cache is filled, then returns a contextual reference to the first matching bean, or throws
 * RuntimeException when none matches.
 */
package com.belvenix.cdi;

import com.belvenix.interfaces.ICDIBeanManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Iterator;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class CDIBeanManager implements ICDIBeanManager {

	/**
	 * Stays null until a lookup succeeds; later calls reuse it without touching JNDI.
	 */
	protected static BeanManager beanManager;

	@Override
	public Object getBeanManager() throws Exception {
		if (beanManager == null) {
			try {
				InitialContext ctx = new InitialContext();
				try {
					// A NamingException from this name falls through to the second name below.
					beanManager = (BeanManager) ctx.lookup("java:comp/env/BeanManager");
				} finally {
					ctx.close();
				}

			} catch (NamingException e1) {

				if (beanManager == null) {
					try {
						InitialContext ctx = new InitialContext();
						try {
							beanManager = (BeanManager) ctx.lookup("java:comp/BeanManager");
						} finally {
							ctx.close();
						}
					} catch (NamingException e2) {
						// Both names failed, so only the second lookup's error is wrapped and
						// thrown.
						throw new RuntimeException(e2);
					}
				}
			}
		}
		return beanManager;
	}

	@Override
	public Object getBean(String beanName) throws Exception {
		// Called only to fill the static field; its return value is ignored.
		getBeanManager();

		// look up the bean by name
		Iterator<Bean<?>> it = beanManager.getBeans(beanName).iterator();
		if (it.hasNext()) {
			Bean<?> bean = it.next();
			CreationalContext<?> ctx = beanManager.createCreationalContext(bean);
			return beanManager.getReference(bean, Object.class, ctx);
		}

		throw new RuntimeException("Failed to get bean '" + beanName + "' from CDI BeanManager");
	}

	@Override
	public Object getBean(Type beanType) throws Exception {
		getBeanManager();

		// look up the bean by type
		Iterator<Bean<?>> it = beanManager.getBeans(beanType, new Annotation[] {}).iterator();
		if (it.hasNext()) {
			// default is to return the first bean of the requested class
			Bean<?> bean = it.next();
			CreationalContext<?> ctx = beanManager.createCreationalContext(bean);
			return beanManager.getReference(bean, beanType, ctx);
		}

		throw new RuntimeException("Failed to get bean of type '" + beanType + "' from CDI BeanManager");
	}

}
