/*
 * Timeout event identified by a UUID and carrying a mutable integer stamp. The identifier is
 * stored and returned as new instances rebuilt from its string form, so callers never hold the
 * same UUID object as this event. toString lists the fields by reflection.
 */
package stc.skymobi.fsm.event;

import java.util.UUID;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

import stc.skymobi.util.MutableIdentifyable;

/**
 * 基于 UUID 的超时事件
 * 
 */
public class UUIDTimeoutEvent implements MutableIdentifyable, TimeoutEvent {
	private UUID id;
	private int stamp = 0;

	public UUIDTimeoutEvent(UUID id) {
		setIdentification(id);
	}

	/** 返回标识的副本 */
	public UUID getIdentification() {
		return UUID.fromString(id.toString());
	}

	public void setIdentification(UUID id) {
		this.id = UUID.fromString(id.toString());
	}

	public int getStamp() {
		return stamp;
	}

	public void setStamp(int stamp) {
		this.stamp = stamp;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this,
				ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
