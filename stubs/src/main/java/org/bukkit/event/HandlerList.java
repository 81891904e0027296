// Stand-in for Paper's org.bukkit.event.HandlerList. The stand-in PluginManager keeps the handlers itself,
// so an event's list is only its marker.
package org.bukkit.event;

public class HandlerList {
}
