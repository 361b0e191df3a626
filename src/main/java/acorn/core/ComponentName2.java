/*
 * Pairs a fixed package prefix with a suffix given by the caller, and renders them joined by a
 * dot.
 */
package acorn.core;

public class ComponentName2 {

    private final String componentPackage;

    private final String componentSuffix;

    public ComponentName2(String componentSuffix) {
        this.componentSuffix = componentSuffix;
        this.componentPackage= "com.example.app";
    }

    public String getSuffix() {
        return componentSuffix;
    }

    @Override
    public String toString() {
        // For suffix "acorn" this yields "com.example.app.acorn".
        return componentPackage + "." + componentSuffix;
    }
}
