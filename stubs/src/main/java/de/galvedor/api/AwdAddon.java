/* Replaces the GalveDor-Core API: the base class of an addon that the core loads. */
package de.galvedor.api;

public abstract class AwdAddon {

    AddonContext context;

    /** Called on the main thread once the core has handed in the context. */
    public abstract void onEnable();

    public AddonContext ctx() {
        return context;
    }
}
