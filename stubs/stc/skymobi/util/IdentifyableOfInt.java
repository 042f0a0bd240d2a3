/*
 * Stand-in for the maker's utility library, which no registry serves: written from its callers
 * in this project, it keeps only what they call.
 */
package stc.skymobi.util;

/**
 * 带有整型标识的对象。
 */
public interface IdentifyableOfInt {
	/** 返回整型标识 */
	int getIntIdentification();
}
