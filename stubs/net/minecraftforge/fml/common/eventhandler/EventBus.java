// Stand-in for Forge's EventBus, for building and running here only.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {

    private final List<Object> targets = new ArrayList<Object>();
    private final List<Method> methods = new ArrayList<Method>();

    /** Registers each public @SubscribeEvent method of the object that takes one event. */
    public void register(Object target) {
        // Registering the same object twice adds its methods twice here, whereas Forge ignores a
        // repeat.
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterTypes().length == 1) {
                targets.add(target);
                methods.add(method);
            }
        }
    }

    /** Calls each registered method whose parameter type accepts the event. */
    public void post(Object event) {
        for (int i = 0; i < methods.size(); i++) {
            if (methods.get(i).getParameterTypes()[0].isInstance(event)) {
                try {
                    methods.get(i).invoke(targets.get(i), event);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
