/*
 * Chains two key factories, asking the second only when the first gives null, and forwards removal
 * to both.
 */
package stc.skymobi.fsm.util;

import stc.skymobi.fsm.ContextKeyFactory;

public class CompositeKeyFactory implements ContextKeyFactory {
    private ContextKeyFactory first;
    private ContextKeyFactory second;
    public CompositeKeyFactory(ContextKeyFactory first, ContextKeyFactory second) {
        this.first =  first;
        this.second = second;
    }


    @Override
    public void removeKey(Object key) {
        // Both are told because either one may have produced this key.
        first.removeKey(key);
        second.removeKey(key);
    }

    @Override
    public Object transformToKey(Object event) {
        Object key  = first.transformToKey(event);
        // A non-null key from the first wins, even if the second would also map the event.
        if (null != key) {
            return  key;
        }

        return  second.transformToKey(event);


    }
}
