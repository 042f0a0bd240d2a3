/*
 * Stand-in for the maker's utility library, which no registry serves: written from its callers
 * in this project, it keeps only what they call.
 */
package stc.skymobi.util;

import java.util.UUID;

/**
 * 带有 UUID 标识的对象。
 */
public interface Identifyable {
	/** 返回标识 */
	UUID getIdentification();
}
