/*
 * Stand-in for the maker's utility library, which no registry serves: written from its callers
 * in this project, it keeps only what they call.
 */
package stc.skymobi.util;

/**
 * 以事件参数执行的处理者。
 */
public interface ClosureEx {
	/** 以给定参数执行。*/
	void execute(Object... args);
}
