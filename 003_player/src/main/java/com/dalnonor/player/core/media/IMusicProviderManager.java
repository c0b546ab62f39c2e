package com.dalnonor.player.core.media;

/**
 * Providers are named by format strings. The strings returned by getMusicProviders are the keys
 * for setEnabled and isEnabled.
 */
public interface IMusicProviderManager {
    
    /**
     * Return the list of providers / formats currently supported by this client.
     */
    public String[] getMusicProviders();

    /**
     * Set the enabled status 
     */
    public void setEnabled(String format, boolean enabled);

    /**
     * Return the enabled status
     */
    public boolean isEnabled(String format);

    /**
     * Return the list of disabled providers / formats.
     */
    public String[] getDisabledProviders();
    
}
