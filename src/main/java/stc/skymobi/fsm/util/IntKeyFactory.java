/*
 * Resolves an event's int identification to the UUID key allocated for it in a UUID2IntDictionary,
 * and drops that mapping when the key is removed.
 */
package stc.skymobi.fsm.util;

import java.util.UUID;

import stc.skymobi.fsm.ContextKeyFactory;
import stc.skymobi.util.IdentifyableOfInt;

public class IntKeyFactory  implements ContextKeyFactory {
    /**
     * Set this through setUuid2int before using the factory, or a matching event or UUID key
     * throws a NullPointerException.
     */
    private UUID2IntDictionary  uuid2int;
    public IntKeyFactory() {

    }

    public UUID2IntDictionary getUuid2int() {
        return uuid2int;
    }

    public void setUuid2int(UUID2IntDictionary uuid2int) {
        this.uuid2int = uuid2int;
    }

    @Override
    public void removeKey(Object key)    {
        if (key instanceof  UUID) {
            uuid2int.removeByUUID((UUID)key);
        }

    }

    @Override
    public Object transformToKey(Object event) {
        if(event instanceof IdentifyableOfInt) {
            int intval = ((IdentifyableOfInt) event).getIntIdentification();
            // Gives null when the int was never allocated or has already been removed.
            return  uuid2int.queryUUID(intval);
        }

      return  null;
    }
}
