package cookie;

/**
 * The A-Cookie as "name=value", or null when there is none.
 */
public final class GetValueWithNameOutput {
    public final String value;

    public GetValueWithNameOutput(String value) {
        this.value = value;
    }
}
