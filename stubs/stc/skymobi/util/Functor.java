/*
 * Stand-in for the maker's utility library, which no registry serves: written from its callers
 * in this project, it keeps only what they call.
 */
package stc.skymobi.util;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 以参数调用目标对象上指定名字的方法。
 */
public class Functor implements ClosureEx {
	private final Object target;
	private final String methodName;

	public Functor(Object target, String methodName) {
		this.target = target;
		this.methodName = methodName;
	}

	@Override
	public void execute(Object... args) {
		try {
			MethodUtils.invokeMethod(target, methodName, args);
		} catch (Exception e) {
			throw new RuntimeException(target + "." + methodName + ":", e);
		}
	}
}
