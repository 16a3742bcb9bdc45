/* Stand-in for Bukkit's Location: a point that particles and sounds are played at. */
package org.bukkit;

public class Location implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public Location clone() {
        return new Location(x, y, z);
    }
}
