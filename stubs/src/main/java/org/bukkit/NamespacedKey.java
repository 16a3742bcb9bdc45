/* Stand-in for Bukkit's NamespacedKey: a namespace:key pair naming persistent data. */
package org.bukkit;

public record NamespacedKey(String getNamespace, String getKey) {
    @Override
    public String toString() {
        return getNamespace + ":" + getKey;
    }
}
