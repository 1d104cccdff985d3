/*
 * Wraps the inherited dequeueWork so that any exception it throws yields null, the same value
 * returned when no work is left.
 */
package androidx.core.app;

public abstract class CAJobIntentService extends JobIntentService {
    @Override
    public JobIntentService.GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        }catch (Exception e){
            return null;
        }

    }

}
