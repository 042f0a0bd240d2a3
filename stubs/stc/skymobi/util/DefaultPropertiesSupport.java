/*
 * Stand-in for the maker's utility library, which no registry serves: written from its callers
 * in this project, it keeps only what they call.
 */
package stc.skymobi.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 属性读写的默认实现，属性保存在对象自身。
 */
public class DefaultPropertiesSupport implements MutablePropertyable {
	private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());

	@Override
	public Object getProperty(String key) {
		return properties.get(key);
	}

	@Override
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}
}
