/*
 * Builds a LazyDynaBean snapshot of an FSMContext, setting its "key" property to the context key's
 * string form.
 */
package stc.skymobi.fsm.transformer;

import org.apache.commons.beanutils.LazyDynaBean;
import org.apache.commons.collections.Transformer;

import stc.skymobi.fsm.FSMContext;

public class DefaultSnapshotFactory implements Transformer {

    @Override
    public Object transform(Object input) {
        LazyDynaBean bean = new LazyDynaBean();
        // The input must be an FSMContext with a non-null key, or this line throws.
        bean.set("key",((FSMContext) input).getKey().toString());
        return bean;
    }
}
