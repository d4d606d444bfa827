/*
 * Plain holder for one master-table row: its name, stored response text, notification switch and
 * parameter string, filled through setters with no checks.
 */
package selsazo.plugin.widgets_and_notifications.pojo;

/**
 * One row of the master table: a stored response with its notification switch and parameters.
 */
public class Entity {

    private String name;
    private String response;
    private boolean enabled;
    private String parameters;

    /**
     * The name has a setter but no getter, so it cannot be read back through this class.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }
}
