/*
 * Uses an Identifyable event's identification as its context key; any other event yields null.
 */
package stc.skymobi.fsm.transformer;

import stc.skymobi.fsm.ContextKeyFactory;
import stc.skymobi.util.Identifyable;

/**
 * Transformer for identifyable.
 */
public class UUIDTransformer implements ContextKeyFactory {
    @Override
    public Object transformToKey(Object event) {
        if (event instanceof Identifyable) {
            return  ((Identifyable)event).getIdentification();
        }

        return null;
    }
    /**
     * No key state is kept here, so there is nothing to release.
     */
    @Override
    public void removeKey(Object key) {

    }

}
