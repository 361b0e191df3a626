/*
 * Abstract NamedValue adding a private description string fixed at construction.
 */
package app.solrarix;

import acorn.core.NamedValue;

public abstract class PolicyBase extends NamedValue{
    private final String description;

    protected PolicyBase(String name, String description){
        super(name);
        this.description = description;
    }
}
