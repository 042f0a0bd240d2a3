/*
 * Predicate that accepts a non-null object whose runtime class is one of the allowed types or a
 * subtype of one. For example, an Integer passes when Number is allowed. Null is always rejected,
 * and allowTypes must be set before evaluate is called.
 */
package stc.skymobi.fsm.predicate;

import java.util.Collection;

import org.apache.commons.collections.Predicate;

/**
 * 声明该过滤器接受的类型
 * 
 */
public class TypeAcceptor implements Predicate {

	private Collection<Class<?>> allowTypes;

	public Collection<Class<?>> getAllowTypes() {
		return allowTypes;
	}

	public void setAllowTypes(Collection<Class<?>> allowTypes) {
		this.allowTypes = allowTypes;
	}

	public boolean evaluate(Object object) {
		if (null == object)
			return false;
		for (Class<?> type : allowTypes)
			if (type.isAssignableFrom(object.getClass()))
				return true;
		return false;
	}

	@Override
	public String toString() {
		return "TypeAcceptor [allowTypes=" + allowTypes + "]";
	}

}
