package app.initstatus.model;

/**
 * One initialization setting offered to the dock: key, caption shown to the user, value type and
 * value.
 */
public class InitializationParameter {
    private String key;
    private String caption;
    private String type;
    private Object value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
