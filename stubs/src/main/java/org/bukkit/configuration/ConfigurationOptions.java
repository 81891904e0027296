// Stand-in for Paper's org.bukkit.configuration.ConfigurationOptions: the path separator of a configuration.
package org.bukkit.configuration;

public class ConfigurationOptions {

    private char pathSeparator = '.';

    public char pathSeparator() { return pathSeparator; }

    public ConfigurationOptions pathSeparator(char value) {
        pathSeparator = value;
        return this;
    }
}
