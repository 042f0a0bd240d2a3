/*
 * Template for snapshot transformers: a subclass supplies a fresh BaseSnapshot, and transform
 * stamps it with the FSMContext key string.
 */
package stc.skymobi.fsm.transformer;

import org.apache.commons.collections.Transformer;

import stc.skymobi.fsm.FSMContext;

public abstract class SpecialSnapshotFactory implements Transformer {

    protected abstract BaseSnapshot createSnapshot();

    @Override
    public Object transform(Object input) {
        BaseSnapshot s = createSnapshot();
        s.setKey(((FSMContext) input).getKey().toString());
        return  s;

    }
}
