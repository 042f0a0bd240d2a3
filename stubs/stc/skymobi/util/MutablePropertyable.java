/*
 * Stand-in for the maker's utility library, which no registry serves: written from its callers
 * in this project, it keeps only what they call.
 */
package stc.skymobi.util;

/**
 * 可按名字读写属性的对象。
 */
public interface MutablePropertyable {
	/** 返回属性值，没有时返回 null */
	Object getProperty(String key);

	/** 设置属性值 */
	void setProperty(String key, Object value);
}
