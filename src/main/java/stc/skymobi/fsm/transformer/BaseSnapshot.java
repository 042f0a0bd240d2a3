/*
 * Bean for one state change: context key, machine name, from and to state names, event text and
 * time. Observers read it by property name.
 */
package stc.skymobi.fsm.transformer;

import java.util.Date;

/**
 * 状态切换快照，由状态机在每次状态切换时填写并发布到事件总线。
 */
public class BaseSnapshot {
    private String key;
    private String fsm;
    /**
     * Blank on the snapshot of a newly created context, as NoticesTest expects.
     */
    private String fromState;
    /**
     * Blank on the snapshot of an ending context.
     */
    private String toState;
    private String eventRecved;
    private Date time;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFsm() {
        return fsm;
    }

    public void setFsm(String fsm) {
        this.fsm = fsm;
    }

    public String getFromState() {
        return fromState;
    }

    public void setFromState(String fromState) {
        this.fromState = fromState;
    }

    public String getToState() {
        return toState;
    }

    public void setToState(String toState) {
        this.toState = toState;
    }

    public String getEventRecved() {
        return eventRecved;
    }

    public void setEventRecved(String eventRecved) {
        this.eventRecved = eventRecved;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
