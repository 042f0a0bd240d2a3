/*
 * Stand-in for the maker's utility library, which no registry serves: written from its callers
 * in this project, it keeps only what they call.
 */
package stc.skymobi.util;

import java.util.UUID;

/**
 * 标识可以修改的对象。
 */
public interface MutableIdentifyable extends Identifyable {
	/** 设置标识 */
	void setIdentification(UUID id);
}
