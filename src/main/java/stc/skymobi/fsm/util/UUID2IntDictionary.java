package stc.skymobi.fsm.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UUID2IntDictionary {
    private Map<UUID, Integer>  uuid2int;
    private Map<Integer, UUID>  int2uuid;
    private AtomicInteger       idx;
    public UUID2IntDictionary()  {
        uuid2int = new ConcurrentHashMap<UUID, Integer>();
        int2uuid = new ConcurrentHashMap<Integer, UUID>();
        idx = new AtomicInteger(0);
    }


    /**
     * 创建新的分配
     */
    public  int allocInt(UUID id){
        // Ints start at 0 and are never reused; past Integer.MAX_VALUE the counter wraps negative.
        int ret = idx.getAndIncrement();

        /**
         * create an clone
         */
        UUID cloneId = new UUID(id.getMostSignificantBits(), id.getLeastSignificantBits());
        // Both maps are filled so lookups work either way; the two puts are not one atomic step.
        // A second allocation for the same UUID replaces the first, whose int is dropped.
        Integer old = uuid2int.put(cloneId,  ret);
        if (null != old) {
            int2uuid.remove(old);
        }
        int2uuid.put(ret,  cloneId);

        return  ret;
    }

    /**
     * 根据整型ID查询 UUID
     */
    public UUID queryUUID(int intValue) {
        return  int2uuid.get(intValue);
    }

    /**
     * 删除分配ID
     */
    public void removeByUUID(UUID id){
        // An unknown UUID is a no-op; the int side is removed only if a mapping existed.
        Integer intValue = uuid2int.get(id) ;
        uuid2int.remove(id);

        if (null != intValue) {
            int2uuid.remove(intValue);
        }

    }

}
