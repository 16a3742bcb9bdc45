/* Stand-in for Bukkit's PersistentDataType: the value types the plug-in reads back. */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;
    PersistentDataType<Long, Long> LONG = () -> Long.class;
    PersistentDataType<Double, Double> DOUBLE = () -> Double.class;
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;

    Class<C> getComplexType();
}
