/*
 * Each call returns a new random UUID, and nothing is stored, so removeKey does nothing.
 */
package stc.skymobi.fsm.util;

import java.util.UUID;

import stc.skymobi.fsm.ContextKeyFactory;

public class AlwaysNewKeyFactory implements ContextKeyFactory {
    @Override
    public Object transformToKey(Object event) {
        return UUID.randomUUID();
    }

    @Override
    public void removeKey(Object key) {

    }
}
