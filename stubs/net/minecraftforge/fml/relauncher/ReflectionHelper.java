// Stand-in for Forge's ReflectionHelper, for building and running here only.
package net.minecraftforge.fml.relauncher;

import java.lang.reflect.Field;

public class ReflectionHelper {

    /** The first of the names that the class declares, made accessible. */
    public static Field findField(Class<?> type, String... names) {
        for (String name : names) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Throws plain RuntimeException, unlike Forge's UnableToFindFieldException.
        throw new RuntimeException("No field " + String.join("/", names) + " in " + type.getName());
    }
}
