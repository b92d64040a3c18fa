// Stand-in for Paper's org.bukkit.event.entity.EntityEvent (the real paper-api is not on Maven Central).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {
    protected Entity entity;

    public EntityEvent(Entity what) { this.entity = what; }
    public Entity getEntity() { return entity; }
}
