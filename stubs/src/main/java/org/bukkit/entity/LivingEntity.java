// Stand-in for Paper's org.bukkit.entity.LivingEntity (the real paper-api is not on Maven Central).
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    /** The player who killed this entity, or null. */
    Player getKiller();
}
