package com.zalnoren.util.impl.resprovider;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * This util is called when threads are executing code that require security
 * checks
 */
public class ResourceProviderSecurityUtil implements PrivilegedDispatcher {
	
	/**
	 * Action codes for dispatchPrivileged. arg1 and arg2 are passed through from execute.
	 */
	static final int OPEN_RESOURCE_STREAM = 1;

	static final int GET_URL = 2;

	static final int PROCESS_BUNDLE = 3;

	static final int PROCESS_SERVICE = 4;

	static SecurityUtil security;


	ResourceProviderSecurityUtil() {
		// security is static, so each new instance replaces the one all instances use.
		security = new SecurityUtil(false);
	}

	/**
	 * INTERNAL: Dispatch method for privileged actions. <p>
	 * @param type the number of the privileged action we want to perform
	 * @param arg1 the first parameter
	 * @param arg2 the second parameter
	 * @param arg3 the third parameter
	 * @param arg4 the fourth parameter
	 * @return null or a security dependent result depending on the privileged action performed
	 * @exception java.lang.Exception used for wrapping an exception, if any
	 * @see com.zalnoren.util.security.PrivilegedDispatcher#dispatchPrivileged(int, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2,
			Object arg3, Object arg4) throws Exception {
		switch (type) {
		case OPEN_RESOURCE_STREAM:
			// arg1 is the resource name and arg2 the bundle.
			return Type.openResourceStream0((String)arg1, (Bundle)arg2);
		case GET_URL:
			return ResourceBundle.getURL0((Bundle)arg2, arg1);
		case PROCESS_BUNDLE:
			// This action has no result, so null is returned.
			Resources.processBundle0((Bundle)arg2, (Boolean)arg1);
			break;
		case PROCESS_SERVICE:
			return Resources.processService0((ServiceReference)arg1, (BundleContext)arg2);
		// Unknown codes do nothing and return null.
		default:
		}
		return null;
	}

	Object execute(int type, Object arg1, Object arg2) throws Exception {
		// Runs dispatchPrivileged with the given code through security.doPrivileged.
		return security.doPrivileged(this, type, arg1, arg2);
	}
}
