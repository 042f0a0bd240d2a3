/*
 * Passes String events through unchanged and returns null for anything else, including null.
 */
package stc.skymobi.fsm.transformer;

import org.apache.commons.collections.Transformer;

/**
 * 事件是文本，原样返回.
 */
public class TextPassthroughTransformer implements Transformer {

    @Override
    public Object transform(Object input) {
        if (input instanceof String)
            return input;


        return  null;
    }
}
